/*
 * Shows a short-lived error banner: a full-size centred label on the error background colour,
 * hidden until showErrorView sets the message, raises the view above its siblings and starts a
 * two-second timer that hides it again. Each new message cancels the previous timer, so the banner
 * stays up for two seconds after the latest call.
 */
package com.calvitix.avachat.components.ErrorView;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.subclasses.RltTextView;
import com.calvitix.avachat.components.subclasses.RltView;
import com.calvitix.avachat.components.thread.Dispatch;
import com.calvitix.avachat.components.utils.LinearViewUtils;

import java.util.Timer;
import java.util.TimerTask;

public class ErrorDisplayView extends RltView{
    private RltTextView lbl;

    public ErrorDisplayView(Context context, int[] bounds) {
        super(context, bounds);
        initView();
    }

    //MARK: View Lifecycle

    public void initView() {
        // Starts hidden; isDisplaying reports false until showErrorView runs.
        this.setVisibility(View.INVISIBLE);

        lbl = new RltTextView(getContext(), this.getBounds());
        lbl.setGravity(Gravity.CENTER);
        LinearViewUtils.setMatchParent(lbl);
        lbl.setFontSize(15);
        lbl.setNormalFont();
        lbl.setTextColor(ACController.errorTextColor);
        this.addView(lbl);

        this.setBackgroundColor(ACController.errorBackgroundColor);
    }

    //MARK: UIAPI


    private Timer timer;

    /**
     * Cancelling the old timer first keeps an earlier message's countdown from closing a newer
     * message early.
     */
    public void refreshTimer() {
        if (timer != null) {
            timer.cancel();
        }

        final Timer timer = new Timer();
        this.timer = timer;
        final ErrorDisplayView view = this;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancels this one-shot timer so its background thread ends after the single run.
                timer.cancel();
                // The task runs on the Timer's own thread, so the close is handed to the main
                // queue instead of changing visibility here.
                Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                    @Override
                    public void execute() {
                        view.closeErrorView();
                    }
                });
            }
        }, 2000);

    }

    public void showErrorView(String errorMsg) {
        lbl.setText(errorMsg);
        this.setVisibility(View.VISIBLE);

        //Bring to front
        ViewGroup parent = (ViewGroup) this.getParent();
        if (parent != null) {
            // Removing and re-adding makes this the last child, so it draws over its siblings.
            parent.removeView(this);
            parent.addView(this);
        }

        refreshTimer();
    }

    public boolean isDisplaying() {
        return this.getVisibility() == View.VISIBLE;
    }

    /**
     * Changes the message only; it neither shows the banner nor restarts the timer.
     */
    public void setText(String text) {
        lbl.setText(text);
    }

    public void closeErrorView() {
        this.setVisibility(View.INVISIBLE);
    }

    public void setTextColor(int color) {
        lbl.setTextColor(color);
    }

}
