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

    private AccountKitConfiguration(AccountKitConfigurationBuilder builder) {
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

    /** Builder for the configuration; build() builds it. */
    public static final class AccountKitConfigurationBuilder {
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
        public AccountKitConfigurationBuilder(Object loginType, AccountKitActivity.a responseType) {
            mLoginType = String.valueOf(loginType);
            mResponseType = responseType;
        }

        public AccountKitConfigurationBuilder setTitleType(AccountKitActivity.b titleType) {
            mTitleType = titleType;
            return this;
        }

        /** The state string returned with the result. */
        public AccountKitConfigurationBuilder setInitialAuthState(String initialAuthState) {
            mInitialAuthState = initialAuthState;
            return this;
        }

        /** The default country (ISO code). */
        public AccountKitConfigurationBuilder setDefaultCountryCode(String defaultCountryCode) {
            mDefaultCountryCode = defaultCountryCode;
            return this;
        }

        public AccountKitConfigurationBuilder setInitialPhoneNumber(PhoneNumber initialPhoneNumber) {
            mInitialPhoneNumber = initialPhoneNumber;
            return this;
        }

        public AccountKitConfigurationBuilder setReadPhoneStateEnabled(boolean readPhoneStateEnabled) {
            mReadPhoneStateEnabled = readPhoneStateEnabled;
            return this;
        }

        public AccountKitConfigurationBuilder setReceiveSMS(boolean receiveSmsEnabled) {
            mReceiveSmsEnabled = receiveSmsEnabled;
            return this;
        }

        public AccountKitConfigurationBuilder setFacebookNotificationsEnabled(boolean facebookNotificationsEnabled) {
            mFacebookNotificationsEnabled = facebookNotificationsEnabled;
            return this;
        }

        public AccountKitConfiguration build() {
            return new AccountKitConfiguration(this);
        }
    }
}
