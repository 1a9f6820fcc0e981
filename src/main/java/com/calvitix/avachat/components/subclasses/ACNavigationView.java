/*
 * Keeps a stack of ACView screens inside this view group and shows only the top one, with an
 * optional navigation bar and a shared back button. Every change of the top view runs the same
 * order: the old top gets viewWillDisappear, the incoming view gets viewWillAppear, the old top's
 * widgets are detached and it gets viewDidDisappear, then handleShowingView attaches the incoming
 * view and it gets viewDidAppear. Views below the top stay in the stack but are not attached.
 */
package com.calvitix.avachat.components.subclasses;

import android.content.Context;
import android.view.View;

import com.calvitix.avachat.R;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ACNavigationView extends RltView
{
    /**
     * Must be assigned from outside before any view is shown, because handleShowingView and
     * getContentBounds use it with no null check.
     */
    public FakeRltView navigationBarView;

    private RltButton backBtn;

    /**
     * The last element is the visible screen; index 0 is the root, which popACView and
     * popToRootView never remove.
     */
    public List<ACView> viewStack;

    public ACNavigationView(Context context, int[] rltFrame)
    {
        super(context, rltFrame);

        // The button is only built here; handleShowingView attaches it when the shown view sets
        // showBackBtn.
        this.backBtn = new RltButton(
            context,
            new int[]{
                RltViewUtils.sizeForXSize(13.5),
                RltViewUtils.sizeForYSize(10),
                RltViewUtils.sizeForYSize(29),
                RltViewUtils.sizeForYSize(29)
            }
        );
        this.backBtn.setBackgroundResource(R.drawable.back_button);
        this.backBtn.setText(Utils.localize("btn:back"));
        this.backBtn.setFontSize(7);

        final ACNavigationView view = this;
        this.backBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                view.backPressed();
            }
        });

        this.viewStack = new ArrayList<ACView>();
    }

    public void addACView(ACView newView)
    {
        newView.navigationView = this;

        if (this.viewStack.size() > 0)
        {
            ACView oldView = this.viewStack.get(this.viewStack.size() - 1);
            oldView.viewWillDisappear();
        }

        newView.viewWillAppear();

        // Only the old top is detached; it stays in the stack so popACView can show it again.
        if (this.viewStack.size() > 0)
        {
            ACView oldView = this.viewStack.get(this.viewStack.size() - 1);
            oldView.removeFromViewGroup(this);
            oldView.viewDidDisappear();
        }

        this.handleShowingView(newView);

        this.viewStack.add(newView);
        newView.viewDidAppear();
    }

    public void popACView()
    {
        // With one view or none there is nothing to go back to, so the root is never popped and
        // the call does nothing.
        if (this.viewStack.size() > 1)
        {
            ACView oldView = this.viewStack.get(this.viewStack.size() - 1);
            ACView newView = this.viewStack.get(this.viewStack.size() - 2);

            oldView.viewWillDisappear();
            newView.viewWillAppear();

            oldView.removeFromViewGroup(this);
            this.viewStack.remove(oldView);

            oldView.viewDidDisappear();

            this.handleShowingView(newView);

            newView.viewDidAppear();
        }
    }

    /**
     * The stack must not be empty, or get throws. A top view is popped with full lifecycle calls,
     * so a lone root stays; any other view is dropped from the stack with no callbacks.
     */
    public void removeACView(ACView view)
    {
        if (view == this.viewStack.get(this.viewStack.size() - 1))
        {
            this.popACView();
        }
        else
        {
            view.removeFromViewGroup(this);
            this.viewStack.remove(view);
        }
    }

    /**
     * The list must be non-empty and is copied into the stack. Example: current [A,B] and new
     * [C,D] give B the disappear calls and D the appear calls, while A and C get none.
     */
    public void updateViewStack(List<ACView> viewStack)
    {
        for (ACView view : viewStack)
            view.navigationView = this;

        ACView newView = viewStack.get(viewStack.size() - 1);

        if (this.viewStack.size() > 0)
        {
            ACView oldView = this.viewStack.get(this.viewStack.size() - 1);
            oldView.viewWillDisappear();
        }

        newView.viewWillAppear();

        if (this.viewStack.size() > 0)
        {
            ACView oldView = this.viewStack.get(this.viewStack.size() - 1);
            oldView.removeFromViewGroup(this);
            oldView.viewDidDisappear();
        }

        this.viewStack.clear();
        this.viewStack.addAll(viewStack);

        this.handleShowingView(newView);
        newView.viewDidAppear();
    }

    public void setRootView(ACView newView)
    {
        newView.navigationView = this;

        if (this.viewStack.size() > 0)
        {
            ACView oldView = this.viewStack.get(this.viewStack.size() - 1);
            oldView.viewWillDisappear();
        }

        newView.viewWillAppear();

        if (this.viewStack.size() > 0)
        {
            ACView oldView = this.viewStack.get(this.viewStack.size() - 1);
            oldView.removeFromViewGroup(this);
            this.viewStack.clear();
            oldView.viewDidDisappear();
        }

        this.handleShowingView(newView);

        this.viewStack.add(newView);
        newView.viewDidAppear();
    }

    /**
     * Example: stack [R,A,B] becomes [R]; only B gets the disappear calls and R the appear calls,
     * and A is dropped with no callbacks.
     */
    public void popToRootView()
    {
        if (this.viewStack.size() > 1)
        {
            ACView oldView = this.viewStack.get(this.viewStack.size() - 1);
            ACView rootView = this.viewStack.get(0);

            oldView.viewWillDisappear();
            rootView.viewWillAppear();

            oldView.removeFromViewGroup(this);
            this.viewStack.clear();

            oldView.viewDidDisappear();

            this.handleShowingView(rootView);
            this.viewStack.add(rootView);

            rootView.viewDidAppear();
        }
    }

    private void backPressed()
    {
        this.popACView();
    }

    /**
     * Local rectangle {x,y,width,height} below the bar, with x left at 0. Example: height 480 and
     * bar height 44 give {0,44,width,436}.
     */
    public int[] getContentBounds()
    {
        int[] bounds = new int[4];
        bounds[1] = navigationBarView.getRltHeight();
        bounds[2] = this.getRltWidth();
        bounds[3] = this.getRltHeight() - navigationBarView.getRltHeight();
        return bounds;
    }

    private void handleShowingView(ACView view)
    {
        if (view.hideNavigationBar)
        {
            view.addInsideView(this);
            navigationBarView.removeFromViewGroup(this);
        }
        else
        {
            view.addInsideView(this);
            navigationBarView.addInsideView(this);
        }

        if (view.showBackBtn)
        {
            // Removing and re-adding makes the button the last child, so it is drawn over the
            // newly attached content.
            if (backBtn.getParent() != null)
                this.removeView(backBtn);

            this.addView(backBtn);
        }
        else if (backBtn.getParent() != null)
            this.removeView(backBtn);
    }
}
