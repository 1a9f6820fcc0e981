/*
 * GridView that also implements RelativableView, so a grid can be a leaf in FakeRltView groups and
 * be placed by frame. Geometry calls pass straight to RltViewUtils; unlike the button and text
 * field it keeps its default padding and sets no fonts.
 */
package com.calvitix.avachat.components.subclasses;

import android.content.Context;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.calvitix.avachat.category.RelativableView;
import com.calvitix.avachat.components.utils.RltViewUtils;

public class RltGridView extends GridView implements RelativableView
{
    /**
     * Set and cleared by a FakeRltView when it adds or removes this grid.
     */
    private RelativableView relativeParentView;

    public RltGridView(Context context, int[] rltFrame)
    {
        super(context);

        // Created as RelativeLayout.LayoutParams because getRltLayoutParams casts to that type,
        // and set before setFrame applies the first frame.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        this.setLayoutParams(lp);
        this.setFrame(rltFrame);
    }

    @Override
    public RelativeLayout.LayoutParams getRltLayoutParams()
    {
        // Throws ClassCastException if the params are later replaced by another type.
        return (RelativeLayout.LayoutParams)super.getLayoutParams();
    }

    @Override
    public void setRltX(int x)
    {
        RltViewUtils.setX(this, x);
    }

    @Override
    public void setRltY(int y)
    {
        RltViewUtils.setY(this, y);
    }

    @Override
    public void setRltWidth(int width)
    {
        RltViewUtils.setWidth(this, width);
    }

    @Override
    public void setRltHeight(int height)
    {
        RltViewUtils.setHeight(this, height);
    }

    @Override
    public void setRltCenterX(int rltCenterX)
    {
        RltViewUtils.setCenterX(this, rltCenterX);
    }

    @Override
    public void setRltCenterY(int rltCenterY)
    {
        RltViewUtils.setCenterY(this, rltCenterY);
    }

    @Override
    public void setFrame(int[] rltFrame)
    {
        RltViewUtils.setFrame(this, rltFrame);
    }

    @Override
    public int[] getBounds()
    {
        return RltViewUtils.getBounds(this);
    }

    @Override
    public int getRltX()
    {
        return RltViewUtils.getX(this);
    }

    @Override
    public int getRltY()
    {
        return RltViewUtils.getY(this);
    }

    @Override
    public int getRltWidth()
    {
        return RltViewUtils.getWidth(this);
    }

    @Override
    public int getRltHeight()
    {
        return RltViewUtils.getHeight(this);
    }

    @Override
    public int getRltCenterX()
    {
        return RltViewUtils.getCenterX(this);
    }

    @Override
    public int getRltCenterY()
    {
        return RltViewUtils.getCenterY(this);
    }

    @Override
    public int[] getFrame()
    {
        return RltViewUtils.getFrame(this);
    }

    public int getMaxRltX()
    {
        // Right edge: x 10 and width 30 give 40.
        return this.getRltX() + this.getRltWidth();
    }

    public int getMaxRltY()
    {
        return this.getRltY() + this.getRltHeight();
    }

    @Override
    public RelativableView getRelativeParentView() {
        return this.relativeParentView;
    }

    @Override
    public void setRelativeParentView(RelativableView relativeParentView) {
        this.relativeParentView = relativeParentView;
    }
}
