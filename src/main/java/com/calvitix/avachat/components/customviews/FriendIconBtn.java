/*
 * A compact friend button whose state is shown by its background image. A delayed loading look
 * with "..." text appears only when a request lasts longer than 500 ms. The loading method
 * schedules showRunner on the GDHandler, and each final-state method cancels it first, so a fast
 * answer never shows the gray look.
 */
package com.calvitix.avachat.components.customviews;

import android.content.Context;
import android.graphics.Color;

import com.calvitix.avachat.R;
import com.calvitix.avachat.components.subclasses.GDHandler;
import com.calvitix.avachat.components.subclasses.RltButton;
import com.calvitix.avachat.components.utils.Utils;

public class FriendIconBtn extends RltButton {

    public static FriendIconBtn createBtn(Context context, int[] bounds) {
        return new FriendIconBtn(context, bounds);
    }

    public void updateFriendButtonToLoadingState() {
        showLoadingButtonTimer.removeCallbacks(showRunner);
        // Removing before posting leaves only one pending run and restarts the delay.
        showLoadingButtonTimer.postDelayed(showRunner, 500);
    }

    public void updateFriendButtonToFriendState() {
        showLoadingButtonTimer.removeCallbacks(showRunner);

        setText(Utils.localize("Friend"));

        setBackgroundResource(R.drawable.friend_btn);

        setEnabled(true);
    }
    public void updateFriendButtonToNotFriendState() {
        showLoadingButtonTimer.removeCallbacks(showRunner);

        setText(Utils.localize("btn:add"));

        setBackgroundResource(R.drawable.add_friend_btn);

        setEnabled(true);
    }

    private GDHandler showLoadingButtonTimer = new GDHandler();
    private Runnable showRunner;

    public FriendIconBtn(Context context, int[] bounds) {
        super(context, bounds);

        final FriendIconBtn btn = this;
        showRunner = new Runnable() {
            @Override
            public void run() {
                btn.actualUpdateFriendButtonToLoadingState();
            }
        };

        // White text is set once here. The final states only change the background, and loading
        // sets white again.
        setTextColor(Color.WHITE);
        setLightFont();
        setFontSize(11);
    }

    private void actualUpdateFriendButtonToLoadingState() {
        setBackgroundResource(R.drawable.round_corner_solid_gray);
        setText("...");
        setTextColor(Color.WHITE);
        // The button stays disabled until a final-state method re-enables it.
        setEnabled(false);
    }

}
