/*
 * Shows one conversation's messages in a bottom-anchored list and rebuilds the whole list each
 * time the message store reports a change for that conversation. initView sets up the adapter, its
 * cell-per-message-class mapping and a scroll listener that asks the store for an older page when
 * the list rests at the top. viewWillAppearOnScreen registers the store callback, and its token is
 * passed back with every page request. isLoadingMoreData is shared state: the scroll listener sets
 * it and the store's finish_get_more_messages event clears it. Cell taps go to the controller or
 * the delegate, and app lifecycle notifications re-register or unregister the store callback.
 */
package com.calvitix.avachat.components.messageview;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.AbsListView;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.chatview.GameAccountProfileView;
import com.calvitix.avachat.components.cell.AttachmentMessageCell;
import com.calvitix.avachat.components.cell.MessageCell;
import com.calvitix.avachat.components.cell.PhotoMessageCell;
import com.calvitix.avachat.components.customviews.PhotoView;
import com.calvitix.avachat.components.subclasses.GDError;
import com.calvitix.avachat.components.subclasses.RltListView;
import com.calvitix.avachat.components.thread.Dispatch;
import com.calvitix.avachat.components.utils.NotificationCenter;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.databaseobjects.ACConversation;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;
import com.calvitix.avachat.database.databaseobjects.ACMessage;
import com.calvitix.avachat.database.objects.AttachmentsMessage;
import com.calvitix.avachat.database.objects.PhotosMessage;
import com.calvitix.avachat.database.objects.TempMessage;
import com.calvitix.avachat.flux.Store.MessageStore;
import com.calvitix.avachat.network.ACClient;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The view is the delegate of all three cell types and a notification observer, so every cell tap
 * and lifecycle event is handled here.
 */
