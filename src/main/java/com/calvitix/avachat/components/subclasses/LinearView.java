/*
 * LinearLayout that starts transparent and sized to fill its parent both ways, with helpers that
 * read and write its layout params in place.
 */
package com.calvitix.avachat.components.subclasses;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class LinearView extends LinearLayout
{
    public static final int MatchParent = ViewGroup.LayoutParams.MATCH_PARENT;
    public static final int WrapContent = ViewGroup.LayoutParams.WRAP_CONTENT;

    public LinearView(Context context)
    {
        super(context);
        this.initView();
    }

    public LinearView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.initView();
    }

    public void initView()
    {
        this.setBackgroundColor(Color.TRANSPARENT);

        this.prepareLayout();
        this.setLayoutHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        this.setLayoutWidth(LinearLayout.LayoutParams.MATCH_PARENT);
    }

    private void prepareLayout()
    {
        // Params are created only when none exist, so the width and height setters below always
        // have an object to write into.
        if (this.getLayoutParams() == null)
        {
            LinearLayout.LayoutParams lp = new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            this.setLayoutParams(lp);
        }
    }

    public void setLayoutWidth(int w)
    {
        // Writes the field in place without calling setLayoutParams or requestLayout.
        this.getLayoutParams().width = w;
    }
    public void setLayoutHeight(int h)
    {
        this.getLayoutParams().height = h;
    }
    public void setLayoutWeight(float weight)
    {
        // The cast requires LinearLayout.LayoutParams; params of another type throw
        // ClassCastException.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)super.getLayoutParams();
        lp.weight = weight;
    }

    public int getLayoutWidth(){
        return this.getLayoutParams().width;
    }
    public int getLayoutHeight(){
        return this.getLayoutParams().height;
    }
}
