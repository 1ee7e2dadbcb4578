/*
 * Holds a country's name, dialling code and letter code, and formats them for display.
 */
package com.dt.ejobman.models;

public class Country {
    public Country(String _name, String _code, String _countryCode) {
        Name = _name;
        code = _code;
        countryletterCode = _countryCode;
    }

    public String Name;
    public String countryletterCode;
    public String code;

    public String getCountryText() {
        // Example: code "91" gives "(+91) Name"; a code starting with "-" gets no plus sign, so
        // "-5" gives "(-5) Name".
        return !code.startsWith("-") ? "(+" + code + ") " + Name : "(" + code + ") " + Name;
    }
}
