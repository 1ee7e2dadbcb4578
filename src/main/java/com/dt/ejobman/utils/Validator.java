package com.dt.ejobman.utils;

/**
 * Card number check.
 */
public class Validator {

    /**
     * Luhn (mod 10) check of a card number made of digits only. Null, empty or anything with a
     * non-digit character gives false.
     */
    public static boolean validate(String cardNo) {
        if (cardNo == null || cardNo.isEmpty())
            return false;
        int sum = 0;
        boolean doubleIt = false;
        // From the rightmost digit leftwards, every second digit is doubled (minus 9 above 9).
        for (int i = cardNo.length() - 1; i >= 0; i--) {
            char c = cardNo.charAt(i);
            if (c < '0' || c > '9')
                return false;
            int digit = c - '0';
            if (doubleIt) {
                digit *= 2;
                if (digit > 9)
                    digit -= 9;
            }
            sum += digit;
            doubleIt = !doubleIt;
        }
        return sum % 10 == 0;
    }
}
