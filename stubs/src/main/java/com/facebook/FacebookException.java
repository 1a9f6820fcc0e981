// Stand-in for the Facebook SDK (a sign-in service that cannot be had here): only what Avachat calls.
package com.facebook;

public class FacebookException extends RuntimeException {
    /**
     * The SDK also has cause-taking constructors.
     */
    public FacebookException(String message) {
        super(message);
    }
}
