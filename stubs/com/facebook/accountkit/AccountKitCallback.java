// Stand-in for Facebook AccountKit's result callback (sign-in service, not rebuilt).
package com.facebook.accountkit;

public interface AccountKitCallback<T> {

    void onSuccess(T result);

    void onError(AccountKitError error);
}
