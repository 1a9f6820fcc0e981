/*
 * Contract for views that are sized and placed in relative units. It offers getters and setters
 * for height, width, origin and centre, and returns frame and bounds as int arrays. It also gives
 * RelativeLayout params and a link to a relative parent view.
 */
package com.calvitix.avachat.category;

import android.widget.RelativeLayout;

public interface RelativableView {

    public int getRltHeight();

    public int getRltWidth();

    public int getRltX();

    public int getRltY();

    public int getRltCenterX();

    public int getRltCenterY();

    public int[] getFrame();

    public int[] getBounds();

    public void setRltHeight(int height);

    public void setRltWidth(int width);

    public void setRltX(int x);

    public void setRltY(int y);

    public void setRltCenterX(int centerX);

    public void setRltCenterY(int centerY);

    public void setFrame(int[] frame);

    public RelativeLayout.LayoutParams getRltLayoutParams();

    public void setRelativeParentView(RelativableView view);

    public RelativableView getRelativeParentView();

}
