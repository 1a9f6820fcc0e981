/*
 * Shows another player's game account profile: avatar, online status, name with an optional
 * bracketed title, friend and added-by counts, and friend, chat, more and unblock actions.
 * initView builds every subview once with placeholder content. The constructor then asks the
 * GameAccountStore for the account. The labels, images and visibility are filled only by the
 * change callback registered in viewWillAppear, which matches payload accounts by id and applies
 * the first match on the main queue. viewWillAppear and viewWillDisappear pair the store
 * registration and the socket status subscription, so both hooks must run for each appearance.
 */
package com.calvitix.avachat.chatview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.calvitix.avachat.R;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.customviews.BlockBtn;
import com.calvitix.avachat.components.customviews.FriendBtn;
import com.calvitix.avachat.components.subclasses.ACView;
import com.calvitix.avachat.components.subclasses.GDColor;
import com.calvitix.avachat.components.subclasses.GDError;
import com.calvitix.avachat.components.subclasses.RltButton;
import com.calvitix.avachat.components.subclasses.RltImageView;
import com.calvitix.avachat.components.subclasses.RltRoundedImageView;
import com.calvitix.avachat.components.subclasses.RltTextView;
import com.calvitix.avachat.components.subclasses.RltView;
import com.calvitix.avachat.components.thread.Dispatch;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.databaseobjects.ACConversation;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;
import com.calvitix.avachat.flux.Store.GameAccountStore;
import com.calvitix.avachat.network.ACClient;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen profile pushed onto the controller's main view, normally through showProfileFor.
 * Relationship actions go through ACClient ops whose callbacks only handle errors; the settled
 * state comes back through the store callback.
 */
public class GameAccountProfileView extends ACView {
    /**
     * Account shown by this view. The store callback replaces it with the newest matching
     * instance, so handlers always read the current relationship status from it.
     */
    private ACGameAccount gameAccount;
    private RltView avatarInfoView;
    private RltRoundedImageView avatarView;
    private RltImageView statusIconView;
    private RltTextView avatarNameTitleLbl;
    private RltTextView avatarNameLbl;
    private RltTextView ascTitleLbl;
    private RltImageView gameBannerView;
    private RltTextView friendCountLbl;
    private RltTextView addedByCountLbl;
    private RltView separatorView;
    private RltTextView friendLbl;
    private RltTextView addedByLbl;
    private FriendBtn friendBtn;
    private BlockBtn blockBtn;
    private RltButton chatBtn;
    private RltButton moreBtn;
    private RltTextView blockLbl;

    /**
     * Handle returned by registerOnChangeEvent in viewWillAppear; viewWillDisappear passes it back
     * to unregister the same listener.
     */
    private String gameAccountStoreToken;

    /**
     * frame is the x, y, width, height array used by the Rlt views; the caller passes the main
     * view's content bounds.
     */
    public GameAccountProfileView(Context context, int[] frame, ACGameAccount gameAccount, ACController controller) {
        super(context, frame, controller);

        // initView does not touch gameAccount, so it can run before the field is set.
        initView();
        this.gameAccount = gameAccount;
        // refreshData reads gameAccount.id, so it must come after the assignment; otherwise the id
        // lookup would hit a null field.
        this.refreshData();
    }

    /**
     * Opens a profile unless the account is the signed-in user's own, in which case it shows the
     * account view instead, because this screen has friend and block actions that make no sense
     * for oneself.
     */
    public static void showProfileFor(ACGameAccount gameAccount, ACController controller)
    {
        // Ids are compared with equals, so a different ACGameAccount instance for the same user
        // still counts as self.
        if (gameAccount.id.equals(controller.getClient().gameAccount.id))
        {
            controller.mainView.switchToAccountView();
        }
        else {
            GameAccountProfileView gameAccountProfileView = new GameAccountProfileView(controller.mainView.getContext(), controller.mainView.getContentBounds(), gameAccount, controller);
            controller.mainView.addACView(gameAccountProfileView);
        }
    }

