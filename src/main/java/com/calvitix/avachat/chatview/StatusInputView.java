/*
 * Shows a dimmed overlay where the player edits their status, prefilled with the client's current
 * status content and decoration data. A message input view, pinned to the bottom of an inner
 * content view, does the editing and calls back here on resize, on send and on photo pick. Sending
 * text or a photo sets the status through the client, removes the overlay from its parent and
 * switches the main view to the friend view. The back button removes the overlay without sending
 * anything.
 */
package com.calvitix.avachat.chatview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calvitix.avachat.R;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.messageview.MessageInputView;
import com.calvitix.avachat.components.subclasses.GDError;
import com.calvitix.avachat.components.subclasses.RltButton;
import com.calvitix.avachat.components.subclasses.RltView;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.network.ACClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StatusInputView extends RltView implements MessageInputView.MessageInputViewDelegate
{
    private MessageInputView messageInputView;
    private RltButton backBtnForInputView;
    private RltButton actionBtn;
    private RltView contentView;
    /**
     * Used for the client, the main view's height, and progress and error display.
     */
    private ACController controller;

    public StatusInputView(Context context, int[] bounds, ACController controller)
    {
        super(context, bounds);
        this.controller = controller;
        initView();
    }

    public void initView()
    {
        // Black at half alpha dims whatever lies behind the overlay.
        this.setBackgroundColor(Utils.adjustAlpha(Color.BLACK, 0.5f));

        // Starts with the overlay's full bounds; inputWillChangeSize later reshapes it as the
        // input grows.
        contentView = new RltView(getContext(), getBounds());
        this.addView(contentView);
        this.backBtnForInputView = new RltButton(this.getContext(), new int[]{RltViewUtils.sizeForXSize(13.5), RltViewUtils.sizeForYSize(10), RltViewUtils.sizeForYSize(29), RltViewUtils.sizeForYSize(29)});
        backBtnForInputView.setBackgroundResource(R.drawable.back_button);
        backBtnForInputView.setText(Utils.localize("btn:back"));
        backBtnForInputView.setFontSize(7);
        StatusInputView view = this;

        backBtnForInputView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closes the input view first, then detaches the whole overlay.
                view.close();
                view.closeView();
            }
        });
        contentView.addView(backBtnForInputView);

        messageInputView = new MessageInputView(getContext(), getBounds(), Utils.localize("ph:type_status"), controller);
        // Pins the input to the bottom of the content view.
        messageInputView.getRltLayoutParams().addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        messageInputView.delegate = this;
        messageInputView.setText(controller.getClient().gameAccount.status_content, controller.getClient().gameAccount.status_decorate_data);
        contentView.addView(messageInputView);
    }

    public void close()
    {
        messageInputView.close();
    }

    public void viewDidAppear()
    {
        activate();
    }

    public void viewWillDisappear()
    {
        deactivate();
    }

    public void activate()
    {
        this.messageInputView.activate();
    }

    public void deactivate()
    {
        this.messageInputView.deactivate();
    }

    public void closeView()
    {
        // Requires the overlay to be attached: when detached, getParent returns null and the
        // removeView call throws.
        ViewGroup vg = (ViewGroup) getParent();
        vg.removeView(this);
    }


    public void inputWillChangeSize(MessageInputView messageInputView, int width, int height)
    {
        // The content view keeps its bottom on the main view's bottom and gives up the reported
        // height at the top. For example, a main view of 800 and a height of 300 give a content
        // height of 500 at y = 300.
        contentView.setRltHeight(controller.mainView.getRltHeight() - height);
        contentView.setRltY(controller.mainView.getRltHeight() - contentView.getRltHeight());
    }

    public void sendPressed(MessageInputView messageInputView, String content, List decorateDataArray)
    {
        String decorateDataString = "";
        // Only a non-empty decoration list is serialised, as a JSON array of string maps; an empty
        // list sends an empty string. The list must be non-null because size() is called on it.
        if (decorateDataArray.size() > 0)
        {
            decorateDataString = new Gson().toJson(decorateDataArray, new TypeToken<ArrayList<Map<String, String>>>() {}.getType());
        }
        content = (content == null) ? "" : content;
        // Null is passed as the last argument, and the overlay closes right after the call.
        controller.getClient().opForSetStatus(content, decorateDataString, null);
        closeView();
        controller.mainView.switchToFriendView();
    }

    public void sendPhotoPressed(MessageInputView messageInputView, String imagePath)
    {
        // A one-element array lets the anonymous callbacks change the id; 0 means no progress
        // indicator has been started yet.
        final int[] progressId = new int[1];
        final StatusInputView view = this;
        this.controller.getClient().opForUploadFile(imagePath, new ACClient.ProgressBlock()
        {
            @Override
            public void progress(double progress)
            {
                // The first progress report only starts the indicator and stores its id; each
                // later report updates it with the progress cast to float.
                if (progressId[0] == 0)
                {
                    progressId[0] = Utils.startShowProgress("", view.controller);
                }
                else
                {
                    Utils.updateProgress("", (float) progress, progressId[0], view.controller);
                }

            }
        }, new ACClient.FileRelativeErrorBlock()
        {
            @Override
            public void block(String fileUrl, String fileRelativeUrl, GDError error)
            {
                // The indicator is hidden only if one was started, which covers an upload that
                // finishes with no progress reports.
                if (progressId[0] != 0)
                {
                    Utils.hideProgress(progressId[0], view.controller);
                }
                if (error != null)
                {
                    Utils.showError(error, view.controller);
                }
                else
                {
                    // On success the status text becomes the uploaded file's URL, with no
                    // decoration data.
                    view.controller.getClient().opForSetStatus(fileUrl, "", null);
                }
            }
        });
        // The overlay closes and the friend view shows as soon as the upload begins; the callbacks
        // run later and reach the controller through the captured view.
        closeView();
        controller.mainView.switchToFriendView();
    }
}