public class MessagesView extends RltListView implements PhotoMessageCell.PhotoMessageCellDelegate, MessageCell.MessageCellDelegate,
        AttachmentMessageCell.AttachmentMessageCellDelegate, NotificationCenter.Observer {

    /**
     * While true, the scroll listener sends no page request. Only a finish_get_more_messages event
     * from the store clears it.
     */
    private boolean isLoadingMoreData;
    private ACController controller;
    private MessagesViewDelegate delegate;
    /**
     * Passed both to the adapter and to ACMessage.genTailingMessagesFrom, so the grouping of
     * messages matches the layout.
     */
    private int numColumns;
    private int numPhotoColumns;
    private ACConversation conversation;
    /**
     * Token from registerOnChangeEvent. It is needed to unregister and is also sent with each
     * pagination request.
     */
    private String dispatchToken;
    /**
     * The same list object is handed to the adapter in initView, and the code updates it in place
     * with clear and addAll before notifyDataSetChanged.
     */
    private List messages;
    private MessagesAdapter messagesAdapter;

    /**
     * Photo rows always use 3 columns; only the column count for other messages is configurable.
     */
    public MessagesView(Context context, int[] rect, int numColumns, ACController controller) {
        super(context, rect);
        this.controller = controller;
        this.numColumns = numColumns;
        numPhotoColumns = 3;
        initView();
    }

    /**
     * Uses 2 columns for other messages and 3 for photos.
     */
    public MessagesView(Context context, int[] rect, ACController controller) {
        super(context, rect);
        this.controller = controller;
        this.numColumns = 2;
        numPhotoColumns = 3;
        initView();
    }

    public MessagesViewDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(MessagesViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Both constructors call this after assigning controller and numColumns, because the adapter
     * and the observer registrations read those fields.
     */
    public void initView() {
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setDivider(null);
        this.setDividerHeight(0);
        this.setCacheColorHint(Color.TRANSPARENT);
        this.setPadding(RltViewUtils.pxFromDp(5), RltViewUtils.pxFromDp(0), RltViewUtils.pxFromDp(5), RltViewUtils.pxFromDp(0));
        this.setClipToPadding(false);
        // Stacking from the bottom together with TRANSCRIPT_MODE_NORMAL keeps the newest messages
        // in view and scrolls to new rows only when the last row was already visible.
        this.setStackFromBottom(true);
        this.setTranscriptMode(TRANSCRIPT_MODE_NORMAL);
        this.messages = new ArrayList(100);
        Context context = this.getContext();
        // Only the width is set; the other three entries stay 0.
        int[] rect = new int[4];
        rect[2] = getRltWidth();
        messagesAdapter = new MessagesAdapter(context, rect, this.messages, this, controller);
        messagesAdapter.numColumns = numColumns;
        messagesAdapter.photoNumColumns = numPhotoColumns;
        // Plain and temporary (unsent) messages share MessageCell, while photo and attachment
        // messages get their own cells.
        messagesAdapter.registerCellClass(MessageCell.class, ACMessage.class);
        messagesAdapter.registerCellClass(MessageCell.class, TempMessage.class);
        messagesAdapter.registerCellClass(PhotoMessageCell.class, PhotosMessage.class);
        messagesAdapter.registerCellClass(AttachmentMessageCell.class, AttachmentsMessage.class);
        this.setAdapter(messagesAdapter);
        final MessagesView messagesView = this;
        this.setOnScrollListener(new OnScrollListener() {

            private int currentFirstVisibleItem;
            private int currentVisibleItemCount;
            private int currentScrollState;
            private int totalItemCount;

            // Records the latest position so the idle check can tell whether the first row is
            // showing.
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

            // Loads older messages once scrolling stops at the top of the list
            private void isScrollCompleted() {
                // For example, if a fling ends with row 0 visible, state IDLE triggers one
                // request. Later idle events at the top do nothing until the flag is cleared.
                if (this.currentScrollState == SCROLL_STATE_IDLE && this.currentFirstVisibleItem == 0
                        && !messagesView.isLoadingMoreData) {
                    messagesView.isLoadingMoreData = true;
                    messagesView.loadMoreData();
                }
            }
        });
        // Each registration has a matching removal in close.
        this.controller.getNotificationCenter().addObserver(this, "will_enter_foreground");
        this.controller.getNotificationCenter().addObserver(this, "will_resign_active");
        this.controller.getNotificationCenter().addObserver(this, "clean_data_notification");

    }

    /**
     * Must run before loadMoreData so dispatchToken holds a valid registration. It is paired with
     * viewWillDisappearOnScreen.
     */
    public void viewWillAppearOnScreen() {
        final MessagesView messagesView = this;
        this.dispatchToken = this.controller.getMessageStore().registerOnChangeEvent(new MessageStore.PayloadBlock() {
            @Override
            public void block(AbstractMap<String, Object> payload) {
                // A payload whose data map has a conversation_id is a message update. Otherwise it
                // is a control event identified by its type.
                Long conversationId = ((AbstractMap<String, Long>) payload.get("data")).get("conversation_id");
                if (conversationId != null) {
                    if (messagesView.conversation != null) {
                        // Updates for any other conversation are ignored.
                        if (conversationId.equals(messagesView.conversation.id)) {
                            List<ACMessage> messages = (List<ACMessage>) ((AbstractMap<String, Object>) payload.get("data")).get("message");
                            for (ACMessage message : messages) {
                                // If any message has no author, return leaves the whole callback,
                                // so the entire update is dropped.
                                if (message.author == null) {
                                    return;
                                }
                            }
                            // The tail grouping is computed on the callback's thread. Only the
                            // list swap runs on the main queue.
                            final List<ACMessage> tailingIncludedMessages = ACMessage.genTailingMessagesFrom(messages, messagesView.numColumns, messagesView.numPhotoColumns);
                            Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                                @Override
                                public void execute() {
                                    int index = messagesView.getFirstVisiblePosition();
                                    // Keeps the same row in view after older messages are
                                    // prepended. For example, with 20 rows shown and 40 arriving,
                                    // the offset is 20, so if row 0 was first visible the
                                    // selection moves to row 20.
                                    int offset = tailingIncludedMessages.size() - messagesView.messages.size();
                                    messagesView.messages.clear();
                                    messagesView.messages.addAll(tailingIncludedMessages);
                                    messagesView.messagesAdapter.notifyDataSetChanged();
                                    if (offset != 0) {
                                        messagesView.setSelection(index + offset);
                                    }
                                }

                            });
                        }
                    }
                } else {
                    String type = (String) ((AbstractMap<String, Object>) payload.get("data")).get("type");
                    if (type != null) {
                        if (type.equals("finish_get_more_messages")) {
                            // Allows the scroll listener to request the next page.
                            messagesView.isLoadingMoreData = false;
                        } else if (type.equals("clean_up")) {
                            // The list and adapter are touched only on the main queue.
                            Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                                @Override
                                public void execute() {
                                    messagesView.messages.clear();
                                    messagesView.messagesAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }

            }
        });
    }

    /**
     * Only the store callback is removed here; the notification observers stay until close.
     */
    public void viewWillDisappearOnScreen() {
        this.controller.getMessageStore().unregisterOnChangeEvent(this.dispatchToken);
    }

    /**
     * Full teardown, covering both the store callback and the three notification observers.
     */
    public void close() {
        this.controller.getMessageStore().unregisterOnChangeEvent(this.dispatchToken);
        this.controller.getNotificationCenter().removeObserver(this, "clean_data_notification");
        this.controller.getNotificationCenter().removeObserver(this, "will_enter_foreground");
        this.controller.getNotificationCenter().removeObserver(this, "will_resign_active");
    }

    /**
     * Results come back through the change callback registered in viewWillAppearOnScreen.
     */
    public void loadMoreData() {
        this.controller.getMessageStore().messagesForPaginateFromConversation(this.conversation, this.dispatchToken);
    }

    /**
     * When switching from conversation A to B, A's last view date is marked first, then B is
     * loaded and marked. On the first call only B is marked, and refreshing the same conversation
     * marks nothing.
     */
    public void refreshData(ACConversation conversation) {
        if (this.conversation != null && !this.conversation.id.equals(conversation.id)) {
            this.markLastViewDateForConversation();
        }
        if (conversation != null) {
            Log.d("avachat", String.format("conversation id %d", conversation.id));
            ACConversation oldConversation = this.conversation;
            this.conversation = conversation;
            // Loaded messages arrive asynchronously through the registered store callback, not as
            // a return value.
            this.controller.getMessageStore().messagesForInitialLoadFromConversation(conversation);
            if (oldConversation == null || !oldConversation.id.equals(conversation.id)) {
                this.markLastViewDateForConversation();
            }
        }
    }

    private void markLastViewDateForConversation() {
        if (this.conversation != null) {
            // The conversation is captured in a final local so the callback updates the one that
            // was sent, even if this.conversation changes in the meantime.
            final ACConversation conversation = this.conversation;
            final MessagesView messagesView = this;
            this.controller.getClient().opForMarkLastView(conversation, new ACClient.ErrorBlock() {
                @Override
                public void block(GDError err) {
                    if (err != null) {
                        // err:no_conversation is silently ignored, and any other error is shown to
                        // the user.
                        if (!err.getMessage().equals("err:no_conversation")) {
                            Utils.showError(err, controller);
                        }
                    } else {
                        // The local last_view_date is written only after the server accepts the
                        // mark, using the device clock.
                        messagesView.controller.getDatabase().updateObject(conversation, "last_view_date", new Date(), null);
                    }
                }
            });
        }
    }

    public void addNewMessage(TempMessage tempMessage) {
        this.controller.getMessageStore().addTempMessage(tempMessage);
    }

    @Override
    public void didTapAttachment(AttachmentMessageCell attachmentMessageCell, Map<String, String> data) {
        // Only the type and id entries of the tapped attachment's data are used.
        this.controller.didTapOnAttachment(data.get("type"), data.get("id"));
    }

    @Override
    public void requestAttachmentObjectFromAttachmentData(Map<String, Object> data, ACController.AttachmentObjectBlock callBack) {
        this.controller.requestAttachmentObjectFromAttachmentData(data, callBack);
    }

    @Override
    public void didTapImageLink(MessageCell messageCell, String url) {
        // Opens a full-screen photo viewer sized to the main view's bounds. didTapImageUrl does
        // the same for photo cells.
        PhotoView photoView = new PhotoView(this.getContext(), this.controller.mainView.getBounds(), this.controller);
        photoView.setImageUrl(url);
        this.controller.mainView.addACView(photoView);
    }

    @Override
    public void didTapGameAccount(MessageCell messageCell, ACGameAccount gameAccount) {
        GameAccountProfileView.showProfileFor(gameAccount, this.controller);
    }

    @Override
    public void didTapTempMessage(MessageCell messageCell, TempMessage tempMessage) {
        // The delegate is optional; without one the tap does nothing.
        if (this.delegate != null) {
            this.delegate.didTapTempMessage(tempMessage);
        }
    }

    @Override
    public void didTapImageUrl(PhotoMessageCell messageCell, String url) {
        PhotoView photoView = new PhotoView(this.getContext(), this.controller.mainView.getBounds(), this.controller);
        photoView.setImageUrl(url);
        this.controller.mainView.addACView(photoView);
    }

    @Override
    public void receiveNotification(String key, Object object) {
        // Forgetting the conversation means a later resign does not mark it and a later foreground
        // does not reload it.
        if (key.equals("clean_data_notification")) {
            this.conversation = null;
        } else if (key.equals("will_resign_active")) {
            // The last view date is marked before the store callback is dropped.
            this.markLastViewDateForConversation();
            viewWillDisappearOnScreen();
        } else if (key.equals("will_enter_foreground")) {
            // Re-registers the store callback first, so the reload's results are delivered.
            this.viewWillAppearOnScreen();
            if (this.conversation != null) {
                this.refreshData(this.conversation);
            }
        }
    }

    /**
     * The owner implements this and attaches it through setDelegate.
     */
    public interface MessagesViewDelegate {

        public void didFinishLoadingMessageWithError(GDError error);

        public void didTapTempMessage(TempMessage tempMessage);
    }
}
