// Stand-in for the Facebook SDK (a sign-in service that cannot be had here): only what Avachat calls.
// The current token holds the permissions that the stand-in's login granted.
package com.facebook;

import java.util.Collections;
import java.util.Set;

public class AccessToken {
    private static AccessToken current;
    private final Set<String> permissions;

    public AccessToken(Set<String> permissions) {
        this.permissions = Collections.unmodifiableSet(permissions);
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
