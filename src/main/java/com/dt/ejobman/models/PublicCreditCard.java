/*
 * Declares an empty model type with no fields or methods.
 */
package com.dt.ejobman.models;

public class PublicCreditCard {
}
