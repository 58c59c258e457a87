// Stand-in for Facebook AccountKit's account (sign-in service, not rebuilt).
package com.facebook.accountkit;

public final class Account {

    private final PhoneNumber mPhoneNumber;

    public Account(PhoneNumber phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    /** The account's phone number. */
    public PhoneNumber getPhoneNumber() {
        return mPhoneNumber;
    }
}
