/*
 * Adds integer-frame placement to a RoundedImageView from the makeramen library, matching the
 * accessors of the other Rlt views. Position, size, frame and bounds all go through RltViewUtils
 * with this view as the target, while corner rounding stays with the superclass. The
 * relativeParentView link is assigned from outside, by RltView.addView.
 */
package com.calvitix.avachat.components.subclasses;

import android.content.Context;
import android.widget.RelativeLayout;

import com.calvitix.avachat.category.RelativableView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.calvitix.avachat.components.utils.RltViewUtils;

/**
 * Subclass of RoundedImageView which will take an array of ints representing the frame
 * and set the layout params accordingly.
 */
public class RltRoundedImageView extends RoundedImageView implements RelativableView {
    /**
     * Parent in the Rlt hierarchy; null until RltView.addView or a direct call to
     * setRelativeParentView sets it.
     */
    private RelativableView relativeParentView;

    public RltRoundedImageView(Context context, int[] frame) {
        super(context);
        // RelativeLayout params must exist before setFrame runs and before any getRltLayoutParams
        // cast.
        this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        this.setFrame(frame);
    }

    public RelativeLayout.LayoutParams getRltLayoutParams(){
        // ClassCastException results if the params are swapped for a non-RelativeLayout type.
        return (RelativeLayout.LayoutParams) getLayoutParams();
    }

    public void setRltX(int value) {
        RltViewUtils.setX(this, value);
    }

    public void setRltY(int value) {
        RltViewUtils.setY(this, value);
    }

    public void setRltWidth(int value) {
        RltViewUtils.setWidth(this, value);
    }

    public void setRltHeight(int value) {
        RltViewUtils.setHeight(this, value);
    }

    public void setRltCenterX(int value) {
        RltViewUtils.setCenterX(this, value);
    }

    public void setRltCenterY(int value) {
        RltViewUtils.setCenterY(this, value);
    }

    public void setFrame(int[] values) {
        RltViewUtils.setFrame(this, values);
    }

    public int getRltX(){
        return RltViewUtils.getX(this);
    }

    public int getRltY(){
        return RltViewUtils.getY(this);
    }

    public int getRltWidth(){
        return RltViewUtils.getWidth(this);
    }

    public int getRltHeight(){
        return RltViewUtils.getHeight(this);
    }

    public int getRltCenterX(){
        return RltViewUtils.getCenterX(this);
    }

    public int getRltCenterY(){
        return RltViewUtils.getCenterY(this);
    }

    public int[] getFrame(){
        return RltViewUtils.getFrame(this);
    }

    public int[] getBounds(){
        return RltViewUtils.getBounds(this);
    }

    public int getMaxRltX(){
        // Right edge: x 5 plus width 60 returns 65.
        return getRltX() + getRltWidth();
    }

    public int getMaxRltY(){
        // Bottom edge: y 5 plus height 60 returns 65.
        return getRltY() + getRltHeight();
    }

    public void setCornerRadius(int radius){
        // The super prefix keeps the call out of this method, which would otherwise call itself
        // without end.
        super.setCornerRadius(radius);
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
