package com.calvitix.avachat.components.avbutton;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.MotionEventCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.calvitix.avachat.R;
import com.calvitix.avachat.components.subclasses.RltTextView;
import com.calvitix.avachat.components.subclasses.RltView;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;

import java.util.Date;

/**
 * Floating chat button with an unread badge. A tap calls onClickListener; a drag moves the button,
 * then snaps it to the nearest edge.
 */
public class ACAvaBtn extends RltView {

    public int number;
    private RltTextView btn;
    private RltTextView lbl;
    private Date date;
    private boolean isDrag;
    public View.OnClickListener onClickListener;

    public ACAvaBtn(Context context, int[] bounds) {
        super(context, bounds);

        // The icon fills the middle two thirds, inset a sixth on each side: a 60x60 view gives an
        // icon at 10,10 sized 40x40.
        btn = new RltTextView(getContext(), new int[]{getRltWidth()/6, getRltHeight()/6, 2*getRltWidth()/3, 2*getRltHeight()/3});
        btn.setBackgroundResource(R.drawable.avachat_icon);
        btn.setText(Utils.localize("Chat"));
        btn.setFontSize(9);
        btn.setTextColor(Color.BLACK);
        btn.setGravity(Gravity.CENTER);
        this.addView(btn);

        ///-Add the label
        lbl = new RltTextView(getContext(), new int[]{btn.getMaxRltX()-btn.getRltWidth()/4, btn.getRltY()-btn.getRltHeight()/8, btn.getRltWidth()/2, btn.getRltHeight()/2});
        // The badge is half the icon's size and straddles its top-right corner. It sits a quarter
        // of the icon's width left of its right edge and an eighth of its height above its top.
        lbl.setBackgroundResource(R.drawable.red_solid_circle);
        lbl.setFontSize(15);
        lbl.setTextColor(Color.WHITE);
        lbl.setGravity(Gravity.CENTER);
        this.addView(lbl);

        this.setNumber(0);
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setNumber(int number) {
        this.number = number;
        // The badge shows at most 99; number keeps the full value.
        lbl.setText(String.format("%d", Math.min(99, number)));
        // Only zero hides the badge; negative values are still shown.
        if (number == 0) {
            lbl.setVisibility(View.INVISIBLE);
        } else {
            lbl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The listener is stored rather than given to View, so framework click handling never fires;
     * onTouchEvent calls it.
     */
    public void setOnClickListener(OnClickListener listener){
        this.onClickListener = listener;
    }

    private int _xDelta;
    private int _yDelta;

    public boolean onTouchEvent(MotionEvent event) {

        final int action = MotionEventCompat.getActionMasked(event);
        // Raw coordinates go through dpFromPx so they can be combined with getRltX and getRltY.
        final int X = RltViewUtils.dpFromPx((int)event.getRawX());
        final int Y = RltViewUtils.dpFromPx((int)event.getRawY());

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            date = new Date();

            // Finger-to-origin offset, kept so the view keeps the same spot under the finger while
            // it is dragged.
            this._xDelta = X - this.getRltX();
            this._yDelta = Y - this.getRltY();
            break;
        case MotionEvent.ACTION_MOVE:
            this.isDrag = true;
            this.setRltX(X - this._xDelta);
            this.setRltY(Y - this._yDelta);

            this.requestLayout();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_POINTER_UP:
            Date endDate = new Date();
            long timeDif = endDate.getTime() - date.getTime();

            // Any move sets isDrag, but a gesture shorter than 150 ms still counts as a tap.
            if (this.isDrag && timeDif >= 150) {
                this.isDrag = false;

                // The parent's size stands in for the screen.
                int screenWidth = RltViewUtils.dpFromPx(((View)this.getParent()).getWidth());
                int screenHeight = RltViewUtils.dpFromPx(((View)this.getParent()).getHeight());

                int xDif = Math.abs(screenWidth/2 - this.getRltCenterX());
                int yDif = Math.abs(screenHeight/2 - this.getRltCenterY());

                // The offset from the centre, relative to screen size, picks the edge. For
                // example, 400x800 with the button centre at (100,700) gives 0.25 < 0.375, so it
                // snaps to the bottom.
                if ((xDif*1.0/screenWidth) < (yDif*1.0/screenHeight)) { //Closest to y side
                    if (screenHeight/2 - this.getRltCenterY() > 0) {
                        this.setRltY(0);
                    } else {
                        this.setRltY(screenHeight - this.getRltHeight());
                    }
                } else {
                    if (screenWidth/2 - this.getRltCenterX() > 0) {
                        this.setRltX(0);
                    } else {
                        this.setRltX(screenWidth - this.getRltWidth());
                    }
                }

                this.requestLayout();
            } else {
                this.isDrag = false;
                if (onClickListener != null) {
                    onClickListener.onClick(this);
                }
            }
            break;
        }
        // Always consumes the event, so this view receives the whole gesture.
        return true;
    }
}
