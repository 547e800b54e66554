/*
 * Stand-in for the country picker library (not served): told of the country the user picks.
 */
package com.mukesh.countrypicker;

public interface CountryPickerListener {
    void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID);
}
