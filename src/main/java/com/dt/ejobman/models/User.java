/*
 * A public user's account, contact, company, verification and login status fields.
 */
package com.dt.ejobman.models;

public class User {
    public int PublicUserUno;
    public String UserName;
    public String UserPassword;
    public String MobileNo;
    public String UserFullName;
    public int CustomerUno;
    public int CompanyUno;
    public int VerificationCode;
    public boolean IsUserVerified;
    public int LoginStatusCode;
}
