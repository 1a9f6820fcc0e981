/*
 * Shows one game account's friends as a pull-to-refresh list, with a left column of search, post
 * and invite buttons. refreshData fetches the list through the client, stores the results in
 * dataArray, and handleReceiveGameAccountData expands them into alteredArray, the list the adapter
 * draws. While the view is shown, viewWillAppear keeps a game-account store listener that merges
 * updated accounts into the list and refreshes the title count. viewWillDisappear removes that
 * listener using the saved token, so the two calls must stay paired. The cell delegate callbacks
 * open photo viewers, profiles, chats or an action menu for a friend.
 */
package com.calvitix.avachat.chatview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.calvitix.avachat.R;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.cell.AttachmentStatusCell;
import com.calvitix.avachat.components.cell.GameAccountStatusCell;
import com.calvitix.avachat.components.cell.PhotoStatusCell;
import com.calvitix.avachat.components.customviews.PhotoView;
import com.calvitix.avachat.components.messageview.MessagesAdapter;
import com.calvitix.avachat.components.subclasses.ACView;
import com.calvitix.avachat.components.subclasses.FakeRltView;
import com.calvitix.avachat.components.subclasses.GDError;
import com.calvitix.avachat.components.subclasses.RltButton;
import com.calvitix.avachat.components.subclasses.RltListView;
import com.calvitix.avachat.components.subclasses.RltSwipeRefreshLayout;
import com.calvitix.avachat.components.subclasses.RltTextView;
import com.calvitix.avachat.components.thread.Dispatch;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.database.GDDatabaseObject;
import com.calvitix.avachat.database.databaseobjects.ACConversation;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;
import com.calvitix.avachat.database.objects.AttachmentsMessage;
import com.calvitix.avachat.database.objects.PhotosMessage;
import com.calvitix.avachat.flux.Store.GameAccountStore;
import com.calvitix.avachat.network.ACClient;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Acts as delegate for the search view and for the three cell types; `this` is handed to
 * MessagesAdapter so the cells can call back here.
 */
public class FriendListView extends ACView implements SearchFriendView.SearchFriendViewDelegate, PhotoStatusCell.PhotoStatusCellDelegate, AttachmentStatusCell.AttachmentStatusCellDelegate, GameAccountStatusCell.GameAccountStatusCellDelegate {
	private Future operation;
	private RltListView listView;
	private RltSwipeRefreshLayout refreshControl;
	private FakeRltView leftColumnView;
	private RltButton searchIconBtn;
	private RltButton createStatusBtn;
	private int numAttachmentColumns;
	private int numPhotosColumns;
	private boolean isLoadingMoreData;
	private ACGameAccount gameAccount;
	/**
	 * Raw account list from the last fetch or store merge; it is never drawn directly, only
	 * expanded into alteredArray.
	 */
	private List dataArray;
	/**
	 * The same list instance the adapter was built with, so it is cleared and refilled in place;
	 * assigning a new list would leave the adapter showing the old one.
	 */
	private List alteredArray;
    private MessagesAdapter statusAdapter;
    /**
     * Written by each successful fetch from the response's next link.
     */
    private String nextUrl;
    private Set idSet = new HashSet();
    private RltTextView titleLbl;
    /**
     * Token returned by registerOnChangeEvent, kept so viewWillDisappear can remove the same
     * listener.
     */
    private String gameAccountToken;
    private int friendCount;

    private RltButton inviteBtn;

    /**
     * Only builds the views; no data is requested until viewWillAppear runs refreshData.
     */
    public FriendListView(Context context, int[] frame, ACGameAccount account, ACController controller){
        super(context, frame, controller);
        gameAccount = account;
        initView();
    }

