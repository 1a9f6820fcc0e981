/*
 * Builds the screen for inviting friends and claiming the gifts those invites earn. Step one sends
 * Facebook game requests and step two claims the unclaimed gifts. showInviteView reads the stored
 * ACGiftStatus record with id 1 and opens either this view or InvitePeopleInfoView. initView lays
 * out the labels and buttons and registers callbacks for the request dialog and the login manager.
 * viewDidAppear and each server reply pass their data through updateGiftData, which refreshes the
 * cached counts and labels. The send path runs from sentPressed through an optional login to
 * showGameRequestDialog and then recordSuccessSendRequest; the claim path runs from receivePressed
 * through opForClaimGift.
 */
package com.calvitix.avachat.chatview;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.calvitix.avachat.R;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.progresshud.GDProgressHUD;
import com.calvitix.avachat.components.subclasses.ACView;
import com.calvitix.avachat.components.subclasses.CustomTypefaceSpan;
import com.calvitix.avachat.components.subclasses.GDColor;
import com.calvitix.avachat.components.subclasses.GDError;
import com.calvitix.avachat.components.subclasses.RltButton;
import com.calvitix.avachat.components.subclasses.RltImageView;
import com.calvitix.avachat.components.subclasses.RltTextView;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.database.GDDatabase;
import com.calvitix.avachat.database.database.GDDatabaseObject;
import com.calvitix.avachat.database.databaseobjects.ACGiftStatus;
import com.calvitix.avachat.database.objects.GDRange;
import com.calvitix.avachat.network.ACClient;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InvitePeopleView extends ACView {
    private RltTextView titleLbl;
    private RltTextView stackLbl;
    private RltTextView inviteLeftLbl;
    private RltTextView step2Lbl;
    /**
     * Today's sent-invite count as reported by the server; it stays null until a response carries
     * it, and while null sentPressed skips the daily-limit check.
     */
    private Long todayGiftCount;
    /**
     * Unclaimed gift count from the server; while null, receivePressed still sends the claim
     * request instead of showing the no-gift error.
     */
    private Long unclaimGiftCount;
    private ProgressDialog dialog;
    /**
     * Set by showInviteView right after construction; showGameRequestDialog and the request-dialog
     * success callback both dereference it, so it must be assigned before the send button is used.
     */
    public ACGiftStatus giftStatus;

    public InvitePeopleView(Context context, int[] frame, ACController controller) {
        super(context, frame, controller);
        initView();
    }

    /**
     * Decides which screen to open: with no stored record, a default one is created and the info
     * view opens in its completion; with alreadyJoin equal to 1 this view opens; any other value
     * opens the info view.
     */
    public static void showInviteView(final ACController controller) {
        ACGiftStatus giftStatus = (ACGiftStatus) controller.getDatabase().objectOfClass(ACGiftStatus.class, 1L);
        if (giftStatus == null) {
            // Default values for a first-time record: not joined, zero stack time and no friend
            // ids yet.
            AbstractMap<String, Object> dict = new HashMap<String, Object>();
            dict.put("id", 1L);
            dict.put("alreadyJoin", 0L);
            dict.put("giftStackTime", 0L);
            dict.put("alreadyInviteFriendIds", "");
            controller.getDatabase().objectOfClass(ACGiftStatus.class, dict, new GDDatabase.CompletionWithObject() {
                @Override
                public void completion(GDDatabaseObject object) {
                    InvitePeopleInfoView info = new InvitePeopleInfoView(controller.getCurrentContext(), controller.mainView.getContentBounds(), controller);
                    controller.mainView.addACView(info);
                }
            });
        } else {
            // Only this branch sets giftStatus on the new view, because only this view uses it.
            if (giftStatus.alreadyJoin == 1) {
                InvitePeopleView info = new InvitePeopleView(controller.getCurrentContext(), controller.mainView.getContentBounds(), controller);
                info.giftStatus = giftStatus;
                controller.mainView.addACView(info);
            } else {
                InvitePeopleInfoView info = new InvitePeopleInfoView(controller.getCurrentContext(), controller.mainView.getContentBounds(), controller);
                controller.mainView.addACView(info);
            }
        }
    }

    /**
     * Builds every subview and hooks up both Facebook callbacks; the counts shown here are
     * placeholders until viewDidAppear brings in server data.
     */
    public void initView() {
        this.showBackBtn = true;

        // Captured so the anonymous listeners and callbacks can reach this view's private methods.
        final InvitePeopleView view = this;
        this.titleLbl = new RltTextView(getContext(), new int[]{RltViewUtils.sizeForXSize(54), RltViewUtils.sizeForYSize(6.5), this.getRltWidth() - RltViewUtils.sizeForXSize(13.5), RltViewUtils.sizeForYSize(28.5)});
        this.titleLbl.setTextColor(Color.WHITE);
        this.titleLbl.setText(String.format(Utils.localize("txt:invite_title_args"), this.getController().giftData.giftName.toUpperCase()));
        this.titleLbl.setLightFont();
        this.titleLbl.setFontSize(24);
        this.addView(this.titleLbl);

        RltTextView step1Lbl = new RltTextView(getContext(), new int[]{RltViewUtils.sizeForXSize(72), RltViewUtils.sizeForYSize(50), RltViewUtils.sizeForXSize(166), RltViewUtils.sizeForYSize(17)});
        step1Lbl.setGravity(Gravity.CENTER);
        step1Lbl.setBoldFont();
        step1Lbl.setFontSize(13);
        step1Lbl.setTextColor(GDColor.parseColor("00B0FF"));
        String rawStr = Utils.localize("txt:invite_step_1");
        SpannableString span = new SpannableString(rawStr);
        CustomTypefaceSpan bold1 = new CustomTypefaceSpan(ACController.getBoldTypeface());
        // Finds the localized bold phrase inside the step-one text; the span covers location
        // through location + length, so only that phrase gets the bold typeface.
        GDRange range1 = Utils.rangeOfString(rawStr, Utils.localize("txt:invite_step_1_bold"));
        span.setSpan(bold1, range1.location, range1.location + range1.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        step1Lbl.setText(span);
        this.addView(step1Lbl);

        RltImageView step1ImgView = new RltImageView(getContext(), new int[]{RltViewUtils.sizeForXSize(80), RltViewUtils.sizeForYSize(90), RltViewUtils.sizeForXSize(156), RltViewUtils.sizeForXSize(75)});
        step1ImgView.setImageBitmap(this.getController().giftData.stepImage1);
        step1ImgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        this.addView(step1ImgView);

        this.inviteLeftLbl = new RltTextView(getContext(), new int[]{RltViewUtils.sizeForXSize(43), RltViewUtils.sizeForYSize(175), RltViewUtils.sizeForXSize(230), RltViewUtils.sizeForYSize(20)});
        this.inviteLeftLbl.setGravity(Gravity.CENTER);
        this.inviteLeftLbl.setLightFont();
        this.inviteLeftLbl.setFontSize(13);
        this.inviteLeftLbl.setTextColor(Color.WHITE);
        // Starts at 0 remaining invites; updateGiftData writes the real figure once
        // today_gift_count arrives.
        this.inviteLeftLbl.setText(String.format(Utils.localize("txt:invite_count_args"), 0));

        this.addView(this.inviteLeftLbl);

        RltButton sentInviteBtn = new RltButton(getContext(), new int[]{RltViewUtils.sizeForXSize(63), RltViewUtils.sizeForYSize(210), RltViewUtils.sizeForXSize(190), RltViewUtils.sizeForYSize(40)});
        sentInviteBtn.setText(Utils.localize("btn:invite_sent"));
        sentInviteBtn.setLightFont();
        sentInviteBtn.setFontSize(16);
        sentInviteBtn.setTextColor(Color.WHITE);
        sentInviteBtn.setBackgroundResource(R.drawable.round_corner_solid_blue_no_border);
        sentInviteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                view.sentPressed();
            }
        });
        this.addView(sentInviteBtn);

        step2Lbl = new RltTextView(getContext(), new int[]{RltViewUtils.sizeForXSize(342), RltViewUtils.sizeForYSize(50), RltViewUtils.sizeForXSize(166), RltViewUtils.sizeForYSize(34)});
        step2Lbl.setGravity(Gravity.CENTER);
        step2Lbl.setBoldFont();
        step2Lbl.setLines(2);
        step2Lbl.setFontSize(13);
        step2Lbl.setTextColor(GDColor.parseColor("F8E71C"));
        this.addView(step2Lbl);
        // Must come after step2Lbl is assigned, because updateStep2Lbl writes straight into that
        // field.
        this.updateStep2Lbl();

        RltImageView step2ImgView = new RltImageView(getContext(), new int[]{RltViewUtils.sizeForXSize(369), RltViewUtils.sizeForYSize(90), RltViewUtils.sizeForXSize(156), RltViewUtils.sizeForXSize(75)});
        step2ImgView.setImageBitmap(this.getController().giftData.stepImage2);
        step2ImgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        this.addView(step2ImgView);

        this.stackLbl = new RltTextView(getContext(), new int[]{RltViewUtils.sizeForXSize(337), RltViewUtils.sizeForYSize(175), RltViewUtils.sizeForXSize(220), RltViewUtils.sizeForYSize(20)});
        this.stackLbl.setGravity(Gravity.CENTER);
        this.stackLbl.setLightFont();
        this.stackLbl.setFontSize(13);
        this.stackLbl.setTextColor(Color.WHITE);
        this.addView(this.stackLbl);
        // Shows zero unclaimed gifts until the server count arrives.
        this.updateStackLbl(0L);

        RltButton receiveGiftBtn = new RltButton(getContext(), new int[]{RltViewUtils.sizeForXSize(337), RltViewUtils.sizeForYSize(210), RltViewUtils.sizeForXSize(190), RltViewUtils.sizeForYSize(40)});
        receiveGiftBtn.setText(Utils.localize("btn:invite_gift_accepted"));
        receiveGiftBtn.setLightFont();
        receiveGiftBtn.setFontSize(16);
        receiveGiftBtn.setTextColor(Color.WHITE);
        receiveGiftBtn.setBackgroundResource(R.drawable.round_corner_solid_yello_no_border);
        receiveGiftBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                view.receivePressed();
            }
        });
        this.addView(receiveGiftBtn);

        // FB
        requestDialog = new GameRequestDialog(this.getController().getCurrentActivity());
        requestDialog.registerCallback(this.getController().getAvachat().getCallbackManager(),
                new FacebookCallback<GameRequestDialog.Result>() {
                    public void onSuccess(GameRequestDialog.Result result) {
                        // A successful request first calls saveAfterCursor on giftStatus, then
                        // reports the request id to the server so the counts can be refreshed.
                        giftStatus.saveAfterCursor(null);
                        recordSuccessSendRequest(result.getRequestId());
                    }

                    public void onCancel() {
                        Log.d("avachat","cancel send request");
                    }

                    public void onError(FacebookException error) {

                        Utils.showError(new GDError(error), view.getController());
                        Log.d("avachat", String.format("send request error %s", error.toString()));
                    }

                });
        // LoginManager is a shared instance; this callback handles the login that sentPressed
        // starts when the user_friends permission is missing.
        LoginManager.getInstance().registerCallback(this.getController().getAvachat().getCallbackManager(),
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d("avachat","success login");
                        // Only a permission granted in this login lets the flow continue to the
                        // request dialog; if the user declines it, an error is shown and no dialog
                        // opens.
                        if (loginResult.getRecentlyGrantedPermissions().contains("user_friends")) {
                            view.showGameRequestDialog();
                        } else {
                            Utils.showError(new GDError("err:user_friends_permission_not_granted"), view.getController());
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Both cancel and error reload the main avachat view rather than staying
                        // on the invite screen.
                        view.getController().getAvachat().loadAvachatView();
                        Log.d("avachat","cancel login");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        view.getController().getAvachat().loadAvachatView();
                        Utils.showError(new GDError(e), view.getController());
                        Log.d("avachat", String.format("error logn %s", e.toString()));
                    }
                });

    }

    /**
     * Shows a progress view while gift data loads; the progress view is hidden before either
     * outcome is handled, and on error this view is popped off the navigation stack.
     */
    @Override
    public void viewDidAppear() {
        this.getController().showChatProgressView(Utils.localize("txt:loading..."));
        final InvitePeopleView view = this;
        this.getController().getClient().opForGetGiftData(new ACClient.AbsMapErrorBlock() {
            @Override
            public void block(AbstractMap data, GDError error) {
                view.getController().hideChatProgressView();
                if (error != null) {
                    Utils.showError(error, view.getController());
                    view.navigationView.popACView();
                } else {
                    view.updateGiftData(data);
                }
            }
        });
    }

    /**
     * Formats the step-two text with the per-invite quantity and short gift name, then bolds the
     * localized bold phrase and the quantity digits separately.
     */
    private void updateStep2Lbl() {
        String rawStr = String.format(
                Utils.localize("txt:invite_step_2_args"),
                this.getController().giftData.giftQuantityEachTime,
                this.getController().giftData.shortGiftName );
        SpannableString span = new SpannableString(rawStr);
        GDRange range1 = Utils.rangeOfString(rawStr, Utils.localize("txt:invite_step_2_bold"));

        CustomTypefaceSpan bold1 = new CustomTypefaceSpan(ACController.getBoldTypeface());
        span.setSpan(bold1, range1.location, range1.location + range1.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The quantity is formatted again with %d so its text matches what the template produced;
        // for a quantity of 3 the search string is "3", and the second span covers the range
        // rangeOfString returns for it.
        GDRange range2 = Utils.rangeOfString(rawStr, String.format("%d", this.getController().giftData.giftQuantityEachTime));
        CustomTypefaceSpan bold2 = new CustomTypefaceSpan(ACController.getBoldTypeface());
        span.setSpan(bold2, range2.location, range2.location + range2.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        step2Lbl.setText(span);
    }

    /**
     * Builds the unclaimed-gift text from the count and gift name, and bolds only the count's
     * digits; for example, with 12 the span covers the range found for "12".
     */
    private void updateStackLbl(Long unclaimGift) {
        String rawStr = String.format(Utils.localize("txt:invite_gift_amount_args"),
                    unclaimGift,
                    this.getController().giftData.giftName );
        SpannableString span = new SpannableString(rawStr);

        GDRange range2 = Utils.rangeOfString(rawStr, String.format("%d", unclaimGift));
        CustomTypefaceSpan bold2 = new CustomTypefaceSpan(ACController.getBoldTypeface());
        span.setSpan(bold2, range2.location, range2.location + range2.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stackLbl.setText(span);
    }

    /**
     * Reports a sent request id to the server; the reply carries refreshed counts, which go
     * through updateGiftData before the success message appears.
     */
    private void recordSuccessSendRequest(String requestId) {
        final InvitePeopleView view = this;
        this.getController().getClient().opForRecordSentInviteSuccess(requestId, new ACClient.AbsMapErrorBlock() {
            @Override
            public void block(AbstractMap data, GDError error) {
                if (error != null) {
                    Utils.showError(error, view.getController());
                } else {
                    view.updateGiftData(data);
                    GDProgressHUD.getInstance(view.getController().getCurrentActivity()).showWithSuccess(Utils.localize("txt:success_send_request"));
                }
            }
        });
    }

    /**
     * Used by every server reply; gift_data, today_gift_count and unclaim_gift_count are each
     * optional, and a missing key leaves that field and its label unchanged.
     */
    private void updateGiftData(AbstractMap<String, Object> data) {
        AbstractMap<String, Object> giftData = (AbstractMap<String, Object>) data.get("gift_data");
        if (giftData != null) {
            this.getController().giftData.updateGiftData(giftData);
        }
        // Runs even without gift_data, so the label is rebuilt from whatever giftData the
        // controller currently holds.
        this.updateStep2Lbl();

        Long todayGiftCount = Utils.castLong(data.get("today_gift_count"));
        // The count is applied only when the key is present and castLong returns a value.
        if (data.get("today_gift_count") != null && todayGiftCount != null) {
            this.todayGiftCount = todayGiftCount;
            // Remaining invites equal the daily maximum minus today's count; with a maximum of 10
            // and 3 sent today, the label shows 7.
            inviteLeftLbl.setText(String.format(Utils.localize("txt:invite_count_args"), this.getController().giftData.maxInvitationPerDay - todayGiftCount.intValue()));
        }
        Long unclaimGiftCount = Utils.castLong(data.get("unclaim_gift_count"));
        if (data.get("unclaim_gift_count") != null && unclaimGiftCount != null ) {
            this.unclaimGiftCount = unclaimGiftCount;
            this.updateStackLbl(unclaimGiftCount);
        }
    }

    /**
     * Blocks sending once today's count reaches the daily maximum; with a maximum of 10 and a
     * count of 10, the limit error is shown and nothing is sent.
     */
    private void sentPressed() {
        if (todayGiftCount != null && todayGiftCount.intValue() >= this.getController().giftData.maxInvitationPerDay ) {
            Utils.showError(new GDError("err:max_limit_per_day"), this.getController());
        } else {
            // With a current token that already holds user_friends, the dialog opens right away;
            // otherwise a login asks for that permission.
            if (AccessToken.getCurrentAccessToken() != null &&
                    AccessToken.getCurrentAccessToken().getPermissions().contains("user_friends")) {
                this.showGameRequestDialog();
            } else {
                List<String> permissions = new ArrayList<String>();
                permissions.add("user_friends");
                // The outcome of this login reaches the LoginManager callback registered in
                // initView, which opens the dialog on success.
                LoginManager.getInstance().logInWithReadPermissions(this.getController().rootActivity, permissions);
            }
        }
    }

    /**
     * Refuses to claim only when the known count is exactly zero; a null count still goes to the
     * server.
     */
    private void receivePressed() {
        if (this.unclaimGiftCount != null && this.unclaimGiftCount.intValue() == 0) {
            Utils.showError(new GDError(Utils.localize("err:no_gift_to_claim")), this.getController());
            return;
        }
        final InvitePeopleView view = this;
        this.getController().getClient().opForClaimGift(new ACClient.AbsMapErrorBlock() {
            @Override
            public void block(AbstractMap data, GDError error) {
                if (error != null) {
                    Utils.showError(error, view.getController());
                } else {
                    GDProgressHUD.getInstance(view.getController().getCurrentActivity()).showWithSuccess(Utils.localize("txt:success_claim_gift"));
                    // Captured before updateGiftData overwrites unclaimGiftCount, so the delegate
                    // receives the count from before the claim.
                    Long oldGiftAmount = view.unclaimGiftCount;
                    view.updateGiftData(data);
                    if (view.getController().getAvachat().delegate != null) {
                        view.getController().getAvachat().delegate.setDidSuccessfullyReceiveInviteGift(oldGiftAmount);
                    }
                }
            }
        });
    }

    /**
     * Assigned in initView; showGameRequestDialog uses it, so initView must run before any send.
     */
    GameRequestDialog requestDialog;

    /**
     * Gets the friend ids to invite from giftStatus, joins them with commas as the recipients and
     * shows the request dialog; its result arrives at the callback registered in initView.
     */
    private void showGameRequestDialog() {
        final InvitePeopleView view = this;
        giftStatus.getFriendsToInvite(new ACGiftStatus.FriendsErrorBlock() {
            @Override
            public void block(List<String> friends, GDError error) {
                if (error != null) {
                    Utils.showError(error, view.getController());
                } else {
                    // An empty friend list joins to an empty string, which is then passed to setTo
                    // as is.
                    String to = TextUtils.join(",", friends);
                    // The message and title are fixed literals here, not localized strings like
                    // the rest of the screen.
                    GameRequestContent content = new GameRequestContent.Builder()
                            .setMessage("Mời bạn chơi")
                            .setTitle("Chơi võ lâm?")
                            .setTo(to)
                            .build();
                    requestDialog.show(content);
                }
            }
        });
    }
}
