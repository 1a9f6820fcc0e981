// Stand-in for the Facebook SDK (a sign-in service that cannot be had here): only what Avachat calls.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
