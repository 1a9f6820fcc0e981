/*
 * Builds the current player's profile panel: a game banner on the right and, to its left, a round
 * avatar, the name with an optional bracketed title, friend and added-by counts, an edit-avatar
 * button and a settings menu. The constructor sets the controller, lays out every subview through
 * initView and subscribes to the game account store; each change event for the client's current
 * account id repaints the avatar, name, title and counts on the main queue. refreshData asks the
 * store to load that account, and close must be called to drop the store subscription. Name edits
 * go through a text field whose changes are debounced by 500 ms before a server username check,
 * and picked images are uploaded and followed by refreshData.
 */
package com.calvitix.avachat.chatview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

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
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;
import com.calvitix.avachat.flux.Store.GameAccountStore;
import com.calvitix.avachat.network.ACClient;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

/**
 * The view that shows the user profile, includes the avatar and friend list.
 */
public class UserProfileView extends FakeRltView implements TextFieldInputView.TextFieldInputViewDelegate, ImagePickerView.ImagePickerViewDelegate {

    /**
     * Frames throughout are {x, y, width, height}, scaled from design units by
     * RltViewUtils.sizeForXSize and sizeForYSize.
     */
    private RltImageView gameBannerView;
    private RltRoundedImageView avatarView;
    private RltTextView avatarNameTitleLbl, avatarNameLbl, ascTitleLbl;
    private RltView avatarInfoView, separatorView;
    private RltTextView friendLbl, friendCountLbl, addedByLbl, addedByCountLbl;
    private RltButton editAvatarNameBtn, settingsBtn;

    /**
     * Supplies the client, the stores, the socket connection, the database and the main view that
     * every action here goes through.
     */
    private ACController controller;

    /**
     * Token returned by registerOnChangeEvent; close hands it back so the store stops calling the
     * listener.
     */
    private String gameAccountStoreToken;

    /**
     * verifyRunnable calls verifyUsername, verifyTimer holds the pending run and carries the text
     * field in userInfo, and verifyOperation is the in-flight check that a newer check cancels.
     */
    private Runnable verifyRunnable;
    private GDHandler verifyTimer;
    private Future verifyOperation;

    public ACController getController() {
        return controller;
    }

    /**
     * The controller must be assigned before initView, because initView reads it for the banner
     * URL and the store subscription.
     */
    public UserProfileView(Context context, int[] frame, ACController controller) {
        super(context, frame);

        this.controller = controller;

        initView();

        verifyTimer = new GDHandler();

        // Final alias so the anonymous Runnable can reach this instance.
        final UserProfileView view = this;
        verifyRunnable = new Runnable() {
            @Override
            public void run() {
                view.verifyUsername();
            }
        };

    }

