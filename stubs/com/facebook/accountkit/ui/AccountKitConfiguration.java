// Stand-in for Facebook AccountKit's login configuration (sign-in service, not rebuilt).
package com.facebook.accountkit.ui;

import com.facebook.accountkit.PhoneNumber;

import java.io.Serializable;

public final class AccountKitConfiguration implements Serializable {

    private final String mLoginType;
    private final AccountKitActivity.a mResponseType;
    private final AccountKitActivity.b mTitleType;
    private final String mInitialAuthState;
    private final String mDefaultCountryCode;
    private final PhoneNumber mInitialPhoneNumber;
    private final boolean mReadPhoneStateEnabled;
    private final boolean mReceiveSmsEnabled;
    private final boolean mFacebookNotificationsEnabled;

    private AccountKitConfiguration(a builder) {
        mLoginType = builder.mLoginType;
        mResponseType = builder.mResponseType;
        mTitleType = builder.mTitleType;
        mInitialAuthState = builder.mInitialAuthState;
        mDefaultCountryCode = builder.mDefaultCountryCode;
        mInitialPhoneNumber = builder.mInitialPhoneNumber;
        mReadPhoneStateEnabled = builder.mReadPhoneStateEnabled;
        mReceiveSmsEnabled = builder.mReceiveSmsEnabled;
        mFacebookNotificationsEnabled = builder.mFacebookNotificationsEnabled;
    }

    public String getLoginType() {
        return mLoginType;
    }

    public AccountKitActivity.a getResponseType() {
        return mResponseType;
    }

    public String getDefaultCountryCode() {
        return mDefaultCountryCode;
    }

    public PhoneNumber getInitialPhoneNumber() {
        return mInitialPhoneNumber;
    }

    public String getInitialAuthState() {
        return mInitialAuthState;
    }

    /** Builder for the configuration; a() builds it. */
    public static final class a {
        private final String mLoginType;
        private final AccountKitActivity.a mResponseType;
        private AccountKitActivity.b mTitleType = AccountKitActivity.b.LOGIN;
        private String mInitialAuthState;
        private String mDefaultCountryCode;
        private PhoneNumber mInitialPhoneNumber;
        private boolean mReadPhoneStateEnabled;
        private boolean mReceiveSmsEnabled;
        private boolean mFacebookNotificationsEnabled;

        /** loginType is the app's login type (e.g. PHONE). */
        public a(Object loginType, AccountKitActivity.a responseType) {
            mLoginType = String.valueOf(loginType);
            mResponseType = responseType;
        }

        public a a(AccountKitActivity.b titleType) {
            mTitleType = titleType;
            return this;
        }

        /** The state string returned with the result. */
        public a b(String initialAuthState) {
            mInitialAuthState = initialAuthState;
            return this;
        }

        /** The default country (ISO code). */
        public a a(String defaultCountryCode) {
            mDefaultCountryCode = defaultCountryCode;
            return this;
        }

        public a a(PhoneNumber initialPhoneNumber) {
            mInitialPhoneNumber = initialPhoneNumber;
            return this;
        }

        public a a(boolean readPhoneStateEnabled) {
            mReadPhoneStateEnabled = readPhoneStateEnabled;
            return this;
        }

        public a b(boolean receiveSmsEnabled) {
            mReceiveSmsEnabled = receiveSmsEnabled;
            return this;
        }

        public a c(boolean facebookNotificationsEnabled) {
            mFacebookNotificationsEnabled = facebookNotificationsEnabled;
            return this;
        }

        public AccountKitConfiguration a() {
            return new AccountKitConfiguration(this);
        }
    }
}