    private void initView() {
        showBackBtn = true;
        hideNavigationBar = false;

        // These counts go both to the adapter and to genTailingMessagesFrom, so the generated rows
        // and the cells that draw them use the same column numbers.
        numPhotosColumns = 3;
        numAttachmentColumns = 2;

        // settings title
        titleLbl = new RltTextView(getContext(), new int[] {
                RltViewUtils.sizeForXSize(54),
                RltViewUtils.sizeForYSize(6.5),
                getRltWidth() - RltViewUtils.sizeForXSize(54),
                RltViewUtils.sizeForYSize(28.5)
        });
        titleLbl.setTextColor(Color.WHITE);
        titleLbl.setText(Utils.localize("txt:status_list_args_loading"));
        titleLbl.setLightFont();
        titleLbl.setFontSize(24);
        addView(titleLbl);

        // init refreshControl
        refreshControl = new RltSwipeRefreshLayout(getContext(), new int[] {
                RltViewUtils.sizeForXSize(38.5),
                RltViewUtils.sizeForYSize(41),
                getRltWidth() - RltViewUtils.sizeForXSize(38.5),
                getRltHeight() - RltViewUtils.sizeForYSize(41) - RltViewUtils.sizeForYSize(6)
        });
        // Final alias so the anonymous listeners below can reach this view's private fields and
        // methods.
        final FriendListView friendListView = this;
        refreshControl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                friendListView.refreshData();
            }
        });
        addView(refreshControl);

        // init listView
        listView = new RltListView(getContext(), refreshControl.getBounds());
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setClipToPadding(false);
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes alteredArray, the adapter's expanded list, not dataArray,
                // because the generated rows need not line up with the raw accounts.
                Object obj = friendListView.alteredArray.get(position);
                if (obj instanceof ACGameAccount) {
                    ACGameAccount gameAccount = (ACGameAccount)obj;
                    // Only a tap on the signed-in user's own row opens the status composer; taps
                    // on other rows do nothing here.
                    if(gameAccount.id.equals(friendListView.getController().getClient().gameAccount.id))
                        friendListView.createStatusPressed();
                }
            }
        });
        refreshControl.addView(listView);

        // statusAdapter
        alteredArray = new ArrayList(100);
        statusAdapter = new MessagesAdapter(getContext(), new int[]{0, 0, getRltWidth(), 0}, alteredArray, this, this.getController());
        statusAdapter.numColumns = numAttachmentColumns;
        statusAdapter.photoNumColumns = numPhotosColumns;
        // Tells the adapter which cell class draws each item class: accounts, photo messages and
        // attachment messages.
        statusAdapter.registerCellClass(GameAccountStatusCell.class, ACGameAccount.class);
        statusAdapter.registerCellClass(PhotoStatusCell.class, PhotosMessage.class);
        statusAdapter.registerCellClass(AttachmentStatusCell.class, AttachmentsMessage.class);

        listView.setAdapter(statusAdapter);
        // Keeps the latest scroll position so the check on a state change can see which item is at
        // the top.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int currentFirstVisibleItem;
            private int currentVisibleItemCount;
            private int currentScrollState;
            private int totalItemCount;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.totalItemCount = totalItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.currentScrollState = scrollState;
                this.isScrollCompleted();
            }

            private void isScrollCompleted() {
                // Fires only when scrolling has stopped with item 0 as the first visible row; the
                // isLoadingMoreData flag stops repeated calls while it stays true.
                if (currentScrollState == SCROLL_STATE_IDLE && this.currentFirstVisibleItem == 0) {
                    // scrolling stopped at the top of the list: load more items
                    if(!friendListView.isLoadingMoreData){
                        friendListView.isLoadingMoreData = true;
                        friendListView.loadMoreData();
                    }
                }
            }
        });
        // init left operation column
        leftColumnView = new FakeRltView(getContext(), new int[] {
                0, 0,
                RltViewUtils.sizeForXSize(54),
                getRltHeight()
        });
        addView(leftColumnView);

        // init search btn
        searchIconBtn = new RltButton(getContext(), new int[]{
                leftColumnView.getRltWidth() / 2 - RltViewUtils.sizeForXSize(23) / 2,
                RltViewUtils.sizeForYSize(11.5),
                RltViewUtils.sizeForXSize(23),
                RltViewUtils.sizeForXSize(23)
        });
        searchIconBtn.setBackgroundResource(R.drawable.search_icon);
        searchIconBtn.setText(Utils.localize("btn:search"));
        searchIconBtn.setFontSize(7);
        searchIconBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                friendListView.searchFriendPressed();
            }
        });
        leftColumnView.addView(searchIconBtn);


        // One step below the search button, where a step is the button size (23) plus a gap of 17
        // scaled units.
        createStatusBtn = new RltButton(getContext(), new int[]{
                leftColumnView.getRltWidth() / 2 - RltViewUtils.sizeForXSize(23) / 2,
                RltViewUtils.sizeForYSize(11.5) + RltViewUtils.sizeForXSize(23) + RltViewUtils.sizeForYSize(17),
                RltViewUtils.sizeForXSize(23),
                RltViewUtils.sizeForXSize(23)
        });
        createStatusBtn.setBackgroundResource(R.drawable.create_status_btn);
        createStatusBtn.setText(Utils.localize("btn:post"));
        createStatusBtn.setFontSize(7);
        createStatusBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                friendListView.createStatusPressed();
            }
        });
        leftColumnView.addView(createStatusBtn);



        // Two steps below the search button, using the same button size plus gap spacing.
        inviteBtn = new RltButton(getContext(), new int[]{
                leftColumnView.getRltWidth() / 2 - RltViewUtils.sizeForXSize(23) / 2,
                RltViewUtils.sizeForYSize(11.5) + (RltViewUtils.sizeForXSize(23) + RltViewUtils.sizeForYSize(17)) * 2,
                RltViewUtils.sizeForXSize(23),
                RltViewUtils.sizeForXSize(23)
        });
        inviteBtn.setBackgroundResource(R.drawable.fb_btn);
        inviteBtn.setText(Utils.localize("btn:invite"));
        inviteBtn.setFontSize(7);
        inviteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // show my invite friends list
                InvitePeopleView.showInviteView(friendListView.getController());
            }
        });
        leftColumnView.addView(inviteBtn);
    }

	private void loadMoreData(){
	}

	/**
	 * Asynchronous; the callback below does the work when the response arrives.
	 */
	private void refreshData(){

        final FriendListView friendListView = this;
        final ACClient.ListNextUrlErrorBlock callBack = new ACClient.ListNextUrlErrorBlock() {
            @Override
            public void block(List<GDDatabaseObject> results, String nextUrl, long count, GDError error) {

                // Stops the spinner first, so a failed request also ends the pull-to-refresh.
                friendListView.refreshControl.setRefreshing(false);
                if(error != null){
                    // On error the current rows stay; only a successful response replaces
                    // dataArray.
                    Utils.showError(error, friendListView.getController());
                }else {
                    friendListView.nextUrl = nextUrl;
                    friendListView.dataArray = results;
                    friendListView.handleReceiveGameAccountData();
                }
            }
        };

        // The path is built from the shown account's id; for example an id of 42 gives
        // "game_account/42/friend/list/". The returned Future is kept in operation.
        this.operation = this.getController().getClient().opForRelativeUrlList(ACGameAccount.class,
                String.format("game_account/%d/friend/list/", gameAccount.id), callBack);
	}

    /**
     * For the signed-in user's own account, switches to the main view's friend view instead of
     * pushing a new one; any other account gets a new FriendListView sized to the content bounds.
     */
    public static void showFriendListForGameAccount(ACGameAccount gameAccount, ACController controller){

        if(gameAccount.id.equals(controller.getClient().gameAccount.id)){
            controller.mainView.switchToFriendView();
        }else {
            FriendListView friendView = new FriendListView(controller.mainView.getContext(), controller.mainView.getContentBounds(), gameAccount, controller);
            controller.mainView.addACView(friendView);
        }
    }

    /**
     * Passes this view as the delegate, so a chosen result comes back through
     * finishSelectingFriend.
     */
    private void searchFriendPressed() {
        SearchFriendView searchFriendView = new SearchFriendView(getContext(), this.navigationView.getBounds(), gameAccount, this.getController());
        searchFriendView.setDelegate(this);
        this.navigationView.addACView(searchFriendView);
    }

    /**
     * Puts the status composer into this view's navigation view, over the list.
     */
    private void createStatusPressed() {
        StatusInputView inputView = new StatusInputView(getContext(), this.navigationView.getBounds(), this.getController());
        this.navigationView.addView(inputView);
    }

    /**
     * Replaces the shown account and fetches again, so the request uses the new account's id.
     */
    public void updateGameAccount(ACGameAccount gameAccount) {
        this.gameAccount = gameAccount;
        this.refreshData();
    }

    @Override
    public void viewWillAppear() {
        // Registers the store listener before fetching, and keeps the token for viewWillDisappear.
        final FriendListView friendListView = this;
        this.gameAccountToken = this.getController().getGameAccountStore().registerOnChangeEvent(new GameAccountStore.PayloadBlock() {
            @Override
            public void block(AbstractMap<String, Object> payload) {

                // Two branches: when the list is the signed-in user's own, accounts that are no
                // longer friends are also dropped; for anyone else's list only the fields are
                // updated.
                if(friendListView.gameAccount.id.equals(friendListView.getController().getClient().gameAccount.id)){
                    // Expects the payload as data → game_account → list of accounts; these
                    // unchecked casts throw ClassCastException if the payload has another shape.
                    List<ACGameAccount> gameAccounts = (List<ACGameAccount>)((AbstractMap<String, Object>)payload.get("data")).get("game_account");
                    // A new list holding the same account objects, which is swapped into dataArray
                    // later on the main queue.
                    final List<ACGameAccount> alreadyInTableGameAccounts = new ArrayList<ACGameAccount>();
                    if(friendListView.dataArray != null && friendListView.dataArray.size() > 0)
                        alreadyInTableGameAccounts.addAll(friendListView.dataArray);

                    boolean needReload = false;
                    List<ACGameAccount> notFriendAnymoreAccounts = new ArrayList<ACGameAccount>();
                    for(final ACGameAccount updatedAccount: gameAccounts){
                        for(ACGameAccount alreadyInTableGameAccount: alreadyInTableGameAccounts) {
                            if (alreadyInTableGameAccount.id.equals(updatedAccount.id)) {
                                // Updates the shared account object in place, so the change is
                                // already visible through dataArray before the swap.
                                alreadyInTableGameAccount.applyDataFromObject(updatedAccount);

                                // check if this already become not friend anymore
                                if(alreadyInTableGameAccount.outgoing_relationship_status == null ||
                                        !(alreadyInTableGameAccount.outgoing_relationship_status.equals("Friend") ||
                                        alreadyInTableGameAccount.id.equals(friendListView.getController().getClient().gameAccount.id))){
                                    notFriendAnymoreAccounts.add(alreadyInTableGameAccount);

                                }
                                // Any match triggers a rebuild; break stops after the first row
                                // with this id, so later rows with the same id are not updated.
                                needReload = true;
                                break;
                            }
                        }

                        // Only the shown account's own update with a friend count changes the
                        // title; the text change is posted to the main queue.
                        if(updatedAccount.id.equals(friendListView.gameAccount.id) && updatedAccount.friend_count != null) {
                            Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                                @Override
                                public void execute() {
                                    friendListView.titleLbl.setText(String.format(Utils.localize("txt:status_list_args"), updatedAccount.friend_count));
                                }
                            });
                        }
                    }

                    // Removal happens after the loops, because removing from the list while
                    // iterating it would throw ConcurrentModificationException.
                    alreadyInTableGameAccounts.removeAll(notFriendAnymoreAccounts);
                    // Updates for accounts that are not in the list cause no rebuild; they can
                    // still change the title.
                    if(needReload) {
                        Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                            @Override
                            public void execute() {
                                friendListView.dataArray = alreadyInTableGameAccounts;
                                friendListView.handleReceiveGameAccountData();
                            }
                        });
                    }
                }else {
                    // Same merge as the branch above, but list membership is left as fetched.
                    List<ACGameAccount> gameAccounts = (List<ACGameAccount>) ((AbstractMap<String, Object>) payload.get("data")).get("game_account");
                    final List<ACGameAccount> alreadyInTableGameAccounts = new ArrayList<ACGameAccount>();
                    if (friendListView.dataArray != null && friendListView.dataArray.size() > 0)
                        alreadyInTableGameAccounts.addAll(friendListView.dataArray);

                    boolean needReload = false;
                    for (final ACGameAccount updatedAccount : gameAccounts) {
                        for (ACGameAccount alreadyInTableGameAccount : alreadyInTableGameAccounts) {
                            if (alreadyInTableGameAccount.id.equals(updatedAccount.id)) {
                                alreadyInTableGameAccount.applyDataFromObject(updatedAccount);
                                needReload = true;
                                break;
                            }
                        }

                        if(updatedAccount.id.equals(friendListView.gameAccount.id) && updatedAccount.friend_count != null) {
                            Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                                @Override
                                public void execute() {
                                    friendListView.titleLbl.setText(String.format(Utils.localize("txt:status_list_args"), updatedAccount.friend_count));
                                }
                            });
                        }
                    }

                    if(needReload) {
                        Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                            @Override
                            public void execute() {
                                friendListView.dataArray = alreadyInTableGameAccounts;
                                friendListView.handleReceiveGameAccountData();
                            }
                        });
                    }
                }
            }
        });

        // Each time the view appears, the full list is fetched again.
        this.refreshData();
    }

    @Override
    public void viewWillDisappear() {
        // Removes the listener registered in viewWillAppear, so updates no longer reach a hidden
        // view.
        this.getController().getGameAccountStore().unregisterOnChangeEvent(this.gameAccountToken);
    }

    /**
     * Rebuilds the displayed rows from dataArray and the column counts, then tells the adapter to
     * redraw.
     */
    private void handleReceiveGameAccountData() {

        this.alteredArray.clear();
        this.alteredArray.addAll(ACGameAccount.genTailingMessagesFrom(this.dataArray, this.numAttachmentColumns, this.numPhotosColumns));
        this.statusAdapter.notifyDataSetChanged();
    }

    @Override
    public void didTapAttachment(AttachmentStatusCell cell, Map<String, String> attachmentData) {
        // Passes the attachment's type and id strings to the controller, which decides what to
        // open.
        this.getController().didTapOnAttachment(attachmentData.get("type"), attachmentData.get("id"));
    }

    @Override
    public void requestAttachmentObjectFromAttachmentData(Map<String, Object> attachmentData, ACController.AttachmentObjectBlock callBack) {
        // Lets cells load attachment objects through the controller, which answers through the
        // given callBack.
        this.getController().requestAttachmentObjectFromAttachmentData(attachmentData, callBack);
    }

    /**
     * The photo viewer covers the whole main view, not just this view's bounds.
     */
    @Override
    public void didTapImageUrl(PhotoStatusCell cell, String imageUrl) {
        // show a photoView to display given photo
        PhotoView photoView = new PhotoView(getContext(), getController().mainView.getBounds(), getController());
        photoView.setImageUrl(imageUrl);
        getController().mainView.addACView(photoView);
    }

    @Override
    public void finishSelectingFriend(SearchFriendView searchView, ACGameAccount gameAccount) {
        GameAccountProfileView.showProfileFor(gameAccount, this.getController());
    }

    @Override
    public void didTapImageLink(GameAccountStatusCell cell, String imageLink) {

        // show a photoView to display given photo
        PhotoView photoView = new PhotoView(getContext(), getController().mainView.getBounds(), getController());
        photoView.setImageUrl(imageLink);
        getController().mainView.addACView(photoView);
    }

    @Override
    public void didTapGameAccount(GameAccountStatusCell cell, ACGameAccount gameAccount) {
        GameAccountProfileView.showProfileFor(gameAccount, this.getController());
    }

    /**
     * The menu depends on the relationship: a friend gets Unfriend and Block, anyone else gets Add
     * friend and Block.
     */
    @Override
    public void morePressed(final ACGameAccount gameAccount) {
        if(gameAccount.outgoing_relationship_status != null && gameAccount.outgoing_relationship_status.equals("Friend")) {
            final CharSequence[] btnTitles = new CharSequence[]{Utils.localize("btn:unfriend"), Utils.localize("btn:block")};
            final FriendListView friendListView = FriendListView.this;
            AlertDialog.Builder builder = new AlertDialog.Builder(getController().getCurrentActivity())
                    .setItems(btnTitles, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which indexes btnTitles, and the choice is matched by comparing its
                            // text with the same localized strings.
                            String btnTitle = (String) btnTitles[which];
                            if (btnTitle.equals(Utils.localize("btn:unfriend"))) {
                                // The callback only reports errors; on success nothing changes in
                                // this view here.
                                friendListView.getController().getClient().opForUnfriend(gameAccount, new ACClient.GameAccountErrorBlock() {
                                    @Override
                                    public void block(ACGameAccount gameAccount, GDError error) {
                                        if (error != null)
                                            Utils.showError(error, friendListView.getController());
                                    }
                                });
                            } else if (btnTitle.equals(Utils.localize("btn:block"))) {
                                friendListView.getController().getClient().opForBlock(gameAccount, new ACClient.GameAccountErrorBlock() {
                                    @Override
                                    public void block(ACGameAccount gameAccount, GDError error) {
                                        if (error != null)
                                            Utils.showError(error, friendListView.getController());
                                    }
                                });
                            }
                        }
                    }).setNegativeButton(Utils.localize("Cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            // The dialog is created and shown right away, inside the current activity.
            builder.setIcon(android.R.drawable.ic_dialog_alert).create().show();
        }else{
            final CharSequence[] btnTitles = new CharSequence[]{Utils.localize("btn:add_friend"), Utils.localize("btn:block")};
            final FriendListView friendListView = FriendListView.this;
            // Same menu as above, with Add friend in place of Unfriend.
            AlertDialog.Builder builder = new AlertDialog.Builder(getController().getCurrentActivity())
                    .setItems(btnTitles, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String btnTitle = (String) btnTitles[which];
                            if (btnTitle.equals(Utils.localize("btn:add_friend"))) {
                                friendListView.getController().getClient().opForAddFriend(gameAccount, new ACClient.GameAccountErrorBlock() {
                                    @Override
                                    public void block(ACGameAccount gameAccount, GDError error) {
                                        if (error != null)
                                            Utils.showError(error, friendListView.getController());
                                    }
                                });
                            } else if (btnTitle.equals(Utils.localize("btn:block"))) {
                                friendListView.getController().getClient().opForBlock(gameAccount, new ACClient.GameAccountErrorBlock() {
                                    @Override
                                    public void block(ACGameAccount gameAccount, GDError error) {
                                        if (error != null)
                                            Utils.showError(error, friendListView.getController());
                                    }
                                });
                            }
                        }
                    }).setNegativeButton(Utils.localize("Cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            builder.setIcon(android.R.drawable.ic_dialog_alert).create().show();
        }
    }

    @Override
    public void sendPrivateMessagePressed(ACGameAccount gameAccount) {
        // An existing conversation with this account is opened directly; when there is none, the
        // chat input view is started with the account as its only recipient.
        ACConversation conversation = ACConversation.conversationWithGameAccount(gameAccount, this.getController());
        if(conversation != null){
            ChatInputView chatInputView = new ChatInputView(this.getContext(), this.getController().mainView.getBounds(), conversation, this.getController());
            this.getController().mainView.addACView(chatInputView);
        }else {
            List<ACGameAccount> sentToUsers = new ArrayList<ACGameAccount>();
            sentToUsers.add(gameAccount);
            ChatInputView chatInputView = new ChatInputView(this.getContext(), this.getController().mainView.getBounds(), sentToUsers, this.getController());
            this.getController().mainView.addACView(chatInputView);
        }

    }
}
