/*
 * Shows a two-part panel: on the right either a game banner image or a greeting with sign-up and
 * login buttons, and on the left the current game account's avatar, display name, title and friend
 * and added-by counts. Those account fields are filled only by a change listener that initView
 * registers with the game account store. refreshData triggers that listener by asking the store to
 * load the current account, and close must be called to unregister it. Renaming goes through a
 * TextFieldInputView that checks the name 500 ms after typing stops and saves it over the socket
 * connection. A new avatar comes from an ImagePickerView, is uploaded, and then refreshData is
 * called again.
 */
package com.calvitix.avachat.chatview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calvitix.avachat.R;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.InputView.TextFieldInputView;
import com.calvitix.avachat.components.imagepickerview.ImagePickerView;
import com.calvitix.avachat.components.subclasses.FakeRltView;
import com.calvitix.avachat.components.subclasses.GDColor;
import com.calvitix.avachat.components.subclasses.GDError;
import com.calvitix.avachat.components.subclasses.GDHandler;
import com.calvitix.avachat.components.subclasses.RltButton;
import com.calvitix.avachat.components.subclasses.RltImageView;
import com.calvitix.avachat.components.subclasses.RltRoundedImageView;
import com.calvitix.avachat.components.subclasses.RltTextView;
import com.calvitix.avachat.components.subclasses.RltView;
import com.calvitix.avachat.components.thread.Dispatch;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;
import com.calvitix.avachat.flux.Store.GameAccountStore;
import com.calvitix.avachat.network.ACClient;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

import static com.calvitix.avachat.components.utils.RltViewUtils.pxFromDp;
import static com.calvitix.avachat.components.utils.RltViewUtils.sizeForXSize;
import static com.calvitix.avachat.components.utils.RltViewUtils.sizeForYSize;

/**
 * Implements both picker delegate interfaces so that the text field and image picker it opens
 * report their results back to this view.
 */
public class NotLoggedInView extends FakeRltView implements TextFieldInputView.TextFieldInputViewDelegate, ImagePickerView.ImagePickerViewDelegate {

    private RltView guideView;
    private RltImageView guideBGView;
    private RltImageView gameBannerView;
    private RltTextView lbl;
    private RltButton signupBtn;
    private RltButton loginBtn;

    private RltView avatarInfoView;
    private RltTextView ascTitleLbl;
    private RltTextView avatarNameLbl;
    private RltTextView avatarNameTitleLbl;
    private RltRoundedImageView avatarView;
    private RltTextView friendLbl;
    private RltTextView friendCountLbl;
    private RltTextView addedByLbl;
    private RltTextView addedByCountLbl;
    private RltView separatorView;
    private RltButton editAvatarNameBtn;
    private RltButton settingsBtn;
    private RltImageView mailIconView;

    /**
     * Set by the constructor before initView runs, because initView reads
     * willHideLoginRegisterView, the client and the game account store through it.
     */
    private ACController controller;
    /**
     * Token returned by registerOnChangeEvent; close passes it back to the store to remove the
     * listener.
     */
    private String gameAccountStoreToken;
    /**
     * Debounce handler for username checks; its userInfo carries the TextFieldInputView that
     * verifyUsername reads.
     */
    private GDHandler verifyTimer;
    private Runnable verifyRunnable;
    /**
     * Pending username verification request, kept so that a newer check can cancel it first.
     */
    private Future verifyOperation;

    /**
     * Receives the login and sign-up presses; it may stay null, in which case those presses do
     * nothing.
     */
    public NotLoggedInViewDelegate delegate;

    public interface NotLoggedInViewDelegate
    {
        void pressLogin();
        void pressSignup();
    }

    /**
     * initView is called before verifyTimer and verifyRunnable are created, so no text-field
     * callback can run until the constructor has finished.
     */
    public NotLoggedInView(Context context,int[] frame,ACController controller)
    {
        super(context,frame);
        this.controller=controller;
        initView();

        verifyTimer =new GDHandler();
        final NotLoggedInView view=this;
        verifyRunnable = new Runnable() {
            @Override
            public void run() {
                view.verifyUsername();
            }
        };
    }