    /**
     * Lays out all subviews in relative units from RltViewUtils. The content is neutral at first:
     * an offline badge, empty name, and buttons in loading or hidden states until the store
     * callback fills them.
     */
    public void initView()
    {
        this.showBackBtn = true;

        // Banner is 249 by 233.5 units at y 14. The next line pins it to the right edge with a
        // 14-unit margin.
        gameBannerView = new RltImageView(getContext(), new int[] {0, RltViewUtils.sizeForYSize(14.0), RltViewUtils.sizeForXSize(249.0), RltViewUtils.sizeForYSize(233.5)});
        gameBannerView.setRltX(getRltWidth() - gameBannerView.getRltWidth() - RltViewUtils.sizeForXSize(14.0));
        ImageLoader.getInstance().displayImage(getController().getClient().game.game_big_icon, gameBannerView);
        this.addView(gameBannerView);

        // Left column spanning from x 0 to the banner's left edge; every profile element below is
        // a child of it and is centred on half its width.
        avatarInfoView = new RltView(getContext(), new int[] {0, 0, gameBannerView.getRltX(), this.getRltHeight()});
        avatarInfoView.setGravity(Gravity.CENTER);
        this.addView(avatarInfoView);

        // Square avatar sized by the Y scale on both axes so it stays round. A corner radius of
        // half its width turns the square into a circle.
        avatarView = new RltRoundedImageView(getContext(), new int[] {0, RltViewUtils.sizeForYSize(14.0), RltViewUtils.sizeForYSize(85.0), RltViewUtils.sizeForYSize(85.0)});
        avatarView.setRltCenterX(avatarInfoView.getRltWidth()/2);
        avatarView.setCornerRadius(RltViewUtils.pxFromDp(avatarView.getRltWidth()/2));
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {        //To avoid touches buttons under avatarView
            }
        });
        avatarInfoView.addView(avatarView);

        int statusSize = RltViewUtils.sizeForYSize(20.0);
        // Status badge sits 20 units right of the column centre, over the avatar's right side, and
        // starts as the offline drawable until a status arrives.
        statusIconView = new RltImageView(getContext(), new int[] {avatarInfoView.getRltWidth()/2 + RltViewUtils.sizeForYSize(20.0), RltViewUtils.sizeForYSize(20.0), statusSize, statusSize});
        statusIconView.setBackgroundResource(R.drawable.offline_indicator);
        avatarInfoView.addView(statusIconView);


        // Small caption placed 10 units under the avatar and as wide as it.
        avatarNameTitleLbl = new RltTextView(getContext(), new int[] {0, avatarView.getMaxRltY() + RltViewUtils.sizeForYSize(10.0), avatarView.getRltWidth(), RltViewUtils.sizeForYSize(13.5)});
        avatarNameTitleLbl.setRltCenterX(avatarInfoView.getRltWidth()/2);
        avatarNameTitleLbl.setTextColor(ACController.placeHolderTextColor);
        avatarNameTitleLbl.setLightFont();
        avatarNameTitleLbl.setFontSize(11.0);
        avatarNameTitleLbl.setText(Utils.localize("txt:avatar_name"));
        avatarNameTitleLbl.setGravity(Gravity.CENTER);
        avatarInfoView.addView(avatarNameTitleLbl);


        // Width and x here are temporary; the store callback narrows the label to fit the name and
        // recentres it next to the title label.
        avatarNameLbl = new RltTextView(getContext(), new int[] {0, avatarNameTitleLbl.getMaxRltY(), avatarInfoView.getRltWidth()-RltViewUtils.sizeForXSize(2.0), RltViewUtils.sizeForYSize(30.0)});
        avatarNameLbl.setTextColor(Color.WHITE);
        avatarNameLbl.setFontSize(24.0);
        avatarNameLbl.setLightFont();
        avatarNameLbl.setGravity(Gravity.CENTER);
        avatarNameLbl.setSingleLine();
        avatarNameLbl.setEllipsize(TextUtils.TruncateAt.END);
        // An empty listener makes the name label clickable, so taps on it stop there.
        avatarNameLbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        avatarInfoView.addView(avatarNameLbl);


        // Shares the name label's y so the bracketed title sits on the same row, right after the
        // name. The store callback sets its real x and width.
        ascTitleLbl = new RltTextView(getContext(), new int[] {0, avatarNameTitleLbl.getMaxRltY(), this.getRltWidth(), RltViewUtils.sizeForYSize(28.5)});
        ascTitleLbl.setBoldFont();
        ascTitleLbl.setFontSize(10.0);
        ascTitleLbl.setTextColor(GDColor.parseColor("FFEA00"));
        ascTitleLbl.setGravity(Gravity.CENTER_VERTICAL);
        avatarInfoView.addView(ascTitleLbl);


        // Counts are split around the column centre: friend caption and count are right-aligned
        // and end 13 units left of centre, and the added-by pair starts 13 units right of it.
        // Example: column width 300 gives friendLbl x = 150 - 100 - 13 = 37, ending at 137.
        friendLbl = new RltTextView(getContext(), new int[] {avatarInfoView.getRltWidth()/2 - RltViewUtils.sizeForXSize(100.0) - RltViewUtils.sizeForXSize(13.0), avatarNameLbl.getMaxRltY() + RltViewUtils.sizeForYSize(15.0), RltViewUtils.sizeForXSize(100.0), RltViewUtils.sizeForYSize(17.0)});
        friendLbl.setUltraLightFont();
        friendLbl.setFontSize(14.5);
        friendLbl.setTextColor(Color.WHITE);
        friendLbl.setText(Utils.localize("txt:friend_count"));
        friendLbl.setGravity(Gravity.RIGHT);
        friendLbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                friendListPressed();
            }
        });
        avatarInfoView.addView(friendLbl);

        // Twice as wide as its caption but ends at the same x, so right alignment lines the number
        // up under the caption text.
        friendCountLbl = new RltTextView(getContext(), new int[] {avatarInfoView.getRltWidth()/2 - RltViewUtils.sizeForXSize(200.0) - RltViewUtils.sizeForXSize(13.0), friendLbl.getMaxRltY(), RltViewUtils.sizeForXSize(200.0), RltViewUtils.sizeForYSize(19.0)});
        friendCountLbl.setNormalFont();
        friendCountLbl.setFontSize(16.0);
        friendCountLbl.setTextColor(Color.WHITE);
        friendCountLbl.setGravity(Gravity.RIGHT);
        friendCountLbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                friendListPressed();
            }
        });
        avatarInfoView.addView(friendCountLbl);


        // Mirror of friendLbl on the right of centre, left-aligned; caption and count both open
        // the added-by list.
        addedByLbl = new RltTextView(getContext(), new int[] {avatarInfoView.getRltWidth()/2 + RltViewUtils.sizeForXSize(13.0), avatarNameLbl.getMaxRltY() + RltViewUtils.sizeForYSize(15.0), RltViewUtils.sizeForXSize(100.0), RltViewUtils.sizeForYSize(17.0)});
        addedByLbl.setUltraLightFont();
        addedByLbl.setFontSize(14.5);
        addedByLbl.setTextColor(Color.WHITE);
        addedByLbl.setText(Utils.localize("txt:added_by_count"));
        addedByLbl.setGravity(Gravity.LEFT);
        addedByLbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addedByPressed();
            }
        });
        avatarInfoView.addView(addedByLbl);

        addedByCountLbl = new RltTextView(getContext(), new int[] {avatarInfoView.getRltWidth()/2 + RltViewUtils.sizeForXSize(13.0), addedByLbl.getMaxRltY(), RltViewUtils.sizeForXSize(200.0), RltViewUtils.sizeForYSize(19.0)});
        addedByCountLbl.setNormalFont();
        addedByCountLbl.setFontSize(16.0);
        addedByCountLbl.setTextColor(Color.WHITE);
        addedByCountLbl.setGravity(Gravity.LEFT);
        addedByCountLbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addedByPressed();
            }
        });
        avatarInfoView.addView(addedByCountLbl);

        //DividerLine
        separatorView = new RltView(getContext(), new int[] {avatarInfoView.getRltWidth()/2, avatarNameLbl.getMaxRltY() + RltViewUtils.sizeForYSize(26.0), 1, RltViewUtils.sizeForYSize(18.5)});
        separatorView.setBackgroundColor(Color.WHITE);
        avatarInfoView.addView(separatorView);


        // Bottom button row: each button is 30 units tall and ends 22.5 units above the column's
        // bottom. Friend, chat and more follow each other left to right with 5-unit gaps.
        friendBtn = FriendBtn.createBtn(getContext(), new int[] {
                                RltViewUtils.sizeForXSize(56.0),
                                avatarInfoView.getRltHeight() - RltViewUtils.sizeForYSize(30.0) - RltViewUtils.sizeForYSize(22.5),
                                RltViewUtils.sizeForXSize(76.0),
                                RltViewUtils.sizeForYSize(30.0)});
        friendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                friendBtnPressed();
            }
        });
        avatarInfoView.addView(friendBtn);
        // Starts in the loading state because the relationship is unknown until the store callback
        // picks friend or not-friend.
        friendBtn.updateFriendButtonToLoadingState();

        chatBtn = new RltButton(getContext(), new int[] {
                friendBtn.getMaxRltX() + RltViewUtils.sizeForXSize(5.0),
                avatarInfoView.getRltHeight() - RltViewUtils.sizeForYSize(30.0) - RltViewUtils.sizeForYSize(22.5),
                RltViewUtils.sizeForXSize(76.0),
                RltViewUtils.sizeForYSize(30.0)});
        chatBtn.setText(Utils.localize("txt:send_private_message"));
        chatBtn.setTextColor(Color.WHITE);
        chatBtn.setBackgroundResource(R.drawable.round_corner_solid_green_no_border);
        chatBtn.setLightFont();
        chatBtn.setFontSize(11.0);
        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPrivateMessage();
            }
        });
        avatarInfoView.addView(chatBtn);


        // Square more button, 30 Y units per side, on the chat button's row; it opens the block
        // menu in settingsPressed.
        moreBtn = new RltButton(getContext(), new int[] {
                chatBtn.getMaxRltX() + RltViewUtils.sizeForXSize(5.0),
                chatBtn.getRltY(),
                RltViewUtils.sizeForYSize(30.0),
                RltViewUtils.sizeForYSize(30.0)});
        moreBtn.setBackgroundResource(R.drawable.more_btn);
        moreBtn.setText(Utils.localize("btn:more"));
        moreBtn.setFontSize(7);
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsPressed();
            }
        });
        avatarInfoView.addView(moreBtn);


        // Shown only in the admin and blocked states, in place of the count blocks; its text is
        // replaced per state by the store callback.
        blockLbl = new RltTextView(getContext(), new int[] {0, avatarNameLbl.getMaxRltY() + RltViewUtils.sizeForYSize(21.0), RltViewUtils.sizeForXSize(200.0), RltViewUtils.sizeForYSize(17.0)});
        blockLbl.setRltCenterX(avatarInfoView.getRltWidth()/2);
        blockLbl.setUltraLightFont();
        blockLbl.setFontSize(14.5);
        blockLbl.setTextColor(Color.WHITE);
        blockLbl.setText(Utils.localize("txt:you_block"));
        blockLbl.setGravity(Gravity.CENTER);
        blockLbl.setVisibility(View.INVISIBLE);
        avatarInfoView.addView(blockLbl);


        // The x given here is replaced by centring on the column on the next line. It shares the
        // button row and is shown only when the current user blocked this account.
        blockBtn = BlockBtn.createBtn(getContext(), new int[] {
                chatBtn.getMaxRltX() + RltViewUtils.sizeForXSize(5.0),
                avatarInfoView.getRltHeight() - RltViewUtils.sizeForYSize(30.0) - RltViewUtils.sizeForYSize(22.5),
                RltViewUtils.sizeForXSize(76.0),
                RltViewUtils.sizeForYSize(30.0)});
        blockBtn.setRltCenterX(avatarInfoView.getRltWidth()/2);
        blockBtn.updateFriendButtonToBlockState();
        blockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unblockPressed();
            }
        });
        blockBtn.setVisibility(View.INVISIBLE);
        avatarInfoView.addView(blockBtn);
    }

    /**
     * Subscribes to store changes, requests a fresh load, and subscribes to socket status updates
     * for this account; viewWillDisappear undoes the store and status subscriptions.
     */
    @Override
    public void viewWillAppear()
    {
        final GameAccountProfileView view = this;
        // final view lets the anonymous callbacks reach the fields. The returned token is kept for
        // unregistering.
        gameAccountStoreToken = getController().getGameAccountStore().registerOnChangeEvent(new GameAccountStore.PayloadBlock() {
            @Override
            public void block(AbstractMap<String, Object> payload) {
                // The payload is expected to hold, under data, a map whose game_account entry is a
                // list of accounts; the unchecked cast relies on that shape.
                AbstractMap<String, List<ACGameAccount>> gameAccountData = (AbstractMap<String, List<ACGameAccount>>) payload.get("data");
                List<ACGameAccount> gameAccountList = gameAccountData.get("game_account");
                for (final ACGameAccount gameAccount : gameAccountList)
                {
                    // Payloads can carry other accounts, so only the one whose id equals the
                    // displayed id is applied.
                    if (gameAccount.id.equals(view.gameAccount.id))
                    {
                        // All view changes are posted to the main queue, so they run on the UI
                        // side whatever thread delivers the payload. Inside, gameAccount is the
                        // matched payload account, not the field.
                        Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                            @Override
                            public void execute() {
                                view.gameAccount = gameAccount;
                                // Cancelling first stops an earlier pending load for this
                                // ImageView from landing after the new avatar.
                                ImageLoader.getInstance().cancelDisplayTask(view.avatarView);
                                ImageLoader.getInstance().displayImage(gameAccount.avatar, view.avatarView);


                                // Title stays empty when asc_title is null or empty; otherwise it
                                // is wrapped in brackets.
                                String ascTitleString = "";
                                if (gameAccount.asc_title != null && !gameAccount.asc_title.equals(""))
                                {
                                    ascTitleString = String.format("[%s]", gameAccount.asc_title);
                                }

                                String name = gameAccount.displayName();

                                // The name gets a 5-unit pad over its measured text width; the
                                // title width is its measured width as is.
                                int nameWidth = Utils.rltWidthForText(view.avatarNameLbl.getPaint(), name) + RltViewUtils.sizeForXSize(5.0);
                                int ascTitleWidth = Utils.rltWidthForText(view.ascTitleLbl.getPaint(), ascTitleString);

                                // The combined width is capped at the column width. Example:
                                // column 300, name 205, title 120 gives total min(300, 325) = 300.
                                int finalTotalWidth = Math.min(view.avatarInfoView.getRltWidth(), nameWidth + ascTitleWidth);

                                // The title keeps its full width and only the name shrinks, where
                                // the end ellipsis set in initView cuts it. In the example above
                                // nameWidth becomes 300 - 120 = 180.
                                nameWidth = finalTotalWidth - ascTitleWidth;

                                view.avatarNameLbl.setRltWidth(nameWidth);
                                view.avatarNameLbl.setText(name);
                                view.ascTitleLbl.setRltWidth(ascTitleWidth);
                                view.ascTitleLbl.setText(ascTitleString);

                                // Centres the name and title pair in the column. Example: column
                                // 300, name 105, title 60 gives total 165 and start x (300 - 165)
                                // / 2 = 67, with integer division.
                                int startNameX = (view.avatarInfoView.getRltWidth() - finalTotalWidth) / 2;

                                view.avatarNameLbl.setRltX(startNameX);
                                // The title starts exactly where the name label's width ends, at
                                // 67 + 105 = 172 in the example.
                                view.ascTitleLbl.setRltX(view.avatarNameLbl.getRltX() + nameWidth);

                                // With a null or empty status the badge is left as it was. Any
                                // other value than online shows the offline indicator.
                                if (view.gameAccount.status != null && !view.gameAccount.status.equals("")) {
                                    if (view.gameAccount.status.equals("online")) {
                                        view.statusIconView.setImageResource(R.drawable.online_indicator);
                                    } else {
                                        view.statusIconView.setImageResource(R.drawable.offline_indicator);
                                    }
                                }

                                    // States are checked in a fixed order: admin, then blocked by
                                    // you, then blocked you, then normal. The first match wins, so
                                    // an admin is shown as admin even when blocked either way.
                                    if (view.gameAccount.isAdmin()) {
                                        // Admin state: only the label, showing the game name, is
                                        // visible; the counts, separator and all buttons are
                                        // hidden, including unblock.
                                        view.blockLbl.setVisibility(View.VISIBLE);
                                        view.blockBtn.setVisibility(View.INVISIBLE);
                                        view.blockLbl.setText(String.format(Utils.localize("txt:is_admin_of_args"), view.getController().getClient().game.name));
                                        view.friendCountLbl.setVisibility(View.INVISIBLE);
                                        view.friendLbl.setVisibility(View.INVISIBLE);
                                        view.separatorView.setVisibility(View.INVISIBLE);
                                        view.addedByCountLbl.setVisibility(View.INVISIBLE);
                                        view.addedByLbl.setVisibility(View.INVISIBLE);
                                        view.friendBtn.setVisibility(View.INVISIBLE);
                                        view.moreBtn.setVisibility(View.INVISIBLE);
                                        view.chatBtn.setVisibility(View.INVISIBLE);
                                    } else if (view.gameAccount.outgoing_relationship_status != null && view.gameAccount.outgoing_relationship_status.equals("Blocked")) {
                                        // Blocked by you: the label and the centred unblock button
                                        // are shown, and everything else in the column is hidden.
                                        view.blockLbl.setVisibility(View.VISIBLE);
                                        view.blockBtn.setVisibility(View.VISIBLE);
                                        view.blockLbl.setText(Utils.localize("txt:you_block"));
                                        view.friendCountLbl.setVisibility(View.INVISIBLE);
                                        view.friendLbl.setVisibility(View.INVISIBLE);
                                        view.separatorView.setVisibility(View.INVISIBLE);
                                        view.addedByCountLbl.setVisibility(View.INVISIBLE);
                                        view.addedByLbl.setVisibility(View.INVISIBLE);
                                        view.friendBtn.setVisibility(View.INVISIBLE);
                                        view.moreBtn.setVisibility(View.INVISIBLE);
                                        view.chatBtn.setVisibility(View.INVISIBLE);
                                    } else if (view.gameAccount.incoming_relationship_status != null && view.gameAccount.incoming_relationship_status.equals("Blocked")) {
                                        // Blocked by them: the label is shown without any button,
                                        // so there is no action from this screen.
                                        view.blockLbl.setVisibility(View.VISIBLE);
                                        view.blockBtn.setVisibility(View.INVISIBLE);
                                        view.blockLbl.setText(Utils.localize("txt:blocked_by"));
                                        view.friendCountLbl.setVisibility(View.INVISIBLE);
                                        view.friendLbl.setVisibility(View.INVISIBLE);
                                        view.separatorView.setVisibility(View.INVISIBLE);
                                        view.addedByCountLbl.setVisibility(View.INVISIBLE);
                                        view.addedByLbl.setVisibility(View.INVISIBLE);
                                        view.friendBtn.setVisibility(View.INVISIBLE);
                                        view.moreBtn.setVisibility(View.INVISIBLE);
                                        view.chatBtn.setVisibility(View.INVISIBLE);
                                    } else {
                                        // Normal state restores every element the other branches
                                        // hide, so a change from blocked back to normal shows the
                                        // counts and buttons again.
                                        view.blockLbl.setVisibility(View.INVISIBLE);
                                        view.blockBtn.setVisibility(View.INVISIBLE);
                                        view.friendCountLbl.setVisibility(View.VISIBLE);
                                        view.friendLbl.setVisibility(View.VISIBLE);
                                        view.separatorView.setVisibility(View.VISIBLE);
                                        view.addedByCountLbl.setVisibility(View.VISIBLE);
                                        view.addedByLbl.setVisibility(View.VISIBLE);
                                        view.friendBtn.setVisibility(View.VISIBLE);
                                        view.moreBtn.setVisibility(View.VISIBLE);
                                        view.chatBtn.setVisibility(View.VISIBLE);

                                        // Counts are only written in this branch, so in the other
                                        // states the hidden labels keep their last text.
                                        view.friendCountLbl.setText(String.format("%d", gameAccount.friendCount()));
                                        view.addedByCountLbl.setText(String.format("%d", gameAccount.addedByCount()));

                                        // The friend button reflects only the outgoing
                                        // relationship; any value other than Friend, including
                                        // null, shows the not-friend state.
                                        if (view.gameAccount.outgoing_relationship_status != null && view.gameAccount.outgoing_relationship_status.equals("Friend")) {
                                            view.friendBtn.updateFriendButtonToFriendState();
                                        } else {
                                            view.friendBtn.updateFriendButtonToNotFriendState();
                                        }
                                    }
                                }
                            });
                            // Stops at the first matching account, so a duplicate id later in the
                            // same list is ignored.
                            break;
                        }
                    }
                }
            });

        // Load is requested after registering, so the store callback is in place when the store
        // reports the result.
        this.refreshData();
        // Subscribes to live status updates for this account and then asks for its current status
        // once; the subscription is dropped in viewWillDisappear.
        getController().getSocketManager().getSocketConnection().registerForGameAccountStatus(gameAccount.id, null);
        getController().getSocketManager().getSocketConnection().getGameAccountStatus(gameAccount.id, null);
    }

    @Override
    public void viewWillDisappear()
    {
        // Uses the token saved in viewWillAppear; the listener holds this view, so leaving it
        // registered would keep updating a hidden view.
        getController().getGameAccountStore().unregisterOnChangeEvent(gameAccountStoreToken);
        getController().getSocketManager().getSocketConnection().unregisterForGameAccountStatus(gameAccount.id, null);
    }

    /**
     * Asks the store to load the account by id. Results reach this view only through the change
     * callback registered in viewWillAppear.
     */
    public void refreshData()
    {
        getController().getGameAccountStore().gameAccountForInitialLoad(gameAccount.id);
    }


    /**
     * Shared by the friend caption and the friend count label.
     */
    private void friendListPressed()
    {
        FriendListView.showFriendListForGameAccount(gameAccount, getController());
    }

    /**
     * Shared by the added-by caption and count; pushes a list view sized to the main view's
     * content bounds.
     */
    private void addedByPressed()
    {
        AddedByListView addedByListView = new AddedByListView(getController().mainView.getContext(), getController().mainView.getContentBounds(), gameAccount, getController());
        getController().mainView.addACView(addedByListView);
    }

    /**
     * Handler for the centred unblock button shown in the blocked-by-you state.
     */
    private void unblockPressed()
    {
        final GameAccountProfileView view = this;

        // Loading state covers the request in flight so the button gives feedback before the
        // reply.
        blockBtn.updateFriendButtonToLoadingState();

        getController().getClient().opForUnblock(gameAccount, new ACClient.GameAccountErrorBlock() {
            @Override
            public void block(ACGameAccount gameAccount, GDError error) {
                // The button switches to not-blocked before the error check; on error it is put
                // back to blocked and the error is shown. The rest of the layout changes only if
                // the store later delivers the updated account.
                view.blockBtn.updateFriendButtonToNotBlockState();
                if (error != null)
                {
                    view.blockBtn.updateFriendButtonToBlockState();
                    Utils.showError(error, view.getController());
                }
            }
        });
    }


    /**
     * Menu behind the more button. It has a single block entry plus Cancel.
     */
    private void settingsPressed()
    {
        final CharSequence[] btnTitles = new CharSequence[] {Utils.localize("btn:block")};
        final GameAccountProfileView view = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(getController().getCurrentActivity())
                .setItems(btnTitles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int itemPosition) {
                        // The choice is found by comparing the tapped title with the localized
                        // string rather than by index, so both sides must use the same key.
                        String btnTitle = (String) btnTitles[itemPosition];


                        if (btnTitle.equals(Utils.localize("btn:block")))
                        {
                            // Only errors are handled here. The visible state switches to blocked
                            // only when the store callback later receives the account with
                            // outgoing status Blocked.
                            view.getController().getClient().opForBlock(view.gameAccount, new ACClient.GameAccountErrorBlock() {
                                @Override
                                public void block(ACGameAccount gameAccount, GDError error) {
                                    if (error != null) {
                                        Utils.showError(error, view.getController());
                                    }
                                }
                            });
                        }
                    }
                })
                .setNegativeButton(Utils.localize("Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert);

        builder.create().show();
    }


    /**
     * Picks the action from the outgoing relationship: Friend asks to confirm an unfriend, Blocked
     * asks to confirm an unblock, and anything else, including null, sends a friend request at
     * once.
     */
    private void friendBtnPressed()
    {
        // The null check comes first because outgoing_relationship_status may be absent.
        if (gameAccount.outgoing_relationship_status != null && gameAccount.outgoing_relationship_status.equals("Friend")) {
            final CharSequence[] btnTitles = new CharSequence[] {Utils.localize("btn:unfriend")};
            final GameAccountProfileView view = this;
            AlertDialog.Builder builder = new AlertDialog.Builder(getController().getCurrentActivity())
                    .setItems(btnTitles, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int itemPosition) {
                            String btnTitle = (String) btnTitles[itemPosition];


                            // Loading state is shown only after the unfriend choice is tapped; on
                            // error it goes back to the friend state, and success is left for the
                            // store callback to reflect.
                            if (btnTitle.equals(Utils.localize("btn:unfriend"))) {
                                view.friendBtn.updateFriendButtonToLoadingState();
                                view.getController().getClient().opForUnfriend(view.gameAccount, new ACClient.GameAccountErrorBlock() {
                                    @Override
                                    public void block(ACGameAccount gameAccount, GDError error) {
                                        if (error != null) {
                                            view.friendBtn.updateFriendButtonToFriendState();
                                            Utils.showError(error, view.getController());
                                        }
                                    }
                                });
                            }
                        }
                    })
                    .setNegativeButton(Utils.localize("Cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.setIcon(android.R.drawable.ic_dialog_alert).create().show();
        } else if (gameAccount.outgoing_relationship_status != null && gameAccount.outgoing_relationship_status.equals("Blocked")) {
            // Unblock from this button gives no loading feedback; errors are shown, and the result
            // appears only through the store callback.
            final CharSequence[] btnTitles = new CharSequence[] {Utils.localize("btn:unblock")};
            final GameAccountProfileView view = this;
            AlertDialog.Builder builder = new AlertDialog.Builder(getController().getCurrentActivity())
                    .setItems(btnTitles, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int itemPosition) {
                            String btnTitle = (String) btnTitles[itemPosition];


                            if (btnTitle.equals(Utils.localize("btn:unblock"))) {
                                view.getController().getClient().opForUnblock(view.gameAccount, new ACClient.GameAccountErrorBlock() {
                                    @Override
                                    public void block(ACGameAccount gameAccount, GDError error) {
                                        if (error != null) {
                                            Utils.showError(error, view.getController());
                                        }
                                    }
                                });
                            }
                        }
                    })
                    .setNegativeButton(Utils.localize("Cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.setIcon(android.R.drawable.ic_dialog_alert).create().show();
        }
        else {
            // Friend request with no confirmation. The button shows loading now, returns to
            // not-friend on error, and on success waits for the store callback to set the friend
            // state.
            friendBtn.updateFriendButtonToLoadingState();

            final GameAccountProfileView view = this;
            getController().getClient().opForAddFriend(gameAccount, new ACClient.GameAccountErrorBlock() {
                @Override
                public void block(ACGameAccount gameAccount, GDError error) {
                    if (error != null) {
                        view.friendBtn.updateFriendButtonToNotFriendState();
                        Utils.showError(error, view.getController());
                    }
                }
            });

        }
    }

    /**
     * Opens the chat input for this account, reusing an existing conversation when one is found
     * and otherwise starting one from a single-recipient list. The chat view is given the main
     * view's full bounds.
     */
    public void sendPrivateMessage()
    {
        ACGameAccount sendToUser = gameAccount;

        // A null result is treated as no conversation with this account yet.
        ACConversation conversation = ACConversation.conversationWithGameAccount(sendToUser, getController());
        if (conversation != null)
        {
            ChatInputView secondView = new ChatInputView(getContext(), getController().mainView.getBounds(), conversation, getController());
            getController().mainView.addACView(secondView);
        }
        else {
            // The one-element list is the recipient set for the new conversation.
            List<ACGameAccount> sentToUsers = new ArrayList<>();
            sentToUsers.add(sendToUser);
            ChatInputView secondView = new ChatInputView(getContext(), getController().mainView.getBounds(), sentToUsers, getController());
            getController().mainView.addACView(secondView);
        }

    }
}
