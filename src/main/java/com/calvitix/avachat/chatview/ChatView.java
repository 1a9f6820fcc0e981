/*
 * Builds a three-column chat screen: the left column has buttons that open people search, a picker
 * for starting a conversation and an invite screen. The middle column lists the current server's
 * conversations, with pull-to-refresh and paging when scrolled to the bottom. The right column
 * shows the selected conversation's messages, a tap-to-compose bar and an action menu. Network
 * calls only fetch pages and ask the socket for conversation status; the shared `conversations`
 * list is refilled by the conversation store callback registered in viewWillAppear. viewWillAppear
 * registers both store callbacks and ends with refreshData; viewWillDisappear and close unregister
 * them.
 */
package com.calvitix.avachat.chatview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.calvitix.avachat.R;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.cell.ConversationCell;
import com.calvitix.avachat.components.imagepickerview.ImagePickerView;
import com.calvitix.avachat.components.listview.CellDataAdapter;
import com.calvitix.avachat.components.messageview.MessagesView;
import com.calvitix.avachat.components.subclasses.ACView;
import com.calvitix.avachat.components.subclasses.FakeRltView;
import com.calvitix.avachat.components.subclasses.GDError;
import com.calvitix.avachat.components.subclasses.RltButton;
import com.calvitix.avachat.components.subclasses.RltListView;
import com.calvitix.avachat.components.subclasses.RltSwipeRefreshLayout;
import com.calvitix.avachat.components.subclasses.RltTextView;
import com.calvitix.avachat.components.subclasses.RltView;
import com.calvitix.avachat.components.thread.Dispatch;
import com.calvitix.avachat.components.thread.DispatchQueue;
import com.calvitix.avachat.components.utils.NotificationCenter;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.database.GDDatabase;
import com.calvitix.avachat.database.database.GDDatabaseObject;
import com.calvitix.avachat.database.databaseobjects.ACConversation;
import com.calvitix.avachat.database.databaseobjects.ACGame;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;
import com.calvitix.avachat.database.databaseobjects.ACMessage;
import com.calvitix.avachat.database.databaseobjects.ACServer;
import com.calvitix.avachat.database.objects.TempMessage;
import com.calvitix.avachat.flux.Store.ConversationStore;
import com.calvitix.avachat.flux.Store.MessageStore;
import com.calvitix.avachat.network.ACClient;
import com.calvitix.avachat.network.ACSocketConnection;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

public class ChatView extends ACView implements GameAccountPickerView.GameAccountPickerViewDelegate, MessagesView.MessagesViewDelegate, NotificationCenter.Observer, ImagePickerView.ImagePickerViewDelegate {

    private FakeRltView leftColumnView;
    private RltButton searchIconBtn;
    private RltButton addBtn;
    private RltButton inviteBtn;
    private FakeRltView midColumnView;
    private RltSwipeRefreshLayout swipeRefresh;
    private RltListView conversationTableView;
    private RltTextView gameNameLbl;

    /**
     * Currently selected conversation; while null the input bar and action button are kept
     * invisible and the action menu does nothing.
     */
    private ACConversation conversation;
    /**
     * Snapshot of the client's game taken in refreshData, compared on the next call to detect a
     * game switch.
     */
    private ACGame game;
    /**
     * Snapshot of the client's server; its id also filters conversation store payloads for other
     * servers.
     */
    private ACServer server;

    /**
     * The same list instance is handed to the adapter, so clearing or filling it and then calling
     * notifyDataSetChanged is how the table is updated.
     */
    private List<ACConversation> conversations;

    // right column
    private FakeRltView rightColumnView;
    private RltView textFieldHolderView;
    private RltTextView textField;
    private MessagesView messagesView;
    private RltButton actionBtn;

    private CellDataAdapter conversationAdapter;
    /**
     * In-flight list request, cancelled before a new first-page or next-page request replaces it.
     */
    private Future operation;
    /**
     * URL of the next page of conversations; null or empty means there is nothing more to load.
     */
    private String nextUrl;
    /**
     * Set while a next page is loading so the scroll listener does not start another load.
     */
    private boolean isLoadingMoreData;

    /**
     * Tokens returned by the stores' registerOnChangeEvent, needed to unregister the callbacks
     * later.
     */
    private String conversationStoreChangeToken;
    private String messageStoreChangeToken;

