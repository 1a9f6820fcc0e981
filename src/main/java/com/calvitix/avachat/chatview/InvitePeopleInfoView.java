/*
 * Builds an information screen about an invitation for the controller's current gift. It shows a
 * title with the gift name, three icon-and-text rows, and the gift's intro image over a
 * background, with a join button below. Pressing join sets "alreadyJoin" to 1 on the gift status
 * record with id 1. Once that update completes, it opens the invite view through
 * InvitePeopleView.showInviteView.
 */
package com.calvitix.avachat.chatview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.calvitix.avachat.R;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.subclasses.ACView;
import com.calvitix.avachat.components.subclasses.RltButton;
import com.calvitix.avachat.components.subclasses.RltImageView;
import com.calvitix.avachat.components.subclasses.RltTextView;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.database.GDDatabase;
import com.calvitix.avachat.database.databaseobjects.ACGiftStatus;

import java.util.ArrayList;
import java.util.List;

public class InvitePeopleInfoView extends ACView {

    private RltTextView titleLbl;

    public InvitePeopleInfoView(Context context, int[] frame, ACController controller) {
        super(context, frame, controller);

        this.initView();
    }

    private void initView() {
        this.showBackBtn = true;

        this.titleLbl = new RltTextView(this.getContext(), new int[]{RltViewUtils.sizeForXSize(54f), RltViewUtils.sizeForYSize(6.5f), this.getRltWidth() - RltViewUtils.sizeForXSize(13.5f), RltViewUtils.sizeForYSize(28.5f)});
        this.titleLbl.setTextColor(Color.WHITE);
        // Reads giftData from the controller at construction time, so gift data must already be
        // loaded before this view is created.
        this.titleLbl.setText(String.format(Utils.localize("txt:invite_title_args"), this.getController().giftData.giftName.toUpperCase()));
        this.titleLbl.setLightFont();
        this.titleLbl.setFontSize(24);
        this.addView(this.titleLbl);

        // The texts and images lists are read in parallel by the fixed three-pass loop below, so
        // each needs at least three entries.
        List<String> texts = new ArrayList<>();
        texts.add(String.format(Utils.localize("txt:invite_text_1_args"), this.getController().getClient().game.name));
        texts.add(String.format(Utils.localize("txt:invite_text_2_args"), this.getController().giftData.giftName));
        texts.add(Utils.localize("txt:invite_text_3"));

        int[] images = {R.drawable.moiban_1, R.drawable.moiban_2, R.drawable.moiban_3};

        // y is the top of the current row and moves down after each pass of the loop.
        int y = RltViewUtils.sizeForYSize(64f);

        for (int i = 0; i < 3; i++) {
            RltImageView infoIcon = new RltImageView(this.getContext(), new int[]{RltViewUtils.sizeForXSize(73f), y, RltViewUtils.sizeForXSize(40f), RltViewUtils.sizeForXSize(40f)});
            infoIcon.setImageResource(images[i]);
            infoIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            this.addView(infoIcon);

            RltTextView lbl = new RltTextView(this.getContext(), new int[]{RltViewUtils.sizeForXSize(130f), y, RltViewUtils.sizeForXSize(166f), infoIcon.getRltHeight()});
            // Allows each caption to wrap onto two lines within the icon's height.
            lbl.setLines(2);
            lbl.setTextColor(Color.WHITE);
            lbl.setFontSize(13);
            lbl.setLightFont();
            lbl.setText(texts.get(i));
            this.addView(lbl);

            // Steps y by the icon height, scaled on the X axis, plus a 25-unit gap scaled on the Y
            // axis. Before scaling, the rows would start at 64, then 64 + 40 + 25 = 129, then 194.
            y += RltViewUtils.sizeForXSize(40f) + RltViewUtils.sizeForYSize(25);
        }

        // Added before the gift image and join button so that both are drawn on top of this
        // background.
        RltImageView bgView = new RltImageView(this.getContext(), new int[]{RltViewUtils.sizeForXSize(320f), RltViewUtils.sizeForYSize(50f), RltViewUtils.sizeForXSize(234), RltViewUtils.sizeForYSize(212)});
        bgView.setImageResource(R.drawable.knb_bg);
        bgView.setScaleType(ImageView.ScaleType.FIT_XY);
        this.addView(bgView);

        RltImageView giftImgView = new RltImageView(this.getContext(), new int[]{RltViewUtils.sizeForXSize(370f), RltViewUtils.sizeForYSize(50f), RltViewUtils.sizeForXSize(142f), RltViewUtils.sizeForYSize(142f)});
        giftImgView.setImageBitmap(this.getController().giftData.introImage);
        giftImgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        this.addView(giftImgView);

        RltButton joinBtn = new RltButton(this.getContext(), new int[]{RltViewUtils.sizeForXSize(337f), RltViewUtils.sizeForYSize(192f), RltViewUtils.sizeForXSize(202f), RltViewUtils.sizeForYSize(40f)});
        joinBtn.setText(Utils.localize("btn:invite_join"));
        joinBtn.setLightFont();
        joinBtn.setFontSize(16);
        joinBtn.setTextColor(Color.WHITE);
        joinBtn.setBackgroundResource(R.drawable.round_corner_solid_green_no_border);
        joinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InvitePeopleInfoView.this.joinPressed();
            }
        });
        this.addView(joinBtn);
    }

    private void joinPressed() {
        // Always looks up the gift status record with id 1.
        ACGiftStatus giftStatus = (ACGiftStatus) this.getController().getDatabase().objectOfClass(ACGiftStatus.class, 1L);
        // The invite view is opened only from the completion callback, so it appears after the
        // update finishes.
        this.getController().getDatabase().updateObject(giftStatus, "alreadyJoin", 1L, new GDDatabase.Completion() {
            @Override
            public void completion() {
                InvitePeopleView.showInviteView(InvitePeopleInfoView.this.getController());
            }
        });
    }
}
