// Stand-in for the Facebook SDK (a sign-in service that cannot be had here): only what Avachat calls.
// Login starts the (absent) Facebook screen for a result; a RESULT_OK that reaches the CallbackManager grants
// every permission asked for, any other result is a cancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.stand_in.LOGIN";
    private static LoginManager instance;
    private final Set<String> asked = new HashSet<>();

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultCallback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                    return;
                }
                Set<String> granted = new HashSet<>(asked);
                if (AccessToken.getCurrentAccessToken() != null) {
                    granted.removeAll(AccessToken.getCurrentAccessToken().getPermissions());
                    asked.addAll(AccessToken.getCurrentAccessToken().getPermissions());
                }
                AccessToken.setCurrentAccessToken(new AccessToken(new HashSet<>(asked)));
                callback.onSuccess(new LoginResult(granted));
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        asked.clear();
        asked.addAll(permissions);
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }
}
