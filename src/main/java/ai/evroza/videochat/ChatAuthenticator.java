/*
 * Account authenticator for the app's account type that supports no interactive flows. Adding an
 * account and fetching a token only log when debug flags are on and return null, the credential
 * calls return null, editing properties throws, and every feature query answers false. The account
 * itself is added by AccountHelper through addAccountExplicitly, which does not go through these
 * methods.
 */
package ai.evroza.videochat;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

public class ChatAuthenticator extends AbstractAccountAuthenticator {
    public ChatAuthenticator(Context context) {
        super(context);
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse accountAuthenticatorResponse, String s, String s1, String[] strings, Bundle bundle) {
        if (DebugFlags.enabled) {
            FileLogger.info("Authenticator addAccount : " + System.currentTimeMillis() + " ,account type : " + s);
        }
        // A null result supplies neither an account-creation screen nor a result bundle.
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, Bundle bundle) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse accountAuthenticatorResponse, String s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String s, Bundle bundle) {
        if (DebugFlags.enabled) {
            FileLogger.info("Authenticator getAuthToken : " + System.currentTimeMillis() + " ,account : " + account);
        }
        return null;
    }

    @Override
    public String getAuthTokenLabel(String s) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String s, Bundle bundle) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        final Bundle result = new Bundle();
        // Answers that the account has none of the requested features, whatever the list holds.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
