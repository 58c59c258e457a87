// Stand-in for Facebook AccountKit's entry point (sign-in service, not rebuilt): initialises at
// once and never holds a signed-in account.
package com.facebook.accountkit;

import android.content.Context;
import android.content.Intent;

public final class AccountKit {

    public interface InitializeCallback {
        void onInitialized();
    }

    private AccountKit() {
    }

    public static void initialize(Context context, InitializeCallback callback) {
        if (callback != null) {
            callback.onInitialized();
        }
    }

    /** The result the login activity put in its result intent, or null. */
    public static AccountKitLoginResult loginResultWithIntent(Intent data) {
        if (data == null) {
            return null;
        }
        Object result = data.getSerializableExtra(AccountKitLoginResult.RESULT_KEY);
        return result instanceof AccountKitLoginResult ? (AccountKitLoginResult) result : null;
    }

    public static void getCurrentAccount(AccountKitCallback<Account> callback) {
        if (callback != null) {
            callback.onError(new AccountKitError("no account kit session"));
        }
    }
}
