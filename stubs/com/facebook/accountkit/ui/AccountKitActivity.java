// Stand-in for Facebook AccountKit's login activity (sign-in service, not rebuilt): it returns a cancelled login at once.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.accountkit.AccountKitLoginResult;

public class AccountKitActivity extends Activity {

    /** The intent extra that carries the AccountKitConfiguration. */
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitActivity.configuration";

    /** Response type. */
    public enum a {
        CODE, TOKEN
    }

    /** Title type. */
    public enum b {
        APP_NAME, LOGIN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No AccountKit service exists here: the login ends as cancelled, with no token.
        Intent result = new Intent();
        result.putExtra(AccountKitLoginResult.RESULT_KEY, new AccountKitLoginResult(null, null, true));
        setResult(RESULT_CANCELED, result);
        finish();
    }

    public AccountKitConfiguration getConfiguration() {
        Intent intent = getIntent();
        return intent == null ? null : (AccountKitConfiguration) intent.getSerializableExtra(ACCOUNT_KIT_ACTIVITY_CONFIGURATION);
    }
}
