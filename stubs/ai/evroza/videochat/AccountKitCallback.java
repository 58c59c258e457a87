// Stand-in for Facebook AccountKit's result callback (sign-in service, not rebuilt).
package ai.evroza.videochat;

import com.facebook.accountkit.AccountKitError;

public interface AccountKitCallback<T> {

    void onSuccess(T result);

    void onError(AccountKitError error);
}