    public void initView() {

        /**
         * Setup the banner
         */
        Context context = getContext();
        // Width 249 and height 233.5, 14 down from the top.
        int[] frame = {0, RltViewUtils.sizeForYSize(14), RltViewUtils.sizeForXSize(249), RltViewUtils.sizeForYSize(233.5)};
        gameBannerView = new RltImageView(context, frame);
        // Right-aligns the banner with a 14-unit margin: x = parent width − banner width − 14, so
        // everything left of that x is free for the avatar panel.
        gameBannerView.setRltX(getRltWidth() - gameBannerView.getRltWidth() - RltViewUtils.sizeForXSize(14));
        // Get the game banner image URL from game model and set the banner.
        ImageLoader.getInstance().displayImage(getController().getClient().game.game_big_icon, gameBannerView);
        // Add the banner to the profile.
        addView(gameBannerView);

        /**
         * Setup the view to show the avatar info on the left of the screen.
         */
        context = getContext();
        // Fills the full height and exactly the width left of the banner, so its width equals the
        // banner's x and all the centring below is relative to that width.
        frame = new int[]{0, 0, gameBannerView.getRltX(), getRltHeight()};
        avatarInfoView = new RltView(context, frame);
        avatarInfoView.setGravity(Gravity.CENTER);
        addView(avatarInfoView);

        /**
         * Setup the round avatar view.
         */
        context = getContext();
        // Width and height both use sizeForYSize so the avatar stays square; a corner radius of
        // half the width then makes it a circle.
        frame = new int[]{0, RltViewUtils.sizeForYSize(14), RltViewUtils.sizeForYSize(85), RltViewUtils.sizeForYSize(85)};
        avatarView = new RltRoundedImageView(context, frame);
        avatarView.setRltCenterX(avatarInfoView.getRltWidth() / 2);
        avatarView.setCornerRadius(RltViewUtils.pxFromDp(avatarView.getRltWidth() / 2));
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Tapping the avatar opens the same image picker as the edit button.
        final UserProfileView view = this;
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.editAvatarPicPressed();
            }
        });
        avatarInfoView.addView(avatarView);


        /**
         * Setup the title label for user name.
         */
        context = getContext();
        // Sits 10 units under the avatar, as wide as the avatar, centred in the panel.
        frame = new int[]{0, avatarView.getMaxRltY() + RltViewUtils.sizeForYSize(10), avatarView.getRltWidth(), RltViewUtils.sizeForYSize(13.5)};
        avatarNameTitleLbl = new RltTextView(context, frame);
        avatarNameTitleLbl.setRltCenterX(avatarInfoView.getRltWidth() / 2);
        avatarNameTitleLbl.setTextColor(ACController.placeHolderTextColor);
        avatarNameTitleLbl.setLightFont();
        avatarNameTitleLbl.setFontSize(11);
        avatarNameTitleLbl.setText(Utils.localize("txt:avatar_name"));
        avatarNameTitleLbl.setGravity(Gravity.CENTER);
        avatarInfoView.addView(avatarNameTitleLbl);

        /**
         * Setup the label for the user name
         */
        context = getContext();
        // This starting width is only a placeholder; the store listener resizes and repositions
        // the label so that the name and title are centred together.
        frame = new int[]{0, avatarNameTitleLbl.getMaxRltY(), avatarInfoView.getRltWidth() - RltViewUtils.sizeForXSize(2), RltViewUtils.sizeForYSize(30)};
        avatarNameLbl = new RltTextView(context, frame);
        avatarNameLbl.setTextColor(Color.WHITE);
        avatarNameLbl.setFontSize(24);
        avatarNameLbl.setLightFont();
        avatarNameLbl.setGravity(Gravity.CENTER);
        avatarNameLbl.setSingleLine();
        avatarNameLbl.setEllipsize(TextUtils.TruncateAt.END);
        // Tapping the name opens the username editor.
        avatarNameLbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editAvatarNamePressed();
            }
        });
        avatarInfoView.addView(avatarNameLbl);


        context = getContext();
        // Shares the name label's y; its x and width are set by the store listener so the title
        // sits directly after the name.
        frame = new int[]{0, avatarNameTitleLbl.getMaxRltY(), getRltWidth(), RltViewUtils.sizeForYSize(28.5)};
        ascTitleLbl = new RltTextView(context, frame);
        ascTitleLbl.setBoldFont();
        ascTitleLbl.setFontSize(10);
        ascTitleLbl.setTextColor(GDColor.parseColor("FFEA00"));
        ascTitleLbl.setGravity(Gravity.CENTER_VERTICAL);
        avatarInfoView.addView(ascTitleLbl);


        /**
         * Setup labels for friend count and added-by count
         */
        context = getContext();
        // Left column: x = centre − 100 − 13 with width 100, so the right edge lands 13 units left
        // of centre, and right gravity pushes the text against that edge.
        frame = new int[]{avatarInfoView.getRltWidth() / 2 - RltViewUtils.sizeForXSize(100) - RltViewUtils.sizeForXSize(13), avatarNameLbl.getMaxRltY() + RltViewUtils.sizeForYSize(15), RltViewUtils.sizeForXSize(100), RltViewUtils.sizeForYSize(17)};
        friendLbl = new RltTextView(context, frame);
        friendLbl.setUltraLightFont();
        friendLbl.setFontSize(14.5);
        friendLbl.setTextColor(Color.WHITE);
        friendLbl.setText(Utils.localize("txt:friend_count"));
        friendLbl.setGravity(Gravity.RIGHT);
        friendLbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.friendListPressed();
            }
        });
        avatarInfoView.addView(friendLbl);

        // label to display friend count
        context = getContext();
        // Width 200 with x = centre − 200 − 13 gives the same right edge as the label above, so
        // both lines right-align on one edge.
        frame = new int[]{avatarInfoView.getRltWidth() / 2 - RltViewUtils.sizeForXSize(200) - RltViewUtils.sizeForXSize(13), friendLbl.getMaxRltY(), RltViewUtils.sizeForXSize(200), RltViewUtils.sizeForYSize(19)};
        friendCountLbl = new RltTextView(context, frame);
        friendCountLbl.setNormalFont();
        friendCountLbl.setFontSize(16);
        friendCountLbl.setTextColor(Color.WHITE);
        friendCountLbl.setGravity(Gravity.RIGHT);
        friendCountLbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.friendListPressed();
            }
        });
        avatarInfoView.addView(friendCountLbl);

        context = getContext();
        // Right column mirrors the left: it starts 13 units right of centre with left gravity.
        frame = new int[]{avatarInfoView.getRltWidth() / 2 + RltViewUtils.sizeForXSize(13), avatarNameLbl.getMaxRltY() + RltViewUtils.sizeForYSize(15), RltViewUtils.sizeForXSize(100), RltViewUtils.sizeForYSize(17)};
        addedByLbl = new RltTextView(context, frame);
        addedByLbl.setUltraLightFont();
        addedByLbl.setFontSize(14.5);
        addedByLbl.setTextColor(Color.WHITE);
        addedByLbl.setText(Utils.localize("txt:added_by_count"));
        addedByLbl.setGravity(Gravity.LEFT);
        addedByLbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.addedByPressed();
            }
        });
        avatarInfoView.addView(addedByLbl);

        context = getContext();
        // Starts on the same x as addedByLbl, just below it, so the count aligns with its label.
        frame = new int[]{avatarInfoView.getRltWidth() / 2 + RltViewUtils.sizeForXSize(13), addedByLbl.getMaxRltY(), RltViewUtils.sizeForXSize(200), RltViewUtils.sizeForYSize(19)};
        addedByCountLbl = new RltTextView(context, frame);
        addedByCountLbl.setNormalFont();
        addedByCountLbl.setFontSize(16);
        addedByCountLbl.setTextColor(Color.WHITE);
        addedByCountLbl.setGravity(Gravity.LEFT);
        addedByCountLbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.addedByPressed();
            }
        });
        avatarInfoView.addView(addedByCountLbl);

        /**
         * Setup the separator line in the middle of avatar info view.
         */
        context = getContext();
        // A 1-unit-wide white line at the panel's centre between the two count columns, inside the
        // 26-unit gap below the name.
        frame = new int[]{avatarInfoView.getRltWidth() / 2, avatarNameLbl.getMaxRltY() + RltViewUtils.sizeForYSize(26), 1, RltViewUtils.sizeForYSize(18.5)};
        separatorView = new RltView(context, frame);
        separatorView.setBackgroundColor(Color.WHITE);
        avatarInfoView.addView(separatorView);


        /**
         * Setup the edit avatar button
         */
        context = getContext();
        // The x and y here are replaced just below: setRltCenterX centres the button, and setRltY
        // pins its bottom 22.5 units above the panel's bottom.
        frame = new int[]{RltViewUtils.sizeForXSize(52.5), avatarInfoView.getRltHeight() - RltViewUtils.sizeForYSize(30) - RltViewUtils.sizeForYSize(22.5), RltViewUtils.sizeForXSize(163), RltViewUtils.sizeForYSize(30)};
        editAvatarNameBtn = new RltButton(context, frame);
        editAvatarNameBtn.setBackgroundResource(R.drawable.round_corner_solid_green_no_border);
        editAvatarNameBtn.setRltCenterX(avatarInfoView.getRltWidth() / 2);
        editAvatarNameBtn.setRltY(avatarInfoView.getRltHeight() - editAvatarNameBtn.getRltHeight() - RltViewUtils.sizeForYSize(22.5));
        editAvatarNameBtn.setTextColor(Color.WHITE);
        editAvatarNameBtn.setText(Utils.localize("txt:edit_avatar"));
        editAvatarNameBtn.setLightFont();
        editAvatarNameBtn.setFontSize(11);
        editAvatarNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.editAvatarPicPressed();
            }
        });
        avatarInfoView.addView(editAvatarNameBtn);


        context = getContext();
        // Must come after the edit button is placed, since its x (5 units past the edit button's
        // right edge) and y are read from the button's final frame; both sides use sizeForYSize so
        // it is square.
        frame = new int[]{editAvatarNameBtn.getMaxRltX() + RltViewUtils.sizeForXSize(5), editAvatarNameBtn.getRltY(), RltViewUtils.sizeForYSize(30), RltViewUtils.sizeForYSize(30)};
        settingsBtn = new RltButton(context, frame);
        settingsBtn.setBackgroundResource(R.drawable.more_btn);
        settingsBtn.setText(Utils.localize("btn:more"));
        settingsBtn.setFontSize(7);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.settingsPressed();
            }
        });
        avatarInfoView.addView(settingsBtn);


        // The payload must hold a "data" map with a "game_account" list; the casts are unchecked,
        // so a payload of another shape fails here. Only the first account whose id matches the
        // client's current account is used, thanks to the break.
        gameAccountStoreToken = getController().getGameAccountStore().registerOnChangeEvent(new GameAccountStore.PayloadBlock() {
            @Override
            public void block(AbstractMap<String, Object> payload) {
                AbstractMap<String, Object> data = (AbstractMap<String, Object>) payload.get("data");
                List<ACGameAccount> gameAccounts = (List<ACGameAccount>) data.get("game_account");
                for (final ACGameAccount gameAccount : gameAccounts) {
                    if (gameAccount.id.equals(getController().getClient().gameAccount.id)) {
                        Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                            @Override
                            public void execute() {
                                // Cancelling any pending load first keeps an older avatar request
                                // from landing after the new one.
                                ImageLoader.getInstance().cancelDisplayTask(view.avatarView);
                                ImageLoader.getInstance().displayImage(gameAccount.avatar, view.avatarView);

                                // Only a non-null, non-empty title is shown, as "[title]";
                                // otherwise the text is empty and its measured width is zero.
                                String ascTitle = "";
                                if (gameAccount.asc_title != null && !gameAccount.asc_title.equals("")) {
                                    ascTitle = String.format("[%s]", gameAccount.asc_title);
                                }

                                String name = gameAccount.displayName();
                                int nameWidth = Utils.rltWidthForText(avatarNameLbl.getPaint(), name);
                                int ascTitleWidth = Utils.rltWidthForText(ascTitleLbl.getPaint(), ascTitle);
                                // Name and title are sized to their text, capped at the panel
                                // width, and the name absorbs any cut. Example: panel 300, name
                                // 250, title 80 gives total 300, name 220, name x 0, title x 220;
                                // name 100 and title 40 give total 140, name x 80, title x 180.
                                int totalWidth = Math.min(avatarInfoView.getRltWidth(), nameWidth + ascTitleWidth);
                                nameWidth = totalWidth - ascTitleWidth;
                                avatarNameLbl.setRltWidth(nameWidth);
                                avatarNameLbl.setText(name);

                                ascTitleLbl.setRltWidth(ascTitleWidth);
                                ascTitleLbl.setText(ascTitle);

                                avatarNameLbl.setRltX((avatarInfoView.getRltWidth() - totalWidth) / 2);
                                ascTitleLbl.setRltX(avatarNameLbl.getRltX() + nameWidth);


                                // Counts are written as plain integers.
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
     * Without this the store keeps a listener that refers to this view and its labels.
     */
    public void close() {
        getController().getGameAccountStore().unregisterOnChangeEvent(gameAccountStoreToken);
    }

    /**
     * Asks the store for the current account; redisplay happens only through the listener
     * registered in initView.
     */
    public void refreshData() {
        getController().getGameAccountStore().gameAccountForInitialLoad(getController().getClient().gameAccount.id);
    }

    // Display the friend list of the current user
    private void friendListPressed() {
        // Opens the friend list for the client's current account.
        FriendListView.showFriendListForGameAccount(getController().getClient().gameAccount, getController());
    }

    /**
     * Pushes an added-by list sized to the main view's content bounds; settingsPressed builds the
     * same view.
     */
    private void addedByPressed() {
        AddedByListView addedByListView = new AddedByListView(getController().mainView.getContext(), getController().mainView.getContentBounds(), getController().getClient().gameAccount, getController());
        getController().mainView.addACView(addedByListView);
    }

    // Display two options: 1. block list 2. added-by list
    private void settingsPressed() {
        // The chosen row is found by index in btnTitles and then matched back against the
        // localized strings, so the row order here does not decide which view opens.
        final String[] btnTitles = {Utils.localize("btn:block_list"), Utils.localize("btn:added_by_list")};
        final UserProfileView view = this;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getController().getCurrentActivity())
                .setItems(btnTitles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String btnTitle = btnTitles[which];
                        if (btnTitle.equals(Utils.localize("btn:added_by_list"))) {
                            AddedByListView addedByListView = new AddedByListView(view.getController().mainView.getContext(), view.getController().mainView.getContentBounds(), view.getController().getClient().gameAccount, view.getController());
                            view.getController().mainView.addACView(addedByListView);
                        } else if (btnTitle.equals(Utils.localize("btn:block_list"))) {
                            BlockListView blockListView = new BlockListView(view.getController().mainView.getContext(), view.getController().mainView.getContentBounds(), view.getController());
                            view.getController().mainView.addACView(blockListView);
                        }
                    }
                })
                .setNegativeButton(Utils.localize("Cancel"), new DialogInterface.OnClickListener() {

                    // Cancel only closes the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.create().show();

    }


    /**
     * A method to handle the event of avatar picture change.
     */
    public void editAvatarPicPressed() {
        // Covers the main view's bounds; with this view as delegate, the chosen path comes back
        // through pickImage, and a thumbnail is requested.
        ImagePickerView view = new ImagePickerView(this.getContext(), this.getController().mainView.getBounds(), getController());
        view.delegate = this;
        view.setNeedThumbnail(true);
        getController().mainView.addACView(view);
    }

    public void editAvatarNamePressed() {
        // The field is added with addView rather than addACView, and activate is called only after
        // it is attached; the IME shows a Done action and no full-screen extract editor, so Done
        // reaches textFieldInputViewPressDone.
        TextFieldInputView inputView = new TextFieldInputView(getContext(), getController().mainView.getBounds(), Utils.localize("Username"), getController());
        inputView.delegate = this;
        inputView.textView.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        getController().mainView.addView(inputView);
        inputView.activate();
    }

    /**
     * TextFieldInputViewDelegate
     */

    @Override
    public void textFieldInputViewTextChange(TextFieldInputView textFieldInputView, String text) {
        // Debounce: each keystroke removes the pending check and schedules a new one, so
        // verifyUsername runs only after 500 ms without changes; userInfo passes the field along
        // because the Runnable has no arguments.
        verifyTimer.removeCallbacks(verifyRunnable);
        verifyTimer.userInfo = textFieldInputView;
        verifyTimer.postDelayed(verifyRunnable, 500);
    }

    @Override
    public void textFieldInputViewPressDone(TextFieldInputView textFieldInputView, String text) {
        // Only valid, non-empty text is sent. The field is deactivated and removed at once,
        // without waiting for the server; the label and local database change only when the update
        // succeeds, and a failure is shown through Utils.showError.
        if (textFieldInputView.isValidInput()) {
            if (text != null && text.length() != 0) {
                AbstractMap<String, Object> params = new HashMap<>();
                params.put("username", text);
                final UserProfileView view = this;
                getController().getSocketManager().getSocketConnection().updateGameAccount(params, new ACClient.ErrorBlock() {
                    @Override
                    public void block(GDError error) {
                        if (error != null) {
                            Utils.showError(error, view.getController());
                        } else {
                            view.getController().getDatabase().updateObject(view.getController().getClient().gameAccount, "username", text, null);
                            avatarNameLbl.setText(text);
                        }
                    }
                });

                textFieldInputView.deactivate();
                if (textFieldInputView != null && textFieldInputView.getParent() != null) {
                    ((ViewGroup) textFieldInputView.getParent()).removeView(textFieldInputView);
                }
            }
        }
    }

    @Override
    public void textFieldInputViewPressBack(TextFieldInputView textFieldInputView, String text) {
        // Back closes the editor without sending anything or changing the label.
        if (textFieldInputView != null && textFieldInputView.getParent() != null) {
            ((ViewGroup) textFieldInputView.getParent()).removeView(textFieldInputView);
        }
    }


    /**
     * Relies on textFieldInputViewTextChange having stored the field in verifyTimer.userInfo, and
     * reads the field's current text rather than the text from the change event.
     */
    public void verifyUsername() {
        // Cancelling the previous request makes its callback report CancellationCode, so a stale
        // answer cannot overwrite feedback for newer text.
        if (verifyOperation != null) {
            verifyOperation.cancel(true);
        }

        final TextFieldInputView textField = (TextFieldInputView) verifyTimer.userInfo;
        String username = textField.textView.getText().toString();

        verifyOperation = getController().getClient().opForVerifyGameAccountUsername(username, new ACClient.ErrorBlock() {
            @Override
            public void block(GDError error) {
                if (error != null) {
                    // cancelled checks give no feedback
                    if (error.getCode() != GDError.CancellationCode) {
                        // The server's error message is used as a localization key for the
                        // feedback line.
                        String feedback = Utils.localize(error.getMessage());
                        textField.setFeedback(feedback, false);
                    }
                } else {
                    textField.setFeedback(Utils.localize("txt:looking_good"), true);
                }
            }
        });

    }


    /**
     * ImagePickerViewDelegate
     */
    @Override
    public void pickImage(ImagePickerView pickerView, String imagePath) {
        final UserProfileView view = this;
        // Uploads the picked file through the socket connection; on success refreshData reloads
        // the current account from the store, and on failure the error is shown.
        getController().getSocketManager().getSocketConnection().updateGameAccountAvatar(imagePath, new ACClient.ErrorBlock() {
            @Override
            public void block(GDError error) {
                if (error != null) {
                    Utils.showError(error, view.getController());
                } else {
                    refreshData();
                }
            }
        });
    }
}
