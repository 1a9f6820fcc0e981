/*
 * Wraps an AuthView as navigation content, with the bar shown and no back button. It passes the
 * navigation view to AuthView before the view appears, and refreshes AuthView's data when it
 * appears or when refreshData is called.
 */
package com.calvitix.avachat.chatview;

import android.content.Context;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.subclasses.ACView;
import com.calvitix.avachat.database.databaseobjects.ACUser;

public class LoginRegisterView extends ACView implements AuthView.AuthViewDelegate{

    private AuthView authView;

    public LoginRegisterView(Context context, int[] frame, ACController controller) {
        super(context, frame, controller);

        initView();
    }

    public void initView() {
        showBackBtn = false;
        hideNavigationBar = false;

        //user card
        authView = new AuthView(getContext(), getBounds(), getController());
        // Registered as delegate so AuthView reports finished logins and registrations here.
        authView.delegate = this;
        addView(authView);
    }

    @Override
    public void viewWillAppear() {
        // Set on each appearance, so AuthView has the navigation view only once this view is
        // shown.
        authView.navigationView = navigationView;
    }
    @Override
    public void viewDidAppear() {
        refreshData();
    }

    public void refreshData() {
        authView.refreshData();
    }

    public void close() {
    }

    @Override
    public void didFinishLogin(ACUser user) {

    }

    @Override
    public void didFinishRegister(ACUser user) {

    }

}
