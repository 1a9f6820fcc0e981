/*
 * Groups RelativableView children without being an Android view itself: their real views go
 * directly into a real ViewGroup, either the one given to addInsideView or, through the relative
 * parent chain, the nearest ancestor that has one. Adding a child turns its coordinates from
 * relative to absolute by adding this container's position, recursing through nested FakeRltView
 * children; removing restores the relative coordinates saved at add time. Children keep the
 * coordinates computed when they were added, so moving this container later does not move them.
 */
package com.calvitix.avachat.components.subclasses;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calvitix.avachat.category.RelativableView;
import com.calvitix.avachat.components.utils.Utils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FakeRltView implements RelativableView
{
    /**
     * Direct children only; nested groups keep their own lists.
     */
    public List<RelativableView> subviews;

    private RelativableView relativeParentView;
    private ViewGroup trueParentView;

    private Context context;

    private int rltX, rltY, rltWidth, rltHeight;

    /**
     * Each descendant's coordinates as they were before this container offset them, keyed by the
     * child and read back on removal.
     */
    private AbstractMap<RelativableView, int[]> relativePositions;

    public FakeRltView(Context context, int[] rltFrame)
    {
        this.setFrame(rltFrame);

        this.context = context;
        this.subviews = new ArrayList<RelativableView>();
        this.relativePositions = new HashMap<RelativableView, int[]>();
    }

    public void addView(RelativableView view)
    {
        this.subviews.add(view);
        view.setRelativeParentView(this);

        this.addViewRecursively(view);
    }

    /**
     * Example: this at (10,20) and a nested group at (5,5) holding a button already at (6,6) give
     * the group (15,25) and the button (16,26), since each level adds its own position to every
     * descendant.
     */
    public void addViewRecursively(RelativableView view)
    {
        this.relativePositions.put(view, new int[]{ view.getRltX(), view.getRltY() });

        view.setRltX(view.getRltX() + this.getRltX());
        view.setRltY(view.getRltY() + this.getRltY());

        // Only leaf views reach the real ViewGroup; a nested group is just a coordinate container.
        if (view instanceof FakeRltView)
        {
            FakeRltView fakeView = (FakeRltView)view;
            for (RelativableView subView : fakeView.subviews)
                this.addViewRecursively(subView);
        }
        else
            this.addToParentViewRecursively(view);
    }

    /**
     * Does nothing while this container is detached; addInsideView attaches the leaves later. A
     * leaf must be an Android View and the relative parent a FakeRltView, or the casts fail.
     */
    private void addToParentViewRecursively(RelativableView view)
    {
        if (this.isAlreadyAdded())
        {
            if (view instanceof FakeRltView)
            {
                FakeRltView fakeView = (FakeRltView)view;
                for (RelativableView subView : fakeView.subviews)
                    this.addToParentViewRecursively(subView);
            }
            else
            {
                // Walks up the relative parent chain until it reaches a container that has a real
                // parent view.
                if (trueParentView != null)
                    trueParentView.addView((View)view);
                else if (this.getRelativeParentView() != null)
                    ((FakeRltView)this.getRelativeParentView()).addToParentViewRecursively(view);
            }
        }
    }

    public void removeAllSubviews()
    {
        // iterate over a copy, removeView modifies subviews
        for (RelativableView view : new ArrayList<RelativableView>(this.subviews))
            this.removeView(view);
    }

    public void removeView(RelativableView view)
    {
        if (this.subviews.contains(view))
        {
            this.subviews.remove(view);
            view.setRelativeParentView(null);
            this.removeViewRecursively(view);
        }
    }

    public void removeViewRecursively(RelativableView view)
    {
        int[] oldPosition = this.relativePositions.get(view);
        // With no saved position, the relative one is derived by undoing this container's offset:
        // absolute (16,26) under (10,20) becomes (6,6).
        if (oldPosition == null)
            oldPosition = new int[]{ view.getRltX() - this.getRltX(), view.getRltY() - this.getRltY() };
        view.setRltX( oldPosition[0] );
        view.setRltY( oldPosition[1] );

        if (view instanceof FakeRltView)
        {
            FakeRltView fakeView = (FakeRltView)view;
            for (RelativableView subView : fakeView.subviews)
                this.removeViewRecursively(subView);
        }
        else
            this.removeFromParentViewRecursively(view);
    }

    private void removeFromParentViewRecursively(RelativableView view)
    {
        if (this.isAlreadyAdded())
        {
            if (view instanceof FakeRltView)
            {
                FakeRltView fakeView = (FakeRltView)view;
                for (RelativableView subView : fakeView.subviews)
                    this.removeFromParentViewRecursively(subView);
            }
            else
            {
                if (trueParentView != null)
                    trueParentView.removeView((View)view);
                else if (this.getRelativeParentView() != null)
                    ((FakeRltView)this.getRelativeParentView()).removeFromParentViewRecursively(view);
            }
        }
    }

    /**
     * Has no effect when already attached, including when this container sits inside another
     * FakeRltView.
     */
    public void addInsideView(ViewGroup parentView)
    {
        if (!this.isAlreadyAdded())
        {
            this.trueParentView = parentView;
            for (RelativableView view : this.subviews)
                this.addToParentViewRecursively(view);
        }
    }

    public void removeFromViewGroup(ViewGroup parentView)
    {
        // Detaches only from the same group it was attached to; any other group leaves it
        // untouched.
        if (this.isAlreadyAdded() && parentView == this.trueParentView)
        {
            for (RelativableView view : this.subviews)
                this.removeFromParentViewRecursively(view);
            this.trueParentView = null;
        }
    }

    /**
     * Recurses into nested groups so every leaf gets the same visibility; children that are
     * neither a View nor a FakeRltView are skipped.
     */
    public void setVisibility(int visibility)
    {
        for (RelativableView subView : this.subviews)
        {
            if (subView instanceof View)
                ((View)subView).setVisibility(visibility);
            else if (subView instanceof FakeRltView)
                ((FakeRltView)subView).setVisibility(visibility);
        }
    }

    public void setAlpha(float alpha)
    {
        for (RelativableView subView : this.subviews)
        {
            if (subView instanceof View)
                Utils.setAlphaForView( (View)subView, alpha );
            else if (subView instanceof FakeRltView)
                ((FakeRltView)subView).setAlpha(alpha);
        }
    }

    public Context getContext()
    {
        return this.context;
    }

    public boolean isAlreadyAdded()
    {
        return (this.getRelativeParentView() != null || this.trueParentView != null);
    }

    /**
     * Null because this container has no layout params of its own.
     */
    @Override
    public RelativeLayout.LayoutParams getRltLayoutParams()
    {
        return null;
    }

    @Override
    public int getRltX()
    {
        return this.rltX;
    }

    @Override
    public void setRltX(int rltX)
    {
        this.rltX = rltX;
    }

    @Override
    public int getRltY()
    {
        return this.rltY;
    }

    @Override
    public void setRltY(int rltY)
    {
        this.rltY = rltY;
    }

    @Override
    public int getRltWidth()
    {
        return this.rltWidth;
    }

    @Override
    public void setRltWidth(int rltWidth)
    {
        this.rltWidth = rltWidth;
    }

    @Override
    public int getRltHeight()
    {
        return this.rltHeight;
    }

    @Override
    public void setRltHeight(int rltHeight)
    {
        this.rltHeight = rltHeight;
    }

    @Override
    public void setRltCenterX(int rltCenterX)
    {
        // Integer division rounds half the width down: width 7 and centre 10 give x 7.
        this.setRltX(rltCenterX - this.getRltWidth() / 2);
    }

    @Override
    public void setRltCenterY(int rltCenterY)
    {
        this.setRltY(rltCenterY - this.getRltHeight() / 2);
    }

    @Override
    public void setFrame(int[] rltFrame)
    {
        this.setRltX(rltFrame[0]);
        this.setRltY(rltFrame[1]);
        this.setRltWidth(rltFrame[2]);
        this.setRltHeight(rltFrame[3]);
    }

    @Override
    public int getRltCenterX()
    {
        return this.getRltX() + this.getRltWidth() / 2;
    }

    @Override
    public int getRltCenterY()
    {
        return this.getRltY() + this.getRltHeight() / 2;
    }

    @Override
    public int[] getFrame()
    {
        return new int[]{
            this.getRltX(),
            this.getRltY(),
            this.getRltWidth(),
            this.getRltHeight()
        };
    }

    /**
     * Local rectangle: origin stays zero, only the size is filled in.
     */
    @Override
    public int[] getBounds()
    {
        int[] bounds = new int[4];
        bounds[2] = this.getRltWidth();
        bounds[3] = this.getRltHeight();
        return bounds;
    }

    public int getMaxRltX()
    {
        return this.getRltX() + this.getRltWidth();
    }

    public int getMaxRltY()
    {
        return this.getRltY() + this.getRltHeight();
    }

    @Override
    public RelativableView getRelativeParentView()
    {
        return this.relativeParentView;
    }

    @Override
    public void setRelativeParentView(RelativableView relativeParentView)
    {
        this.relativeParentView = relativeParentView;
    }
}