    public ACController getController()
    {
        return controller;
    }

    public void initView()
    {
        // The guide area has a fixed size and is right-aligned: x = parent width - own width - 14
        // (scaled), which leaves a 14-unit right margin.
        guideView=new RltView(getContext(),new int[]{
                0,sizeForYSize(14),sizeForXSize(249),sizeForYSize(233.5)
        });
        guideView.setRltX(getRltWidth()-guideView.getRltWidth()-sizeForXSize(14));
        addView(guideView);
        // When the controller hides login and registration, the guide area only gets a banner with
        // the same frame, loaded from the game's big icon. No greeting or buttons are created, so
        // lbl, signupBtn and loginBtn stay null.
        if(controller.willHideLoginRegisterView) {
            gameBannerView=new RltImageView(getContext(),new int[]{
                    0,sizeForYSize(14),sizeForXSize(249),sizeForYSize(233.5)
            });
            gameBannerView.setRltX(getRltWidth()-gameBannerView.getRltWidth()-sizeForXSize(14));
            ImageLoader.getInstance().displayImage(getController().getClient().game.game_big_icon,gameBannerView);
            addView(gameBannerView);
        }
        else {
            // The background uses guideView's own bounds and FIT_XY, so the image stretches over
            // the whole guide area.
            guideBGView = new RltImageView(getContext(), guideView.getBounds());
            guideBGView.setScaleType(ImageView.ScaleType.FIT_XY);
            guideBGView.setImageResource(R.drawable.bg_createavaid);
            guideView.addView(guideBGView);

            // The holder is 215 wide, centered horizontally in the guide area, and holds the
            // greeting label, centered within it.
            RltView holder = new RltView(getContext(), new int[]{
                    0, sizeForYSize(15), sizeForXSize(215), sizeForYSize(60)
            });
            holder.setRltCenterX(guideView.getRltWidth() / 2);
            holder.setGravity(Gravity.CENTER);
            guideView.addView(holder);

            lbl = new RltTextView(getContext(), new int[]{
                    0, 0, sizeForXSize(215), ViewGroup.LayoutParams.WRAP_CONTENT
            });
            lbl.setVerticalScrollBarEnabled(false);
            lbl.getRltLayoutParams().addRule(RelativeLayout.CENTER_IN_PARENT);
            lbl.setTextColor(Color.WHITE);
            lbl.setText(Utils.localize("txt:greeting_auth"));
            lbl.setGravity(Gravity.CENTER);
            lbl.setLightFont();
            // Fixed at four lines, so the greeting keeps the same height whatever its length.
            lbl.setLines(4);
            lbl.setFontSize(11);
            holder.addView(lbl);

            // The sign-up button is placed 22 units below the holder's bottom edge, has the
            // holder's width, and is centered in the guide area.
            signupBtn = new RltButton(getContext(), new int[]{
                    0, holder.getMaxRltY() + sizeForYSize(22), holder.getRltWidth(), sizeForYSize(40)
            });
            signupBtn.setTextColor(Color.WHITE);
            signupBtn.setRltCenterX(guideView.getRltWidth() / 2);
            signupBtn.setPadding(pxFromDp(sizeForYSize(10)), pxFromDp(sizeForYSize(10)), pxFromDp(sizeForYSize(10)), pxFromDp(sizeForYSize(10)));
            signupBtn.setText(Utils.localize("btn:signup_long"));
            signupBtn.setLightFont();
            signupBtn.setFontSize(16);
            signupBtn.setBackgroundResource(R.drawable.round_corner_solid_blue);
            // The envelope icon must have bounds, because setCompoundDrawables draws with the
            // drawable's current bounds. setBounds sizes it to 16 by 13 (scaled, in px).
            // sd.getDrawable() returns the wrapped drawable d, so that sized drawable is the one
            // shown.
            Drawable d = getContext().getResources().getDrawable(R.drawable.email_welcome);
            ScaleDrawable sd = new ScaleDrawable(d, 0, pxFromDp(sizeForXSize(16)), pxFromDp(sizeForYSize(13)));
            d.setBounds(0, 0, pxFromDp(sizeForXSize(16)), pxFromDp(sizeForYSize(13)));
            signupBtn.setCompoundDrawables(sd.getDrawable(), null, null, null);
            final NotLoggedInView view = this;
            signupBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.signupPressed();
                }
            });
            guideView.addView(signupBtn);

            // The login button sits 10 units below the sign-up button and has the same width and
            // height.
            loginBtn = new RltButton(getContext(), new int[]{
                    0, signupBtn.getMaxRltY() + sizeForYSize(10), signupBtn.getRltWidth(), sizeForYSize(40)
            });
            loginBtn.setRltCenterX(guideView.getRltWidth() / 2);
            String sourceString = Utils.localize("btn:login_long");
            // Wraps the localized bold fragment in <b> tags inside the full label, and
            // Html.fromHtml then renders it bold. If the fragment does not occur in the label,
            // replace changes nothing and the text stays plain.
            sourceString = sourceString.replace(Utils.localize("bold:login_long_login"), String.format("<b>%s</b>", Utils.localize("bold:login_long_login")));
            loginBtn.setText(Html.fromHtml(sourceString));
            loginBtn.setBackgroundResource(R.drawable.round_corner_border_white);
            loginBtn.setTextColor(Color.WHITE);
            loginBtn.setLightFont();
            loginBtn.setFontSize(16);
            loginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.loginPressed();
                }
            });
            guideView.addView(loginBtn);
        }

        // The avatar column takes all the space left of the guide area: its width equals
        // guideView's x position, and its height equals the full panel height.
        avatarInfoView =new RltView(getContext(),new int[]{
                0,0,guideView.getRltX(),getRltHeight()
        });
        avatarInfoView.setGravity(Gravity.CENTER);
        addView(avatarInfoView);
        // Both sides use sizeForYSize(85) so the image stays square. A corner radius of half the
        // width then makes it a circle.
        avatarView=new RltRoundedImageView(getContext(),new int[]{
                0,sizeForYSize(14),sizeForYSize(85),sizeForYSize(85)
        });
        avatarView.setRltCenterX(avatarInfoView.getRltWidth()/2);
        avatarView.setCornerRadius(pxFromDp(avatarView.getRltWidth()/2));
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        final NotLoggedInView view=this;
        avatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                view.editAvatarPicPressed();
            }
        });
        avatarInfoView.addView(avatarView);


        avatarNameTitleLbl=new RltTextView(getContext(),new int []{
                0,avatarView.getMaxRltY()+sizeForYSize(10),avatarView.getRltWidth(),sizeForYSize(13.5)
        });
        avatarNameTitleLbl.setTextColor(ACController.placeHolderTextColor);
        avatarNameTitleLbl.setLightFont();
        avatarNameTitleLbl.setFontSize(11);
        avatarNameTitleLbl.setText(Utils.localize("txt:avatar_name"));
        avatarNameTitleLbl.setGravity(Gravity.CENTER);
        avatarInfoView.addView(avatarNameTitleLbl);

        // The initial width is nearly the whole column. The store listener later replaces both
        // width and x so the name and title can share one line.
        avatarNameLbl=new RltTextView(getContext(),new int[]{
                0,avatarNameTitleLbl.getMaxRltY(),avatarInfoView.getRltWidth()- sizeForXSize(2),sizeForYSize(30)
        });
        // This centers the "avatar name" caption above the name; the name label itself is
        // positioned later by the store listener.
        avatarNameTitleLbl.setRltCenterX(avatarInfoView.getRltWidth()/2);
        avatarNameLbl.setTextColor(Color.WHITE);
        avatarNameLbl.setFontSize(24);
        avatarNameLbl.setLightFont();
        avatarNameLbl.setGravity(Gravity.CENTER);
        avatarNameLbl.setEllipsize(TextUtils.TruncateAt.END);
        avatarNameLbl.setSingleLine(true);
        avatarNameLbl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editAvatarNamePressed();
            }
        });
        avatarInfoView.addView(avatarNameLbl);

        // Starts at the same y as the name label so that the title sits on the name's line, just
        // after it. Its x and width are set only in the store listener.
        ascTitleLbl=new RltTextView(getContext(),new int[]{
                0,avatarNameTitleLbl.getMaxRltY(),getRltWidth(),sizeForYSize(28.5)
        });
        ascTitleLbl.setBoldFont();
        ascTitleLbl.setFontSize(10);
        ascTitleLbl.setTextColor(GDColor.parseColor("FFEA00"));
        ascTitleLbl.setGravity(Gravity.CENTER_VERTICAL);

        avatarInfoView.addView(ascTitleLbl);

        // The friend caption is right-aligned and ends 13 units left of the column center. With a
        // column width of 300 and no scaling, x = 150 - 100 - 13 = 37, so its right edge is at
        // 137.
        friendLbl=new RltTextView(getContext(),new int[]{
                avatarInfoView.getRltWidth()/2-sizeForXSize(100)-sizeForXSize(13),avatarNameLbl.getMaxRltY()+sizeForYSize(15),sizeForXSize(100),sizeForYSize(17)
        });
        friendLbl.setUltraLightFont();
        friendLbl.setFontSize(14.5);
        friendLbl.setTextColor(Color.WHITE);
        friendLbl.setText(Utils.localize("txt:friend_count"));
        friendLbl.setGravity(Gravity.RIGHT);
        friendLbl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                view.friendListPressed();
            }
        });
        avatarInfoView.addView(friendLbl);

        // This label is 200 wide, so x = center - 213, and its right edge falls at center - 13.
        // That aligns the count with the caption above it, however long the number gets.
        friendCountLbl=new RltTextView(getContext(),new int[]{
                avatarInfoView.getRltWidth()/2-sizeForXSize(200)-sizeForXSize(13),friendLbl.getMaxRltY(),sizeForXSize(200),sizeForYSize(19)
        });
        friendCountLbl.setNormalFont();
        friendCountLbl.setFontSize(16);
        friendCountLbl.setTextColor(Color.WHITE);
        friendCountLbl.setGravity(Gravity.RIGHT);
        friendCountLbl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                view.friendListPressed();
            }
        });
        avatarInfoView.addView(friendCountLbl);

        // Mirrors the friend caption: it starts 13 units right of the center and is left-aligned,
        // so both pairs sit symmetrically around the separator.
        addedByLbl=new RltTextView(getContext(),new int[]{
                avatarInfoView.getRltWidth()/2+sizeForXSize(13),avatarNameLbl.getMaxRltY()+sizeForYSize(15),sizeForXSize(100),sizeForYSize(17)
        });
        addedByLbl.setUltraLightFont();
        addedByLbl.setFontSize(14.5);
        addedByLbl.setTextColor(Color.WHITE);
        addedByLbl.setText(Utils.localize("txt:added_by_count"));
        addedByLbl.setGravity(Gravity.LEFT);
        addedByLbl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                view.addedByPressed();
            }
        });
        avatarInfoView.addView(addedByLbl);

        addedByCountLbl=new RltTextView(getContext(),new int[]{
                avatarInfoView.getRltWidth()/2+sizeForXSize(13),addedByLbl.getMaxRltY(),sizeForXSize(200),sizeForYSize(19)
        });
        addedByCountLbl.setNormalFont();
        addedByCountLbl.setFontSize(16);
        addedByCountLbl.setTextColor(Color.WHITE);
        addedByCountLbl.setGravity(Gravity.LEFT);
        addedByCountLbl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                view.addedByPressed();
            }
        });
        avatarInfoView.addView(addedByCountLbl);

        // A 1-unit-wide white line at the exact column center, between the friend and added-by
        // counts.
        separatorView=new RltView(getContext(),new int[]{
                avatarInfoView.getRltWidth()/2,avatarNameLbl.getMaxRltY()+sizeForYSize(26),1,sizeForYSize(18.5)
        });
        separatorView.setBackgroundColor(Color.WHITE);
        avatarInfoView.addView(separatorView);

        // The initial y already places the button 22.5 units above the column bottom. After
        // centering, setRltY recomputes the same position from the button's actual height.
        editAvatarNameBtn=new RltButton(getContext(),new int[]{
                sizeForXSize(52.5),avatarInfoView.getRltHeight()-sizeForYSize(30)-sizeForYSize(22.5),sizeForXSize(163),sizeForYSize(30)
        });
        editAvatarNameBtn.setBackgroundResource(R.drawable.round_corner_solid_green_no_border);
        editAvatarNameBtn.setRltCenterX(avatarInfoView.getRltWidth() / 2);
        editAvatarNameBtn.setRltY(avatarInfoView.getRltHeight()-editAvatarNameBtn.getRltHeight()-sizeForYSize(22.5));
        editAvatarNameBtn.setTextColor(Color.WHITE);
        editAvatarNameBtn.setText(Utils.localize("txt:edit_avatar"));
        editAvatarNameBtn.setLightFont();
        editAvatarNameBtn.setFontSize(11);
        editAvatarNameBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button opens the image picker, the same as tapping the avatar; renaming is
                // reached only by tapping the name label.
                view.editAvatarPicPressed();
            }
        });
        avatarInfoView.addView(editAvatarNameBtn);

        // A square button 30 units wide, placed 5 units right of the edit button and on the same
        // row.
        settingsBtn=new RltButton(getContext(),new int[]{
                editAvatarNameBtn.getMaxRltX()+sizeForXSize(5),editAvatarNameBtn.getRltY(),sizeForYSize(30),sizeForYSize(30)
        });
        settingsBtn.setBackgroundResource(R.drawable.more_btn);
        settingsBtn.setText(Utils.localize("btn:more"));
        settingsBtn.setFontSize(7);
        settingsBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                view.settingsPressed();
            }
        });
        avatarInfoView.addView(settingsBtn);

        // This listener is the only code that fills the avatar, name, title and counts. It stays
        // registered until close is called with the saved token.
        gameAccountStoreToken=getController().getGameAccountStore().registerOnChangeEvent(new GameAccountStore.PayloadBlock() {
            @Override
            public void block(AbstractMap<String, Object> map) {
                // Expects the payload as map "data" → map "game_account" → list of accounts. The
                // cast is unchecked, so a different shape fails with ClassCastException or
                // NullPointerException here.
                List<ACGameAccount> gameAccounts = (List<ACGameAccount>) ((AbstractMap) map.get("data")).get("game_account");
                for (final ACGameAccount gameAccount : gameAccounts) {
                    // Only the entry whose id matches the client's current game account is used.
                    // The break stops at the first match, and a payload without a match leaves the
                    // view unchanged.
                    if(gameAccount.id.equals(getController().getClient().gameAccount.id))
                    {
                        // All view changes are posted to the main queue through Dispatch, not made
                        // directly inside the store callback.
                        Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                            @Override
                            public void execute() {
                                // Cancels any image load still running for avatarView, so an older
                                // load cannot replace the newer avatar.
                                ImageLoader.getInstance().cancelDisplayTask(avatarView);
                                ImageLoader.getInstance().displayImage(gameAccount.avatar,avatarView);

                                // The title is empty when asc_title is null or empty; otherwise it
                                // is shown in square brackets.
                                String ascTitle="";
                                if(gameAccount.asc_title!=null && !gameAccount.asc_title.equals(""))
                                    ascTitle=String.format("[%s]",gameAccount.asc_title);
                                String usrname=gameAccount.displayName();
                                // The name gets 5 extra units of width as slack. The pair's total
                                // width is capped at the column width, and only the name shrinks
                                // to fit, so the title is never cut. Example: column 200, name
                                // 150+5=155, title 60 → sum 215, realW 200, name width 140, name x
                                // 0, title x 140. With name 65 and title 35 → realW 100, name x
                                // (200-100)/2 = 50, title x 115.
                                int usrNameW=Utils.rltWidthForText(avatarNameLbl.getPaint(),usrname)+sizeForXSize(5);
                                int ascTitleW=Utils.rltWidthForText(ascTitleLbl.getPaint(),ascTitle);

                                int realW=Math.min(avatarInfoView.getRltWidth(),usrNameW+ascTitleW);
                                usrNameW=realW-ascTitleW;

                                avatarNameLbl.setRltWidth(usrNameW);
                                avatarNameLbl.setText(usrname);
                                ascTitleLbl.setRltWidth(ascTitleW);
                                ascTitleLbl.setText(ascTitle);

                                avatarNameLbl.setRltX((avatarInfoView.getRltWidth() - realW) / 2);
                                ascTitleLbl.setRltX(avatarNameLbl.getRltX()+usrNameW);

                                // The counts are formatted as plain integers with %d.
                                friendCountLbl.setText(String.format("%d", gameAccount.friendCount()));
                                addedByCountLbl.setText(String.format("%d", gameAccount.addedByCount()));
                            }
                        });
                        break;
                    }
                }
            }
        });
    }

    /**
     * Must be called when the view is discarded; otherwise the store keeps calling this listener
     * and keeps holding a reference to this view.
     */
    public void close()
    {
        getController().getGameAccountStore().unregisterOnChangeEvent(gameAccountStoreToken);
    }

    /**
     * Returns nothing itself; the loaded account arrives later through the change listener
     * registered in initView.
     */
    public void refreshData()
    {
        getController().getGameAccountStore().gameAccountForInitialLoad(getController().getClient().gameAccount.id);
    }

    private void friendListPressed()
    {
        FriendListView.showFriendListForGameAccount(getController().getClient().gameAccount,getController());
    }

    /**
     * Opens the same AddedByListView that the settings menu's added-by entry opens, as a view of
     * its own over the main view's content area.
     */
    private void addedByPressed()
    {
        AddedByListView addedByListView;
        addedByListView=new AddedByListView(getController().mainView.getContext(),getController().mainView.getContentBounds(),getController().getClient().gameAccount,getController());
        getController().mainView.addACView(addedByListView);
    }

    private void settingsPressed()
    {
        // The chosen entry is found by comparing its title with the localized strings, not by its
        // index. The two titles must therefore differ for each entry to work.
        final CharSequence[] btnTitles = {Utils.localize("btn:block_list"), Utils.localize("btn:added_by_list")};
        final NotLoggedInView view=this;
        new AlertDialog.Builder(getController().getCurrentActivity())
                .setItems(btnTitles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String btnTitle = (String)btnTitles[which];
                        if(btnTitle.equals(Utils.localize("btn:added_by_list")))
                        {
                            AddedByListView addedByListView=new AddedByListView(view.getController().mainView.getContext(),view.getController().mainView.getContentBounds(),view.getController().getClient().gameAccount,view.getController());
                            view.getController().mainView.addACView(addedByListView);
                        }
                        else if(btnTitle.equals(Utils.localize("btn:block_list")))
                        {
                            BlockListView blockListView=new BlockListView(view.getController().mainView.getContext(),view.getController().mainView.getContentBounds(),view.getController());
                            view.getController().mainView.addACView(blockListView);
                        }
                    }
                }).setNegativeButton(Utils.localize("Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        }).setIcon(android.R.drawable.ic_dialog_alert)
                .create().show();
    }

    public void editAvatarPicPressed()
    {
        // The picker covers the main view's full bounds, and setNeedThumbnail(true) is set on it;
        // the chosen image path comes back through pickImage.
        ImagePickerView imagePickerView = new ImagePickerView(getContext(), getController().mainView.getBounds(), getController());
        imagePickerView.delegate = this;
        imagePickerView.setNeedThumbnail(true);
        getController().mainView.addACView(imagePickerView);
    }

    public void editAvatarNamePressed()
    {
        // Added with addView rather than addACView. The done and back callbacks remove it from its
        // parent themselves.
        TextFieldInputView inputView=new TextFieldInputView(getContext(),getController().mainView.getBounds(), Utils.localize("Username"),getController());
        inputView.delegate=this;
        // Turns off the full-screen extract editor and shows a Done key, which leads to
        // textFieldInputViewPressDone.
        inputView.textView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_DONE);
        getController().mainView.addView(inputView);
        inputView.activate();
    }

    public void loginPressed()
    {
        if(this.delegate!=null)
            this.delegate.pressLogin();
    }

    public void signupPressed()
    {
        if(this.delegate!=null)
            this.delegate.pressSignup();
    }


    //TextField
    @Override
    public void textFieldInputViewTextChange(TextFieldInputView textField, String input) {
        // Debounce: each change removes the pending check and schedules a new one 500 ms later.
        // When typing quickly, only one check runs, 500 ms after the last keystroke. The field is
        // stored in userInfo so verifyUsername can read it then.
        verifyTimer.removeCallbacks(verifyRunnable);
        verifyTimer.userInfo = textField;
        verifyTimer.postDelayed(verifyRunnable,500);
    }

    public void verifyUsername()
    {
        // Cancels the previous request before starting a new one, so only the latest username's
        // result can show.
        if(this.verifyOperation!=null)
            this.verifyOperation.cancel(true);

        // Reads the current text at run time, not the input passed with the change event.
        final TextFieldInputView textField=(TextFieldInputView)verifyTimer.userInfo;
        String username = textField.textView.getText().toString();
        verifyOperation = getController().getClient().opForVerifyGameAccountUsername(username, new ACClient.ErrorBlock() {
            @Override
            public void block(GDError error) {
                if(error!=null)
                {
                    String verifyFeedback;
                    // A failure caused by cancellation is ignored so a superseded request leaves
                    // the feedback alone. Other errors show their localized message as negative
                    // feedback.
                    if(error.getCode()!=GDError.CancellationCode) {
                        verifyFeedback = Utils.localize(error.getMessage());
                        textField.setFeedback(verifyFeedback, false);
                    }
                }
                else
                {
                    // No error means the name is acceptable, and positive feedback is shown.
                    String verifyFeedback = Utils.localize("txt:looking_good");
                    textField.setFeedback(verifyFeedback, true);
                }
            }
        });
    }

    @Override
    public void textFieldInputViewPressDone(TextFieldInputView textField, final String input) {
        // Nothing happens unless the field reports valid input. Empty input also returns early,
        // and in both cases the field stays open.
        if(textField.isValidInput()) {
            if (input == null || input.length()==0)
                return;
            AbstractMap<String, Object> updateInfo = new HashMap<String, Object>();
            updateInfo.put("username", input);

            // Sends only the username in the update map. On success, the current account's
            // username is written to the database and the label is set directly, without waiting
            // for a store change event.
            getController().getSocketManager().getSocketConnection().updateGameAccount(updateInfo, new ACClient.ErrorBlock() {
                @Override
                public void block(GDError error) {
                    if (error != null) {
                        Utils.showError(error, getController());
                    } else {
                        getController().getDatabase().updateObject(getController().getClient().gameAccount, "username", input, null);
                        avatarNameLbl.setText(input);
                    }
                }
            });
            // The field is deactivated and removed right away, before the server replies. A later
            // failure is reported only through Utils.showError.
            textField.deactivate();
            if(textField!=null && textField.getParent()!=null)
                ((ViewGroup) textField.getParent()).removeView(textField);
        }
    }

    @Override
    public void textFieldInputViewPressBack(TextFieldInputView textField, String input) {
        // Back closes the input field without sending or saving anything.
        if(textField!=null && textField.getParent()!=null)
            ((ViewGroup) textField.getParent()).removeView(textField);
    }

    //ImagePicker
    @Override
    public void pickImage(ImagePickerView imagePickerView, String imgPath) {
        final NotLoggedInView view=this;
        // Uploads the picked file over the socket connection. On success refreshData reloads the
        // account, and the store listener then shows the new avatar; on failure an error is shown.
        getController().getSocketManager().getSocketConnection().updateGameAccountAvatar(imgPath, new ACClient.ErrorBlock() {
            @Override
            public void block(GDError error) {
                if (error != null) {
                    Utils.showError(error, view.getController());
                } else {
                    view.refreshData();
                }
            }
        });
    }
}
