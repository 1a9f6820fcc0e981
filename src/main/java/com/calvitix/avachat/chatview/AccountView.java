/*
 * Account screen that shows one of three child views. A profile view is shown when the client has
 * a user, a not-logged-in view when it has none, and an auth view while a login or signup is in
 * progress. refreshData runs on each appearance and picks between profile and not-logged-in. The
 * not-logged-in view's delegate callbacks (pressLogin, pressSignup) swap it for the auth view. The
 * auth view's callbacks (didFinishLogin, didFinishRegister) swap that for a new profile view.
 * Children are created lazily and reused, and isAlreadyAdded checks keep a reused child from being
 * added twice.
 */
package com.calvitix.avachat.chatview;

import android.content.Context;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.subclasses.ACView;
import com.calvitix.avachat.database.databaseobjects.ACUser;

public class AccountView extends ACView implements AuthView.AuthViewDelegate, NotLoggedInView.NotLoggedInViewDelegate {

    private AuthView authView;
    private NotLoggedInView notLoggedInView;
    private UserProfileView profileView;

    public AccountView(Context context, int[] frame, ACController controller) {
        super(context, frame, controller);
        initView();
    }

    public void initView() {
        showBackBtn = false;
        hideNavigationBar = false;
    }

    public void viewDidAppear() {
        refreshData();
    }

    public void refreshData() {
        // Any auth view left from before is dropped on each refresh, so a reappearing screen falls
        // back to the profile or not-logged-in state and a new auth view is built on the next
        // press.
        if (authView != null && authView.isAlreadyAdded()) {
            removeView(authView);
            authView = null;
        }

        if (getController().getClient().user != null) {
            if (profileView == null) {
                profileView = new UserProfileView(getContext(), getBounds(), getController());
            }
            profileView.refreshData();

            if (!profileView.isAlreadyAdded()) {
                addView(profileView);
            }
        } else {
            if (notLoggedInView == null) {
                notLoggedInView = new NotLoggedInView(getContext(), getBounds(), getController());
                // Wiring the delegate is what routes the login and signup taps back to pressLogin
                // and pressSignup.
                notLoggedInView.delegate = this;
            }
            notLoggedInView.refreshData();
            if (!notLoggedInView.isAlreadyAdded()) {
                addView(notLoggedInView);
            }
        }
    }

    public void pressLogin() {
        if (authView == null) {
            authView = new AuthView(getContext(), getBounds(), getController());
            authView.delegate = this;
            authView.navigationView = navigationView;
        }
        authView.showViewAsLogin();

        if (!authView.isAlreadyAdded()) {
            addView(authView);
        }
        // This relies on notLoggedInView existing, which holds when the call comes from its
        // delegate callback set up in refreshData. The field is kept after close, so refreshData
        // can add it again.
        removeView(notLoggedInView);
        notLoggedInView.close();
    }

    public void pressSignup() {
        if (authView == null) {
            authView = new AuthView(getContext(), getBounds(), getController());
            authView.delegate = this;
            authView.navigationView = navigationView;
        }
        authView.showViewAsSignup();

        if (!authView.isAlreadyAdded()) {
            addView(authView);
        }
        removeView(notLoggedInView);
        notLoggedInView.close();
    }

    /**
     * Closes only the profile and not-logged-in children; authView is not closed here.
     */
    public void close() {
        if (notLoggedInView != null) {
            notLoggedInView.close();
        }
        if (profileView != null) {
            profileView.close();
        }
    }

    /**
     * Any old profile view is closed and replaced rather than refreshed, so the new user's data
     * starts from a fresh view. Clearing authView makes the next login build a new one.
     */
    public void didFinishLogin(ACUser user) {
        if (profileView != null) {
            removeView(profileView);
            profileView.close();
        }
        profileView = new UserProfileView(getContext(), getBounds(), getController());
        profileView.refreshData();
        addView(profileView);

        if (authView != null) {
            removeView(authView);
            authView = null;
        }
    }

    /**
     * Same swap as didFinishLogin: a new profile view replaces any old one and the auth view is
     * discarded.
     */
    public void didFinishRegister(ACUser user) {
        if (profileView != null) {
            removeView(profileView);
            profileView.close();
        }
        profileView = new UserProfileView(getContext(), getBounds(), getController());
        profileView.refreshData();
        addView(profileView);

        if (authView != null) {
            removeView(authView);
            authView = null;
        }
    }

}
