/*
 * A friend/add-friend toggle button with a small check or plus icon on its left. A loading look
 * appears only if a request lasts longer than 500 ms. updateFriendButtonToLoadingState schedules
 * showRunner on the GDHandler, and both final-state methods cancel it before drawing their state,
 * so a quick answer skips the gray loading look. The loading look also removes the icon.
 */
package com.calvitix.avachat.components.customviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;

import com.calvitix.avachat.R;
import com.calvitix.avachat.components.subclasses.GDColor;
import com.calvitix.avachat.components.subclasses.GDHandler;
import com.calvitix.avachat.components.subclasses.RltButton;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;

public class FriendBtn extends RltButton {

    public static FriendBtn createBtn(Context context, int[] bounds) {
        return new FriendBtn(context, bounds);
    }

    public void updateFriendButtonToLoadingState() {
        showLoadingButtonTimer.removeCallbacks(showRunner);
        showLoadingButtonTimer.postDelayed(showRunner, 500);
    }

    public void updateFriendButtonToFriendState() {
        showLoadingButtonTimer.removeCallbacks(showRunner);

        setText(Utils.localize("Friend"));

        setTextColor(Color.WHITE);

        // setCompoundDrawables draws a drawable at its own bounds, so setBounds fixes the icon at
        // a square of sizeForYSize(10) converted to pixels. The drawable passed is the one the
        // ScaleDrawable wraps.
        Drawable d = getContext().getResources().getDrawable(R.drawable.check);
        ScaleDrawable sd = new ScaleDrawable(d, 0, RltViewUtils.pxFromDp(RltViewUtils.sizeForYSize(10)), RltViewUtils.pxFromDp(RltViewUtils.sizeForYSize(10)));
        d.setBounds(0, 0, RltViewUtils.pxFromDp(RltViewUtils.sizeForYSize(10)), RltViewUtils.pxFromDp(RltViewUtils.sizeForYSize(10)));
        setCompoundDrawables(sd.getDrawable(), null, null, null);

        // The friend state is solid blue with white text, while the not-friend state is a blue
        // border with blue text.
        setBackgroundResource(R.drawable.round_corner_solid_blue_no_border);

        setEnabled(true);
    }
    public void updateFriendButtonToNotFriendState() {
        showLoadingButtonTimer.removeCallbacks(showRunner);

        setTextColor(GDColor.parseColor("00B0FF"));

        setText(Utils.localize("btn:add_friend"));

        Drawable d = getContext().getResources().getDrawable(R.drawable.plus);
        ScaleDrawable sd = new ScaleDrawable(d, 0, RltViewUtils.pxFromDp(RltViewUtils.sizeForYSize(10)), RltViewUtils.pxFromDp(RltViewUtils.sizeForYSize(10)));
        d.setBounds(0, 0, RltViewUtils.pxFromDp(RltViewUtils.sizeForYSize(10)), RltViewUtils.pxFromDp(RltViewUtils.sizeForYSize(10)));
        setCompoundDrawables(sd.getDrawable(), null, null, null);

        setBackgroundResource(R.drawable.round_corner_border_blue);

        setEnabled(true);
    }

    private GDHandler showLoadingButtonTimer = new GDHandler();
    private Runnable showRunner;

    public FriendBtn(Context context, int[] bounds) {
        super(context, bounds);

        final FriendBtn btn = this;
        showRunner = new Runnable() {
            @Override
            public void run() {
                btn.actualUpdateFriendButtonToLoadingState();
            }
        };

        setLightFont();
        setFontSize(11);
        // Left padding keeps the text and icon away from the rounded left edge.
        setPadding(RltViewUtils.sizeForXSize(15), 0, 0, 0);
    }

    private void actualUpdateFriendButtonToLoadingState() {
        setBackgroundResource(R.drawable.round_corner_solid_gray);
        // Zero resource ids remove the check or plus icon while loading. A final state sets it
        // again.
        setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        setText(Utils.localize("txt:loading..."));
        setTextColor(Color.WHITE);
        // The button is disabled until a final-state method runs.
        setEnabled(false);
    }

}
