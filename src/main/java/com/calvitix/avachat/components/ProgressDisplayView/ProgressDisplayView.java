/*
 * Draws a progress bar that starts hidden: a white track with a coloured indicator whose width
 * follows completion, and a centred grey message over it. showProgress sizes the bar as a thin
 * strip or a taller labelled band, makes it visible and raises it above its siblings;
 * updateProgress then sets the text and indicator width, and hideProgress hides it again.
 */
package com.calvitix.avachat.components.ProgressDisplayView;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.subclasses.RltTextView;
import com.calvitix.avachat.components.subclasses.RltView;
import com.calvitix.avachat.components.utils.LinearViewUtils;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;

public class ProgressDisplayView extends RltView{
    private RltView progressView;
    private RltView progressIndicatorView;
    private RltTextView uploadLbl;

    public ProgressDisplayView(Context context, int[] bounds) {
        super(context, bounds);
        initView();
    }

    //MARK: View Lifecycle

    public void initView() {
        this.setVisibility(View.INVISIBLE);

        RelativeLayout contentLayout = new RelativeLayout(getContext());
        LinearViewUtils.setMatchParent(contentLayout);
        this.addView(contentLayout);

        progressView = new RltView(getContext(), this.getBounds());
        progressView.setBackgroundColor(Color.WHITE);
        contentLayout.addView(progressView);

        progressIndicatorView = new RltView(getContext(), progressView.getBounds());
        // The indicator starts empty and only grows through updateProgress.
        progressIndicatorView.setRltWidth(0);
        progressIndicatorView.setBackgroundColor(ACController.progressIndicatorColor);
        progressView.addView(progressIndicatorView);

        uploadLbl = new RltTextView(getContext(), this.getBounds());
        uploadLbl.setGravity(Gravity.CENTER);
        uploadLbl.setText(Utils.localize("txt:uploading..."));
        uploadLbl.setTextColor(Color.GRAY);
        uploadLbl.setFontSize(15);
        uploadLbl.setNormalFont();
        LinearViewUtils.setMatchParent(uploadLbl);
        contentLayout.addView(uploadLbl);
    }

    //MARK: UIAPI

    private static int progressCounter = 0;
    /**
     * The counter is static, so ids are shared by all instances; the first call returns 1 and each
     * later call one more.
     */
    public static int getNewProgressId() {
        progressCounter += 1;
        return progressCounter;
    }

    public void showProgress(String message) {

        //-Adjust view size
        if (message == null || message.length() == 0) {
            // With a null or empty message the bar collapses to a 2-unit strip with a transparent
            // track, so only the indicator shows.
            this.setRltHeight(RltViewUtils.sizeForYSize(2.0));
            uploadLbl.setText(null);
            progressView.setBackgroundColor(Color.TRANSPARENT); //clearColor
        } else {
            this.setRltHeight(RltViewUtils.sizeForYSize(20.0));
            uploadLbl.setText(message);
            progressView.setBackgroundColor(Color.WHITE);
        }

        //-Show progress bar
        this.setVisibility(View.VISIBLE);

        //Bring to front
        ViewGroup parent = (ViewGroup) this.getParent();
        if (parent != null) {
            parent.removeView(this);
            parent.addView(this);
        }
    }

    public void updateProgress(String message, float percentCompleted) {
        uploadLbl.setText(message);
        // percentCompleted is a fraction, not a percent: a 300-wide bar at 0.25 gets a 75-wide
        // indicator, 0.333 gives 99.9 truncated to 99, and 1.0 fills the bar.
        progressIndicatorView.setRltWidth((int) (this.getRltWidth() * percentCompleted));
        // Requests a new layout so the changed indicator width takes effect.
        this.requestLayout();
    }

    public void hideProgress() {
        // Leaves the indicator width as it is, so the next showProgress starts from the last
        // reported value until updateProgress runs again.
        this.setVisibility(View.INVISIBLE);
    }

    public boolean isDisplaying() {
        return this.getVisibility() == View.VISIBLE;
    }

}
