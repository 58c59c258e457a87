// Stand-in for Facebook AccountKit's phone number (sign-in service, not rebuilt).
package com.facebook.accountkit;

import java.io.Serializable;

public final class PhoneNumber implements Serializable {

    private final String mCountryCode;
    private final String mPhoneNumber;
    private final String mCountryCodeIso;

    public PhoneNumber(String countryCode, String phoneNumber, String countryCodeIso) {
        mCountryCode = countryCode != null ? countryCode : "";
        mPhoneNumber = phoneNumber != null ? phoneNumber : "";
        mCountryCodeIso = countryCodeIso;
    }

    /** The number without its country code. */
    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    /** The country (calling) code. */
    public String getCountryCode() {
        return mCountryCode;
    }

    public String getCountryCodeIso() {
        return mCountryCodeIso;
    }

    @Override
    public String toString() {
        return "+" + mCountryCode + mPhoneNumber;
    }
}
