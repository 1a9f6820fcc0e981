// Stand-in for the Facebook SDK (a sign-in service that cannot be had here): only what Avachat calls.
package com.facebook.login;

import java.util.Set;

/**
 * The SDK's LoginResult also holds the access token.
 */
public class LoginResult {
    private final Set<String> recentlyGrantedPermissions;

    LoginResult(Set<String> recentlyGrantedPermissions) {
        this.recentlyGrantedPermissions = recentlyGrantedPermissions;
    }

    public Set<String> getRecentlyGrantedPermissions() {
        return recentlyGrantedPermissions;
    }
}
