/*
 * Groups the booking option lists: order types, payment types, vehicle groups, favourite
 * locations, per-user settings and saved cards, plus the accepted payment types as a single
 * string. Every field is public and is filled or replaced from outside. favouriteLocations starts
 * as an inline List implementation rather than null.
 */
package com.dt.ejobman.models;

import android.support.annotation.NonNull;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class BookingIData {

    /**
     * Filled from outside; left null until then.
     */
    public List<OrderType> orderTypes;
    public List<PaymentType> pTypes;
    public List<VehicleGroup> vGTypes;
    /**
     * Until it is replaced, favouriteLocations is empty (size 0), discards every add and returns
     * null from get. Assign a real list before storing locations in it.
     */
    public List<PublicFavouriteLocationData> favouriteLocations = new List<PublicFavouriteLocationData>() {
        @Override
        public void add(int location, PublicFavouriteLocationData object) {

        }

        @Override
        public boolean add(PublicFavouriteLocationData object) {
            // Returning false is the List signal that the collection did not change.
            return false;
        }

        @Override
        public boolean addAll(int location, Collection<? extends PublicFavouriteLocationData> collection) {
            return false;
        }

        @Override
        public boolean addAll(Collection<? extends PublicFavouriteLocationData> collection) {
            return false;
        }

        @Override
        public void clear() {

        }

        @Override
        public boolean contains(Object object) {
            // Reports no match for any object, in line with the size of 0.
            return false;
        }

        @Override
        public boolean containsAll(Collection<?> collection) {
            return false;
        }

        @Override
        public PublicFavouriteLocationData get(int location) {
            return null;
        }

        @Override
        public int indexOf(Object object) {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            // Answers true, consistent with size returning 0.
            return true;
        }

        @NonNull
        @Override
        public Iterator<PublicFavouriteLocationData> iterator() {
            return null;
        }

        @Override
        public int lastIndexOf(Object object) {
            return 0;
        }

        @NonNull
        @Override
        public ListIterator<PublicFavouriteLocationData> listIterator() {
            return null;
        }

        @NonNull
        @Override
        public ListIterator<PublicFavouriteLocationData> listIterator(int location) {
            return null;
        }

        @Override
        public PublicFavouriteLocationData remove(int location) {
            return null;
        }

        @Override
        public boolean remove(Object object) {
            return false;
        }

        @Override
        public boolean removeAll(Collection<?> collection) {
            return false;
        }

        @Override
        public boolean retainAll(Collection<?> collection) {
            return false;
        }

        @Override
        public PublicFavouriteLocationData set(int location, PublicFavouriteLocationData object) {
            return null;
        }

        @Override
        public int size() {
            return 0;
        }

        @NonNull
        @Override
        public List<PublicFavouriteLocationData> subList(int start, int end) {
            return null;
        }

        @NonNull
        @Override
        public Object[] toArray() {
            // Gives a fresh zero-length array, matching the empty contents.
            return new Object[0];
        }

        @NonNull
        @Override
        public <T> T[] toArray(T[] array) {
            return null;
        }
    };
    /**
     * Each entry links a user to order, payment and vehicle-group choices through their Uno ids.
     */
    public List<PublicUserSettingsData> userSettings;
    public List<CreditCard> cards;
    /**
     * Unlike the other options, the accepted payment types are held as one string rather than as a
     * list.
     */
    public String acceptedPtypes;


}
