/*
 * Base screen for ACNavigationView: a FakeRltView holding its controller, two display flags the
 * navigator reads when showing it, and four empty lifecycle hooks that subclasses override. The
 * navigator sets navigationView when it takes the view.
 */
package com.calvitix.avachat.components.subclasses;

import android.content.Context;

import com.calvitix.avachat.avachat.ACController;

public class ACView extends FakeRltView
{
    private ACController controller;

    public ACNavigationView navigationView;
    public boolean showBackBtn;
    public boolean hideNavigationBar;

    public ACView(Context context, int[] rltFrame, ACController controller)
    {
        super(context, rltFrame);
        this.controller = controller;
    }

    public ACController getController()
    {
        return this.controller;
    }

    public void viewWillAppear() {}
    public void viewWillDisappear() {}

    public void viewDidAppear() {}
    public void viewDidDisappear() {}
}
