/*
 * A block/unblock toggle button that switches to a gray, disabled loading look only if a pending
 * request lasts longer than 500 ms. updateFriendButtonToLoadingState schedules showRunner on the
 * GDHandler, and each final-state method cancels it first. If the result arrives within 500 ms,
 * the loading look never appears.
 */
package com.calvitix.avachat.components.customviews;

import android.content.Context;
import android.graphics.Color;

import com.calvitix.avachat.R;
import com.calvitix.avachat.components.subclasses.GDColor;
import com.calvitix.avachat.components.subclasses.GDHandler;
import com.calvitix.avachat.components.subclasses.RltButton;
import com.calvitix.avachat.components.utils.Utils;

public class BlockBtn extends RltButton {

    public static BlockBtn createBtn(Context context, int[] bounds) {
        return new BlockBtn(context, bounds);
    }

    public void updateFriendButtonToLoadingState() {
        // Removing the runnable before posting it leaves only one pending run, and a repeat call
        // restarts the 500 ms delay.
        showLoadingButtonTimer.removeCallbacks(showRunner);
        showLoadingButtonTimer.postDelayed(showRunner, 500);
    }

    public void updateFriendButtonToBlockState() {
        showLoadingButtonTimer.removeCallbacks(showRunner);

        // The blocked state offers "unblock" on a bordered background. The not-blocked state below
        // offers "block" on solid green. Both use the same green text.
        setText(Utils.localize("btn:unblock"));

        setTextColor(GDColor.parseColor("00DA25"));
        setBackgroundResource(R.drawable.round_corner_border);

        setEnabled(true);
    }
    public void updateFriendButtonToNotBlockState() {
        showLoadingButtonTimer.removeCallbacks(showRunner);

        setText(Utils.localize("btn:block"));

        setTextColor(GDColor.parseColor("00DA25"));
        setBackgroundResource(R.drawable.round_corner_solid_green);

        setEnabled(true);
    }

    /**
     * Field initializers run before the constructor body, so the handler already exists when
     * showRunner is created.
     */
    private GDHandler showLoadingButtonTimer = new GDHandler();
    private Runnable showRunner;

    public BlockBtn(Context context, int[] bounds) {
        super(context, bounds);

        final BlockBtn btn = this;
        showRunner = new Runnable() {
            @Override
            public void run() {
                btn.actualUpdateFriendButtonToLoadingState();
            }
        };

        setLightFont();
        setFontSize(11);
    }

    private void actualUpdateFriendButtonToLoadingState() {
        setBackgroundResource(R.drawable.round_corner_solid_gray);
        setText(Utils.localize("txt:loading..."));
        setTextColor(Color.WHITE);
        // The button is disabled while loading, and only a final-state method turns it back on.
        setEnabled(false);
    }

}