    // pickers for selecting users
    private GameAccountPickerView addMoreToConversationView;
    private GameAccountPickerView createConversationPickerView;

    /**
     * The whole view hierarchy is built at construction, before the view appears.
     */
    public ChatView(Context context, int[] frame, ACController controller){
        super(context, frame, controller);
        this.initView(context);
    }

    public void initView(final Context context) {
        final ChatView chatView = this;

        this.showBackBtn = false;
        this.hideNavigationBar = false;
        int width = this.getRltWidth();
        int height = this.getRltHeight();

        // Left column is 54 scaled units wide; the middle column's x is taken from its width.
        int[] leftColumnFrame = {0, 0, RltViewUtils.sizeForXSize(54), height};
        this.leftColumnView = new FakeRltView(context, leftColumnFrame);
        this.addView(this.leftColumnView);

        // Icon is centred in the column: x is half the column width minus half the icon width,
        // e.g. at scale one 54/2 - 23/2 = 27 - 11 = 16 with integer division.
        int[] searchIconFrame = {this.leftColumnView.getRltWidth() / 2 - RltViewUtils.sizeForXSize(23) / 2, RltViewUtils.sizeForYSize(11.5), RltViewUtils.sizeForXSize(23), RltViewUtils.sizeForXSize(23)};
        searchIconBtn = new RltButton(context, searchIconFrame);
        this.searchIconBtn.setBackgroundResource(R.drawable.search_icon);
        this.searchIconBtn.setText(Utils.localize("btn:search"));
        this.searchIconBtn.setFontSize(7);
        this.searchIconBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchPeopleView searchPeopleView = new SearchPeopleView(chatView.getContext(), chatView.navigationView.getBounds(), chatView.getController());
                chatView.navigationView.addACView(searchPeopleView);
            }
        });
        this.leftColumnView.addView(this.searchIconBtn);

        // Second icon sits one icon height plus a 17-unit gap below the first icon's top.
        int[] addIconFrame = {this.leftColumnView.getRltWidth() / 2 - RltViewUtils.sizeForXSize(23) / 2, RltViewUtils.sizeForYSize(11.5) + RltViewUtils.sizeForXSize(23) + RltViewUtils.sizeForYSize(17), RltViewUtils.sizeForXSize(23), RltViewUtils.sizeForXSize(23)};
        addBtn = new RltButton(context, addIconFrame);
        this.addBtn.setBackgroundResource(R.drawable.add_icon);
        this.addBtn.setText(Utils.localize("btn:new"));
        this.addBtn.setFontSize(7);
        this.addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new picker is created on each tap and stored, so the identity check in
                // finishSelectingUsers matches the latest one.
                createConversationPickerView = new GameAccountPickerView(chatView.getContext(), chatView.navigationView.getBounds(), chatView.getController());
                createConversationPickerView.setDelegate(chatView);
                chatView.navigationView.addACView(createConversationPickerView);
            }
        });
        this.leftColumnView.addView(this.addBtn);

        // Third icon is offset by two steps of icon height plus gap from the first icon's top.
        int[] inviteIconFrame = {this.leftColumnView.getRltWidth() / 2 - RltViewUtils.sizeForXSize(23) / 2, RltViewUtils.sizeForYSize(11.5) + (RltViewUtils.sizeForXSize(23) + RltViewUtils.sizeForYSize(17)) * 2, RltViewUtils.sizeForXSize(23), RltViewUtils.sizeForXSize(23)};
        inviteBtn = new RltButton(context, inviteIconFrame);
        this.inviteBtn.setBackgroundResource(R.drawable.fb_btn);
        this.inviteBtn.setText(Utils.localize("btn:invite"));
        this.inviteBtn.setFontSize(7);
        this.inviteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InvitePeopleView.showInviteView(chatView.getController());
            }
        });
        this.leftColumnView.addView(this.inviteBtn);

        // Middle column begins at the left column's right edge and is 211.5 scaled units wide.
        int[] midColumnFrame = {this.leftColumnView.getRltWidth(), 0, RltViewUtils.sizeForXSize(211.5), this.getRltHeight()};
        this.midColumnView = new FakeRltView(context, midColumnFrame);
        this.addView(this.midColumnView);

        int[] gameNameFrame = {0, RltViewUtils.sizeForYSize(6.5), this.midColumnView.getRltWidth(), RltViewUtils.sizeForYSize(28.5)};
        this.gameNameLbl = new RltTextView(context, gameNameFrame);
        this.gameNameLbl.setTextColor(ACController.gameNameColor);
        this.gameNameLbl.setLightFont();
        this.gameNameLbl.setFontSize(22);
        this.midColumnView.addView(this.gameNameLbl);

        // Swipe area starts below the game label (6.5 margin plus 35) and takes the column height
        // minus the label height and top margin.
        int[] swipeRefreshFrame = {0, RltViewUtils.sizeForYSize(35) + RltViewUtils.sizeForYSize(6.5), this.midColumnView.getRltWidth(), this.midColumnView.getRltHeight() - this.gameNameLbl.getRltHeight() - RltViewUtils.sizeForYSize(6.5)};
        this.swipeRefresh = new RltSwipeRefreshLayout(context, swipeRefreshFrame);
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                chatView.refreshConversationData();
            }
        });
        this.midColumnView.addView(this.swipeRefresh);

        int[] conversationTableFrame = {0, 0, this.swipeRefresh.getRltWidth(), this.swipeRefresh.getRltHeight()};
        this.conversationTableView = new RltListView(context, conversationTableFrame);
        this.conversationTableView.setDivider(null);
        this.conversationTableView.setDividerHeight(0);
        this.conversationTableView.setCacheColorHint(Color.TRANSPARENT);
        // Extra bottom padding with clipping off lets the last row scroll up clear of the bottom
        // edge while rows still draw over the padding.
        this.conversationTableView.setPadding(0, 0, 0, RltViewUtils.pxFromDp(50));
        this.conversationTableView.setClipToPadding(false);
        // Records the latest scroll position and, once scrolling stops, checks whether the bottom
        // was reached.
        this.conversationTableView.setOnScrollListener(new AbsListView.OnScrollListener() {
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
                if (this.currentScrollState == SCROLL_STATE_IDLE) {
                    // Bottom test: e.g. 20 rows with 8 visible triggers when the first visible
                    // index is 12 (20 - 8 <= 12) but not at 11.
                    if (this.totalItemCount - this.currentVisibleItemCount <= this.currentFirstVisibleItem) {
                        // Prevents a second page load while one is running; loadMoreData clears
                        // the flag when it finishes or returns early.
                        if (!chatView.isLoadingMoreData) {
                            chatView.loadMoreData();
                        }
                    }
                }
            }
        });
        this.swipeRefresh.addView(this.conversationTableView);

        this.conversations = new ArrayList<ACConversation>(100);
        // The adapter frame gives each conversation cell the list width and a height of 50 scaled
        // units.
        int[] conversationAdapterFrame = {0, 0, this.conversationTableView.getRltWidth(), RltViewUtils.sizeForYSize(50.0)};
        this.conversationAdapter = new CellDataAdapter(context, conversationAdapterFrame, ConversationCell.class, this.conversations);
        this.conversationTableView.setAdapter(this.conversationAdapter);
        this.conversationTableView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        this.conversationTableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                // Marks the tapped row as selected for the adapter; notifyDataSetChanged below
                // redraws the rows.
                chatView.conversationAdapter.selectedObject = parent.getItemAtPosition(position);

                // The adapter is built on this list, so the row position indexes it directly.
                chatView.conversation = chatView.conversations.get(position);
                final DispatchQueue backgroundQueue = new DispatchQueue("");
                // Message loading is pushed to a background queue; the task reads
                // chatView.conversation when it runs, not when the row was tapped.
                Dispatch.dispatchAsync(backgroundQueue, new Dispatch.Executor() {
                    @Override
                    public void execute() {
                        chatView.messagesView.refreshData(chatView.conversation);
                    }
                });
                chatView.conversationAdapter.notifyDataSetChanged();
            }
        });

        // Right column fills the remaining width: x is the middle column's right edge and width is
        // the total width minus that edge.
        int[] rightColumnFrame = {this.midColumnView.getMaxRltX(), 0, width - this.midColumnView.getMaxRltX(), this.getRltHeight()};
        this.rightColumnView = new FakeRltView(this.getContext(), rightColumnFrame);
        this.addView(this.rightColumnView);

        // Input bar sits 15 units from the left and 12.5 above the bottom: y = column height - 29
        // - 12.5. It stays hidden until a conversation is selected.
        int[] textFieldHolderFrame = {RltViewUtils.sizeForXSize(15), this.rightColumnView.getRltHeight() - RltViewUtils.sizeForYSize(29) - RltViewUtils.sizeForYSize(12.5), RltViewUtils.sizeForXSize(274.5), RltViewUtils.sizeForYSize(29)};
        this.textFieldHolderView = new RltView(this.getContext(), textFieldHolderFrame);
        this.textFieldHolderView.setVisibility(View.INVISIBLE);
        this.textFieldHolderView.setBackgroundResource(R.drawable.round_corner_border_gray);
        // The bar is not an editor; tapping it opens ChatInputView on the navigation view for the
        // current conversation.
        this.textFieldHolderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatInputView chatInputView = new ChatInputView(chatView.getContext(), chatView.navigationView.getBounds(), chatView.conversation, chatView.getController());
                chatView.navigationView.addACView(chatInputView);
            }
        });
        this.rightColumnView.addView(this.textFieldHolderView);

        int[] textFieldFrame = {RltViewUtils.sizeForXSize(10.5), 0, this.textFieldHolderView.getRltWidth(), this.textFieldHolderView.getRltHeight()};
        // Shows only the localized placeholder text in the placeholder colour.
        this.textField = new RltTextView(this.getContext(), textFieldFrame);
        this.textField.setGravity(Gravity.CENTER_VERTICAL);
        this.textField.setPadding(RltViewUtils.pxFromDp(5), RltViewUtils.pxFromDp(5), RltViewUtils.pxFromDp(5), RltViewUtils.pxFromDp(5));
        this.textField.setLightFont();
        this.textField.setFontSize(13);
        // Centres the placeholder vertically inside the 29-unit bar.
        this.textField.setRltCenterY(this.textFieldHolderView.getRltHeight() / 2);
        this.textField.setTypeface(ACController.getTypeface());
        this.textField.setText(Utils.localize("ph:type_message"));
        this.textField.setTextColor(ACController.placeHolderTextColor);
        this.textFieldHolderView.addView(this.textField);

        // Messages fill the column above the input bar, leaving 16 units between them.
        int[] messagesViewFrame = {0, 0, this.rightColumnView.getRltWidth(), this.rightColumnView.getRltHeight() - this.textFieldHolderView.getRltHeight() - RltViewUtils.sizeForYSize(16)};
        this.messagesView = new MessagesView(this.getContext(), messagesViewFrame, 1, this.getController());
        this.messagesView.setDelegate(this);
        this.rightColumnView.addView(this.messagesView);

        // Action button is pinned top right: x = column width - 23 - 13.5 margin, y = 13.5.
        int[] actionBtnFrame = {this.rightColumnView.getRltWidth() - RltViewUtils.sizeForXSize(23) - RltViewUtils.sizeForXSize(13.5), RltViewUtils.sizeForXSize(13.5), RltViewUtils.sizeForXSize(23), RltViewUtils.sizeForXSize(23)};
        actionBtn = new RltButton(this.getContext(), actionBtnFrame);
        actionBtn.setVisibility(View.INVISIBLE);
        actionBtn.setBackgroundResource(R.drawable.chat_settings_fullview);
        actionBtn.setText(Utils.localize("btn:menu"));
        actionBtn.setFontSize(7);

        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chatView.actionPressed();
            }
        });
        rightColumnView.addView(actionBtn);

        // This observer lives as long as the view; it is removed in close, not in
        // viewWillDisappear.
        this.getController().getNotificationCenter().addObserver(this, "clean_data_notification");
    }

    public void viewDidAppear() {}

    /**
     * Syncs game and server with the client, drops the selection when either changed, reloads or
     * hides the message side, then starts a store load and a network refresh.
     */
    public void refreshData() {
        boolean needRefresh = false;
        if (this.game != null) {
            // On the first call the stored game is null, so no comparison is made and the
            // selection is kept.
            if (!this.game.id.equals(this.getController().getClient().game.id)) {
                needRefresh = true;
            }
        }
        this.game = this.getController().getClient().game;
        if (this.server != null) {
            if (!this.server.id.equals(this.getController().getClient().server.id)) {
                needRefresh = true;
            }
        }
        this.server = this.getController().getClient().server;

        // Switching game or server invalidates the selected conversation, which belongs to the old
        // one.
        if (needRefresh) {
            this.conversation = null;
        }

        if (this.conversation != null) {
            this.messagesView.refreshData(this.conversation);
        } else {
            this.conversation = null;
            this.textFieldHolderView.setVisibility(View.INVISIBLE);
            this.actionBtn.setVisibility(View.INVISIBLE);
        }
        if (this.server != null) {
            // Asks the store for the server's conversations; the store change callback registered
            // in viewWillAppear then fills the list.
            this.getController().getConversationStore().conversationsForInitialLoad(this.server);
        }
        this.refreshConversationData();

        // Expects the client's game to be set; a game named "chess" is shown as "CHESS:".
        this.gameNameLbl.setText(String.format("%s:", ChatView.this.game.name.toUpperCase()));
    }

    /**
     * Registers both store callbacks and then calls refreshData, so the payloads produced by that
     * refresh reach the callbacks.
     */
    @Override
    public void viewWillAppear() {
        // When a ChatInputView is on top of the navigation stack, its conversation becomes the
        // selection here.
        if (this.navigationView.viewStack.size() > 1) {
            if (this.navigationView.viewStack.get(this.navigationView.viewStack.size() - 1) instanceof ChatInputView) {
                ChatInputView chatInputView = (ChatInputView) this.navigationView.viewStack.get(this.navigationView.viewStack.size() - 1);
                this.conversation = chatInputView.getConversation();
            }
        }

        this.messagesView.viewWillAppearOnScreen();

        final ChatView chatView = this;
        this.conversationStoreChangeToken = this.getController().getConversationStore().registerOnChangeEvent(new ConversationStore.PayloadBlock() {
            @Override
            public void block(final AbstractMap<String, Object> payload) {
                // A "clean_up" payload empties the list and selection; other payloads carry a
                // server id and the full conversation list for it.
                String type = (String) ((AbstractMap) payload.get("data")).get("type");
                if (type != null && type.equals("clean_up")) {
                    chatView.conversation = null;
                    chatView.conversations.clear();
                    ChatView.this.setSelectedConversation();
                    chatView.conversationAdapter.notifyDataSetChanged();
                } else {
                    // Payloads for other servers are ignored; this comparison needs the stored
                    // server to be set.
                    final Long server_id = (Long) ((AbstractMap) payload.get("data")).get("server_id");
                    if (server_id.equals(chatView.server.id)) {
                        // The list and adapter are updated on the main queue.
                        Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                            @Override
                            public void execute() {
                                // Each payload replaces the whole list rather than merging, and a
                                // payload with no conversation entry leaves it empty.
                                chatView.conversations.clear();
                                Object conversationObject = ((AbstractMap) payload.get("data")).get("conversation");
                                if (conversationObject != null) {
                                    chatView.conversations.addAll((List) conversationObject);
                                }
                                // Keeps an existing selection, or selects the first conversation
                                // when there is none.
                                ChatView.this.setSelectedConversation();
                                chatView.conversationAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        });
        // For messages in the open conversation, advances its last_view_date so the newest message
        // counts as seen.
        this.messageStoreChangeToken = this.getController().getMessageStore().registerOnChangeEvent(new MessageStore.PayloadBlock() {
            @Override
            public void block(final AbstractMap<String, Object> payload) {
                Long conversationId = (Long) ((AbstractMap) payload.get("data")).get("conversation_id");
                if (conversationId != null && chatView.conversation != null && conversationId.equals(chatView.conversation.id)) {
                    List messages = (List) ((AbstractMap) payload.get("data")).get("message");
                    // Takes the last entry of the payload as the newest message, so the list must
                    // be non-empty.
                    ACMessage newestMessage = (ACMessage) messages.get(messages.size() - 1);
                    // Updates only when the conversation was never viewed or the newest message is
                    // later than the stored view date.
                    if (chatView.conversation.last_view_date == null || newestMessage.created_at.compareTo(chatView.conversation.last_view_date) > 0) {
                        Date willBeUpdateToDate = new Date();

                        // Uses the later of now and the message time, e.g. a message stamped a
                        // minute ahead of the device clock sets the date to its own time.
                        if (willBeUpdateToDate.compareTo(newestMessage.created_at) < 0) {
                            willBeUpdateToDate = newestMessage.created_at;
                        }

                        chatView.getController().getDatabase().updateObject(chatView.conversation, "last_view_date", willBeUpdateToDate, null);
                    }
                }
            }
        });
        this.refreshData();
    }

    /**
     * Unregisters the store callbacks; the notification observer stays registered until close.
     */
    @Override
    public void viewWillDisappear() {
        this.messagesView.viewWillDisappearOnScreen();
        this.getController().getConversationStore().unregisterOnChangeEvent(this.conversationStoreChangeToken);
        this.getController().getMessageStore().unregisterOnChangeEvent(this.messageStoreChangeToken);
    }

    /**
     * Full teardown: stops the message view and removes every registration made by initView and
     * viewWillAppear.
     */
    public void close() {
        this.messagesView.viewWillDisappearOnScreen();
        this.getController().getNotificationCenter().removeObserver(this, "clean_data_notification");
        this.getController().getConversationStore().unregisterOnChangeEvent(this.conversationStoreChangeToken);
        this.getController().getMessageStore().unregisterOnChangeEvent(this.messageStoreChangeToken);
    }

    /**
     * Cancels any running request (including a page load), resets the paging flag and fetches the
     * first page; results are not put in the list here.
     */
    public void refreshConversationData() {
        if (this.operation != null)
            this.operation.cancel(true);
        this.isLoadingMoreData = false;

        final ChatView chatView = this;
        this.operation = this.getController().getClient().opForList(ACConversation.class, new ACClient.ListNextUrlErrorBlock() {
            @Override
            public void block(List<GDDatabaseObject> results, String nextUrl, long total, GDError error) {
                if (error != null) {
                    chatView.swipeRefresh.setRefreshing(false);
                    Utils.showError(error, chatView.getController());
                } else {
                    // The first page's next URL replaces any previous paging position.
                    chatView.nextUrl = nextUrl;

                    if (results.size() > 0) {
                        // For a non-empty page the socket is asked for the conversations' status,
                        // and the spinner stops only once that call answers.
                        chatView.getController().getSocketManager().getSocketConnection().getConversationStatus(results, new ACSocketConnection.ConversationListErrorBlock() {

                            @Override
                            public void block(List conversations, GDError error) {
                                chatView.swipeRefresh.setRefreshing(false);
                                if (error != null) {
                                    Utils.showError(error, chatView.getController());
                                }
                            }
                        });
                    } else {
                        // An empty first page stops the spinner at once.
                        chatView.swipeRefresh.setRefreshing(false);
                    }
                }
            }
        });
    }

    /**
     * Fetches the page at nextUrl; returns at once when there is no next page or a pull-to-refresh
     * is running.
     */
    public void loadMoreData() {
        if (this.nextUrl == null || this.nextUrl.length() == 0 || this.swipeRefresh.isRefreshing()) {
            this.isLoadingMoreData = false;
            return;
        }

        this.isLoadingMoreData = true;
        // nextUrl is only set inside a finished request's callback, so a request has been assigned
        // to operation by the time this runs.
        this.operation.cancel(true);
        final ChatView chatView = this;
        this.operation = this.getController().getClient().opForList(ACConversation.class, this.nextUrl, new ACClient.ListNextUrlErrorBlock() {
            @Override
            public void block(List<GDDatabaseObject> results, String nextUrl, long total, GDError error) {
                if (error != null) {
                    chatView.isLoadingMoreData = false;
                    Utils.showError(error, chatView.getController());
                } else if (results.size() > 0) {
                    chatView.getController().getSocketManager().getSocketConnection().getConversationStatus(results, new ACSocketConnection.ConversationListErrorBlock() {
                        @Override
                        public void block(List conversations, GDError error) {
                            // The flag is cleared only after the socket status answer, keeping the
                            // scroll listener quiet until then.
                            chatView.isLoadingMoreData = false;
                            if (error != null) {
                                Utils.showError(error, chatView.getController());
                            } else {
                                // nextUrl advances only on success; after a failure the same page
                                // is requested again on the next scroll to the bottom.
                                chatView.nextUrl = nextUrl;
                            }
                        }
                    });
                } else {
                    // An empty page ends paging for this pass without changing nextUrl.
                    chatView.isLoadingMoreData = false;
                }
            }
        });
    }


    /**
     * With no selection, picks the first conversation, loads its messages and shows the input
     * controls, or hides them when the list is empty. With a selection, it only re-marks that
     * selection in the adapter.
     */
    private void setSelectedConversation() {
        if (this.conversation == null) {
            if (this.conversations.size() > 0) {
                this.conversation = this.conversations.get(0);
                this.messagesView.refreshData(this.conversation);
                this.conversationAdapter.selectedObject = this.conversation;
                this.conversationAdapter.notifyDataSetChanged();

                this.textFieldHolderView.setVisibility(View.VISIBLE);
                this.actionBtn.setVisibility(View.VISIBLE);
            } else {
                this.textFieldHolderView.setVisibility(View.INVISIBLE);
                this.actionBtn.setVisibility(View.INVISIBLE);
            }
        } else {
            this.conversationAdapter.selectedObject = this.conversation;
            this.conversationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows a menu whose items depend on the conversation type; a conversation typed "left" only
     * gets an error.
     */
    public void actionPressed() {
        if (this.conversation == null)
            return;

        if (this.conversation.conversation_type != null && this.conversation.conversation_type.equals("left")) {
            Utils.showError(new GDError("err:no_conversation"), this.getController());
            return;
        }

        final ChatView chatView = this;

        // An unrecognised type keeps this empty array, so the dialog shows only the Cancel button.
        CharSequence[] btnTitles = {};
        if ("group".equals(this.conversation.conversation_type)) {
            btnTitles = new CharSequence[]{Utils.localize("btn:add_user"), Utils.localize("btn:people"), Utils.localize("btn:change_group_avatar"), Utils.localize("btn:change_name"), Utils.localize("btn:leave_group")};
        } else if("guild".equals(this.conversation.conversation_type)) {
            // For guilds the rank must be non-null; only owners also get the avatar change.
            if (this.conversation.rank.equals("owner")) {
                btnTitles = new CharSequence[]{Utils.localize("btn:people"), Utils.localize("btn:change_guild_avatar")};
            } else {
                btnTitles = new CharSequence[]{Utils.localize("btn:people")};
            }
        } else if ("one_one".equals(this.conversation.conversation_type)) {
            btnTitles = new CharSequence[]{Utils.localize("btn:add_user"), Utils.localize("btn:profile")};
        } else if ("admin".equals(this.conversation.conversation_type)) {
            btnTitles = new CharSequence[]{Utils.localize("btn:profile")};
        }
        final CharSequence[] finalBtnTitles = btnTitles;
        new AlertDialog.Builder(this.getController().getCurrentActivity())
                .setItems(btnTitles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Items differ per type, so the choice is matched by localized title
                        // rather than index; titles are localized the same way when built and
                        // compared.
                        String btnTitle = (String) finalBtnTitles[i];
                        if (btnTitle.equals(Utils.localize("btn:add_user"))) {
                            // Opens the picker on the main view with this view as delegate;
                            // finishSelectingUsers recognises it by identity.
                            chatView.addMoreToConversationView = new GameAccountPickerView(chatView.getContext(), chatView.navigationView.getBounds(), chatView.getController());
                            chatView.addMoreToConversationView.setDelegate(chatView);
                            chatView.getController().mainView.addACView(chatView.addMoreToConversationView);
                        } else if (btnTitle.equals(Utils.localize("btn:people"))) {
                            PeopleListView peopleListView = new PeopleListView(chatView.getContext(), chatView.navigationView.getContentBounds(), chatView.conversation, chatView.getController());
                            chatView.getController().mainView.addACView(peopleListView);
                        } else if (btnTitle.equals(Utils.localize("btn:change_group_avatar")) || btnTitle.equals(Utils.localize("btn:change_guild_avatar"))) {
                            ImagePickerView imagePickerView = new ImagePickerView(chatView.getContext(), chatView.navigationView.getBounds(), chatView.getController());
                            imagePickerView.setNeedThumbnail(true);
                            imagePickerView.delegate = chatView;
                            chatView.getController().mainView.addACView(imagePickerView);
                            imagePickerView.associateObject = chatView.conversation;
                        } else if (btnTitle.equals(Utils.localize("btn:change_name"))) {
                            // Empty or cancelled input is ignored; the local record is renamed
                            // first and the server is told in its completion.
                            Utils.displayPlainTextDialog(chatView.getController().getCurrentContext(), Utils.localize("btn:change_name"), "", new Utils.PlainTextInputBlock() {
                                @Override
                                public void block(final String text) {
                                    if (text != null && text.length() > 0) {
                                        chatView.getController().getDatabase().updateObject(chatView.conversation, "name", text, new GDDatabase.Completion() {
                                            @Override
                                            public void completion() {
                                                chatView.getController().getSocketManager().getSocketConnection().updateConversationName(text, chatView.conversation.id, new ACClient.ErrorBlock() {
                                                    @Override
                                                    public void block(GDError error) {
                                                        // A server error is shown, but the local name set
                                                        // above is not reverted.
                                                        if (error != null) {
                                                            Utils.showError(error, chatView.getController());
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }
                            });
                        } else if (btnTitle.equals(Utils.localize("btn:profile"))) {
                            // Shows the other participant: game_account1 unless it is the current
                            // user, in which case game_account2.
                            ACGameAccount gameAccount = chatView.conversation.game_account1;
                            if (gameAccount != null && gameAccount.id.equals(chatView.getController().getClient().gameAccount.id)) {
                                gameAccount = chatView.conversation.game_account2;
                            }
                            if (gameAccount != null) {
                                GameAccountProfileView.showProfileFor(gameAccount, chatView.getController());
                            }
                        } else if (btnTitle.equals(Utils.localize("btn:leave_group"))) {
                            // Asks the server to remove the current user's account from the
                            // conversation; no local state is changed here.
                            chatView.getController().getSocketManager().getSocketConnection().removeGameAccount(chatView.getController().getClient().gameAccount.id, chatView.conversation.id, new ACClient.ErrorBlock() {
                                @Override
                                public void block(GDError error) {
                                    if (error != null) {
                                        Utils.showError(error, chatView.getController());
                                    }
                                }
                            });
                        }
                    }
                }).setNegativeButton(Utils.localize("Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int v) {

                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).create().show();
    }

    /**
     * Closes the picker first, then acts by which picker finished: add a single user to the
     * current conversation, or open a composer for a new conversation.
     */
    @Override
    public void finishSelectingUsers(GameAccountPickerView pickerView, List selectedUsers) {
        this.getController().mainView.popACView();
        if (pickerView == this.addMoreToConversationView) {
            // Adding needs exactly one selected user; any other count does nothing beyond closing
            // the picker.
            if (selectedUsers != null && selectedUsers.size() == 1) {
                ACGameAccount gameAccount = (ACGameAccount) selectedUsers.get(0);
                final ChatView chatView = this;
                this.getController().getSocketManager().getSocketConnection().addGameAccount(gameAccount.id, this.conversation.id, new ACSocketConnection.ConversationErrorBlock() {
                    @Override
                    public void block(ACConversation conversation, GDError error) {
                        if (error != null) {
                            Utils.showError(error, chatView.getController());
                        } else {
                            // On success the composer opens with the conversation returned by the
                            // server.
                            ChatInputView chatInputView = new ChatInputView(chatView.getContext(), chatView.navigationView.getBounds(), conversation, chatView.getController());
                            chatView.getController().mainView.addACView(chatInputView);
                        }
                    }
                });
            }
        } else if (pickerView == this.createConversationPickerView) {
            // The full selection is passed to the composer, which starts the new conversation.
            ChatInputView chatInputView = new ChatInputView(this.getContext(), this.navigationView.getBounds(), selectedUsers, this.getController());
            this.getController().mainView.addACView(chatInputView);
        }
    }

    /**
     * Message loading failures from the messages view are only reported to the user.
     */
    @Override
    public void didFinishLoadingMessageWithError(GDError error) {
        Utils.showError(error, this.getController());
    }

    /**
     * Taps on temporary messages are deliberately ignored.
     */
    @Override
    public void didTapTempMessage(TempMessage tempMessage) {

    }

    /**
     * A clean-data notification for conversations only clears the selection; the list stays until
     * the next store payload.
     */
    @Override
    public void receiveNotification(String name, Object data) {
        if ((name.equals("clean_data_notification")) && (data.equals(ACConversation.class.getSimpleName()))) {
            this.conversation = null;
        }
    }

    /**
     * Sends the picked image path as the avatar of the conversation selected now, which must be
     * non-null; errors are shown to the user.
     */
    @Override
    public void pickImage(ImagePickerView pickerView, final String imagePath) {
        final ChatView chatView = this;
        this.getController().getSocketManager().getSocketConnection().updateConversationAvatarWithImage(imagePath, chatView.conversation.id, new ACClient.ErrorBlock() {
            @Override
            public void block(GDError error) {
                if (error != null) {
                    Utils.showError(error, chatView.getController());
                }
            }
        });
    }
}
