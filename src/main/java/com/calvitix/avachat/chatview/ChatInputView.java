/*
 * Chat screen that lists a conversation's messages above an input bar and sends typed text or
 * photos, either to a bound conversation or to a single user when no conversation exists yet. Both
 * constructors build the child views through initView, then either bind a conversation or keep the
 * pending recipients and hide the menu button. Every send goes through sendMessage, which adds a
 * TempMessage to the list at once, then actualSendMessage, which passes it to the socket
 * connection. After a first message to a user, the id returned by the server loads the new
 * conversation from the database. The menu button opens a dialog whose items depend on
 * conversation_type, and the pickers it opens report back through this class's delegate methods.
 */
package com.calvitix.avachat.chatview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RelativeLayout;

import com.calvitix.avachat.R;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.imagepickerview.ImagePickerView;
import com.calvitix.avachat.components.messageview.MessageInputView;
import com.calvitix.avachat.components.messageview.MessagesView;
import com.calvitix.avachat.components.subclasses.ACView;
import com.calvitix.avachat.components.subclasses.GDError;
import com.calvitix.avachat.components.subclasses.RltButton;
import com.calvitix.avachat.components.subclasses.RltView;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.database.GDDatabase;
import com.calvitix.avachat.database.databaseobjects.ACConversation;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;
import com.calvitix.avachat.database.objects.TempMessage;
import com.calvitix.avachat.network.ACClient;
import com.calvitix.avachat.network.ACSocketConnection;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Acts as the callback target for the message list, the input bar, the account picker and the
 * image picker that it creates or opens.
 */
public class ChatInputView extends ACView implements MessagesView.MessagesViewDelegate, MessageInputView.MessageInputViewDelegate, GameAccountPickerView.GameAccountPickerViewDelegate, ImagePickerView.ImagePickerViewDelegate {

    private MessagesView messagesView;
    private RltButton backBtnForInputView;
    private RltButton actionBtn;
    private MessageInputView messageInputView;
    /**
     * Null until a conversation is bound; while it is null, willSendToUsers is the send target.
     */
    private ACConversation conversation;
    private RltView contentView;
    /**
     * Raw list of ACGameAccount recipients, set only when no existing conversation was found;
     * sends proceed only while it holds exactly one entry.
     */
    private List willSendToUsers;

    /**
     * initView must run first because it creates messagesView, which refreshData then fills.
     */
    public ChatInputView(Context context, int[] frame, ACConversation conversation, ACController controller) {
        super(context, frame, controller);
        initView();
        this.conversation = conversation;
        messagesView.refreshData(conversation);
    }

    public ChatInputView(Context context, int[] frame, List sendToUsers, ACController controller) {
        super(context, frame, controller);
        initView();
        // With exactly one recipient, an existing conversation with that account is reused; a null
        // lookup falls through to the pending-recipient path.
        if (sendToUsers.size() == 1) {
            ACConversation conversation = ACConversation.conversationWithGameAccount((ACGameAccount) sendToUsers.get(0), this.getController());
            if (conversation != null) {
                this.conversation = conversation;
                messagesView.refreshData(conversation);
                return;
            }
        }
        // The menu is hidden because actionPressed needs a conversation; actualSendMessage shows
        // it again once the first message creates one.
        this.willSendToUsers = sendToUsers;
        actionBtn.setVisibility(View.INVISIBLE);
    }

    public void initView() {
        // Inherited flags: this screen draws its own back button instead of the default one and
        // hides the navigation bar.
        showBackBtn = false;
        hideNavigationBar = true;
        //add content view
        final ChatInputView view = this;
        contentView = new RltView(getContext(), this.getBounds());
        this.addView(contentView);
        //end add content view

        //add messagesView
        messagesView = new MessagesView(getContext(), new int[]{RltViewUtils.sizeForXSize(13.5) + RltViewUtils.sizeForYSize(29), 0, getRltWidth() - RltViewUtils.sizeForXSize(13.5) - RltViewUtils.sizeForYSize(29), getRltHeight() - RltViewUtils.sizeForYSize(40)}, 3, this.getController());
        messagesView.viewWillAppearOnScreen();
        messagesView.setDelegate(this);
        contentView.addView(messagesView);
        //end add messagesView

        backBtnForInputView = new RltButton(this.getContext(), new int[]{RltViewUtils.sizeForXSize(13.5), RltViewUtils.sizeForYSize(10), RltViewUtils.sizeForYSize(29), RltViewUtils.sizeForYSize(29)});
        backBtnForInputView.setBackgroundResource(R.drawable.back_button);
        backBtnForInputView.setText(Utils.localize("btn:back"));
        backBtnForInputView.setFontSize(7);
        backBtnForInputView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Child views are closed before this screen is popped from the main view stack.
                close();
                getController().mainView.popACView();
            }
        });
        contentView.addView(backBtnForInputView);

        // The menu button sits in the same left column, 13 Y units below the back button's bottom
        // edge.
        actionBtn = new RltButton(this.getContext(), new int[]{RltViewUtils.sizeForXSize(13.5), backBtnForInputView.getMaxRltY() + RltViewUtils.sizeForYSize(13), RltViewUtils.sizeForYSize(29), RltViewUtils.sizeForYSize(29)});
        actionBtn.setBackgroundResource(R.drawable.chat_settings_fullview);
        actionBtn.setText(Utils.localize("btn:menu"));
        actionBtn.setFontSize(7);
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.actionPressed();
            }
        });
        contentView.addView(actionBtn);

        //add inputView
        messageInputView = new MessageInputView(this.getContext(), this.getBounds(), this.getController());
        // The input bar is created with the full bounds, but this rule pins it to the bottom of
        // contentView.
        messageInputView.getRltLayoutParams().addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        messageInputView.delegate = this;
        contentView.addView(messageInputView);
        //end add inputView
    }

    public ACConversation getConversation() {
        return conversation;
    }

    /**
     * Forwards to both children; the back button calls this before popping the screen.
     */
    public void close() {
        this.messagesView.close();
        messageInputView.close();
    }

    /**
     * Appearing activates the input bar, and disappearing (viewWillDisappear) deactivates it
     * again.
     */
    public void viewDidAppear() {
        this.activate();
    }

    public void viewWillDisappear() {
        this.deactivate();
    }

    public void activate() {
        this.messageInputView.activate();
    }

    public void deactivate() {
        this.messageInputView.deactivate();
    }

    public void actionPressed() {
        if (this.conversation != null) {
            // A conversation the user has left shows an error instead of the menu.
            if (this.conversation.conversation_type != null && this.conversation.conversation_type.equals("left")) {
                Utils.showError(new GDError("err:no_conversation"), this.getController());
                return;
            }
            // Stays empty for an unrecognised type, so the dialog then shows only Cancel.
            CharSequence[] btns = new CharSequence[0];
            // The input bar is deactivated before the dialog opens; nothing in this method turns
            // it back on.
            this.deactivate();
            final ChatInputView view = this;
            if ("group".equals(this.conversation.conversation_type)) {
                btns = new CharSequence[]{Utils.localize("btn:add_user"), Utils.localize("btn:people"), Utils.localize("btn:change_group_avatar"), Utils.localize("btn:change_name"), Utils.localize("btn:leave_group")};
            } else if ("guild".equals(this.conversation.conversation_type)) {
                // In a guild chat only the owner rank gets the avatar option.
                if (this.conversation.rank.equals("owner")) {
                    btns = new CharSequence[]{Utils.localize("btn:people"), Utils.localize("btn:change_guild_avatar")};
                } else {
                    btns = new CharSequence[]{Utils.localize("btn:people")};
                }
            } else if ("one_one".equals(this.conversation.conversation_type)) {
                btns = new CharSequence[]{Utils.localize("btn:add_user"), Utils.localize("btn:profile")};
            } else if ("admin".equals(this.conversation.conversation_type)) {
                btns = new CharSequence[]{Utils.localize("btn:profile")};
            }
            // Final copy of the titles so the anonymous listener can read them.
            final CharSequence[] finalBtnTitles = btns;
            new AlertDialog.Builder(this.getController().getCurrentActivity())
                    .setItems(btns, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The list differs per type, so the tapped item is matched by its
                            // localized title rather than by index. For example, in a one_one chat
                            // which=1 gives the profile title.
                            String btnTitle = (String) finalBtnTitles[which];
                            if (btnTitle.equals(Utils.localize("btn:add_user"))) {
                                // The selection returns through finishSelectingUsers.
                                GameAccountPickerView pickerView = new GameAccountPickerView(ChatInputView.this.getContext(), view.navigationView.getBounds(), view.getController());
                                pickerView.setDelegate(view);
                                view.getController().mainView.addACView(pickerView);
                            } else if (btnTitle.equals(Utils.localize("btn:people"))) {
                                PeopleListView peopleListView = new PeopleListView(ChatInputView.this.getContext(), view.navigationView.getContentBounds(), view.conversation, view.getController());
                                view.getController().mainView.addACView(peopleListView);
                            } else if (btnTitle.equals(Utils.localize("btn:change_group_avatar")) || btnTitle.equals(Utils.localize("btn:change_guild_avatar"))) {
                                // The chosen image returns through pickImage; associateObject is
                                // set after the picker is added to the main view.
                                ImagePickerView imagePickerView = new ImagePickerView(ChatInputView.this.getContext(), view.navigationView.getBounds(), view.getController());
                                imagePickerView.setNeedThumbnail(true);
                                imagePickerView.delegate = view;
                                view.getController().mainView.addACView(imagePickerView);
                                imagePickerView.associateObject = view.conversation;
                            } else if (btnTitle.equals(Utils.localize("btn:change_name"))) {
                                // Null or empty text is ignored. Otherwise the local record is
                                // renamed first, and the server is told only in the database
                                // completion.
                                Utils.displayPlainTextDialog(view.getController().getCurrentContext(), Utils.localize("btn:change_name"), "", new Utils.PlainTextInputBlock() {
                                    @Override
                                    public void block(final String text) {
                                        if (text != null && text.length() > 0) {
                                            view.getController().getDatabase().updateObject(view.conversation, "name", text, new GDDatabase.Completion() {
                                                @Override
                                                public void completion() {
                                                    view.getController().getSocketManager().getSocketConnection().updateConversationName(text, view.conversation.id, new ACClient.ErrorBlock() {
                                                        @Override
                                                        public void block(GDError error) {
                                                            if (error != null) {
                                                                Utils.showError(error, view.getController());
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    }
                                });
                            } else if (btnTitle.equals(Utils.localize("btn:profile"))) {
                                // Shows the other participant: if game_account1 is the current
                                // user, game_account2 is used instead.
                                ACGameAccount gameAccount = view.conversation.game_account1;
                                if (gameAccount != null && gameAccount.id.equals(view.getController().getClient().gameAccount.id)) {
                                    gameAccount = view.conversation.game_account2;
                                }
                                if (gameAccount != null) {
                                    GameAccountProfileView.showProfileFor(gameAccount, view.getController());
                                }
                            } else if (btnTitle.equals(Utils.localize("btn:leave_group"))) {
                                // Removes the current account from the conversation on the server;
                                // only an error is handled here.
                                view.getController().getSocketManager().getSocketConnection().removeGameAccount(view.getController().getClient().gameAccount.id, view.conversation.id, new ACClient.ErrorBlock() {
                                    @Override
                                    public void block(GDError error) {
                                        if (error != null) {
                                            Utils.showError(error, view.getController());
                                        }
                                    }
                                });
                            }
                        }
                    })
                    .setNegativeButton(Utils.localize("Cancel"), new DialogInterface.OnClickListener() {
                        // Cancel just dismisses the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create()
                    .show();
        }
    }

    /**
     * The message is shown before any network reply, so a failed send stays visible and can be
     * retried by tapping it.
     */
    public void sendMessage(TempMessage tempMessage) {
        this.messagesView.addNewMessage(tempMessage);
        this.actualSendMessage(tempMessage);
    }

    public void actualSendMessage(final TempMessage tempMessage) {
        final ChatInputView view = this;
        // A message with a conversation is sent by conversation id; otherwise it goes to the first
        // pending user, whose callback returns the new conversation's id.
        if (tempMessage.sendToConversation != null) {
            this.getController().getSocketManager().getSocketConnection().sendMessage(tempMessage, tempMessage.sendToConversation.id, new ACClient.ErrorBlock() {
                @Override
                public void block(GDError error) {
                    if (error != null) {
                        Utils.showError(error, view.getController());
                    }
                }
            });
        } else {
            this.getController().getSocketManager().getSocketConnection().sendMessage(tempMessage, ((ACGameAccount) tempMessage.willSentToUsers.get(0)).id, new ACSocketConnection.LongErrorBlock() {
                @Override
                public void block(Long id, GDError error) {
                    if (error != null) {
                        Utils.showError(error, view.getController());
                    } else {
                        // These relations are loaded together with the conversation, so its
                        // participants and latest message are ready for the list and the profile
                        // action.
                        List objectRelations = new ArrayList();
                        objectRelations.add("game_account1");
                        objectRelations.add("game_account2");
                        objectRelations.add("latest_message");
                        // Replacing the conversation makes later sends take the conversation path
                        // and enables the menu.
                        view.conversation = (ACConversation) view.getController().getDatabase().objectOfClass(ACConversation.class, objectRelations, id);
                        view.messagesView.refreshData(view.conversation);
                        view.actionBtn.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    //delegate of MessagesView
    @Override
    public void didFinishLoadingMessageWithError(GDError error) {
        // Errors from loading messages are shown to the user without further handling.
        Utils.showError(error, this.getController());
    }

    //delegate of MessagesView
    @Override
    public void didTapTempMessage(TempMessage tempMessage) {
        // Tapping an unsent message retries it; tapping a sent one reloads the list from the
        // conversation.
        if (!tempMessage.sent) {
            this.actualSendMessage(tempMessage);
        } else {
            this.messagesView.refreshData(this.conversation);
        }
    }

    //delegate of GameAccountPickerView
    @Override
    public void finishSelectingUsers(GameAccountPickerView pickerView, List selectedUsers) {
        // The picker is always popped first. Only a selection of exactly one account is acted on;
        // any other count closes the picker without doing anything else.
        this.getController().mainView.popACView();
        if (selectedUsers != null && selectedUsers.size() == 1) {
            ACGameAccount gameAccount = (ACGameAccount) selectedUsers.get(0);
            final ChatInputView view = this;
            // On success, a new ChatInputView for the returned conversation is pushed and
            // activated at once.
            this.getController().getSocketManager().getSocketConnection().addGameAccount(gameAccount.id, this.conversation.id, new ACSocketConnection.ConversationErrorBlock() {
                @Override
                public void block(ACConversation conversation, GDError error) {
                    if (error != null) {
                        Utils.showError(error, view.getController());
                    } else {
                        ChatInputView chatInputView = new ChatInputView(ChatInputView.this.getContext(), view.navigationView.getBounds(), conversation, view.getController());
                        view.getController().mainView.addACView(chatInputView);
                        chatInputView.activate();
                    }
                }
            });
        }
    }

    //delegate of MessageInputView
    public void inputWillChangeSize(MessageInputView inputView, int width, int height) {
        // contentView's height becomes the main height minus the input height, and its y then
        // equals the input height. For example, with main height 1000 and input height 300, the
        // height is 700 and y is 300. The messages view keeps its 40-unit bottom reserve inside
        // that height.
        contentView.setRltHeight(this.getController().mainView.getRltHeight() - height);
        contentView.setRltY(this.getController().mainView.getRltHeight() - contentView.getRltHeight());
        messagesView.setRltHeight(contentView.getRltHeight() - RltViewUtils.sizeForYSize(40));
    }

    @Override
    public void sendPressed(MessageInputView messageInputView, String text, List decorateData) {
        // Empty text sends nothing.
        if (text.length() == 0) {
            return;
        }
        TempMessage tempMessage = new TempMessage(this.getController());
        tempMessage.content = text;
        // Decorations are stored as a JSON array of string maps only when present; otherwise
        // decorate_data is left unset.
        if (decorateData.size() > 0) {
            String decorateString = new Gson().toJson(decorateData, new TypeToken<ArrayList<Map<String, String>>>() {
            }.getType());
            tempMessage.decorate_data = decorateString;
        }
        tempMessage.author = this.getController().getClient().gameAccount;
        tempMessage.author_id = tempMessage.author.id;
        tempMessage.created_at = new Date();
        tempMessage.updated_at = new Date();
        // The rank is copied from the conversation; a message to a pending single user uses
        // "normal".
        if (this.conversation != null) {
            tempMessage.rank = this.conversation.rank;
            tempMessage.conversation_id = this.conversation.id;
            tempMessage.sendToConversation = this.conversation;
            this.sendMessage(tempMessage);
        } else if (this.willSendToUsers.size() == 1) {
            tempMessage.rank = "normal";
            tempMessage.willSentToUsers = this.willSendToUsers;
            this.sendMessage(tempMessage);
        }
    }

    @Override
    public void sendPhotoPressed(MessageInputView messageInputView, String imagePath) {
        // The photo path is shown with placeholder text while the image uploads; unlike text,
        // there is no empty check.
        TempMessage tempMessage = new TempMessage(this.getController());
        tempMessage.imageUrl = imagePath;
        tempMessage.content = Utils.localize("txt:uploading_image...");
        tempMessage.author = this.getController().getClient().gameAccount;
        tempMessage.author_id = tempMessage.author.id;
        tempMessage.created_at = new Date();
        tempMessage.updated_at = new Date();
        if (this.conversation != null) {
            tempMessage.rank = this.conversation.rank;
            tempMessage.conversation_id = this.conversation.id;
            tempMessage.sendToConversation = this.conversation;
            this.sendMessage(tempMessage);
        } else if (this.willSendToUsers.size() == 1) {
            tempMessage.rank = "normal";
            tempMessage.willSentToUsers = this.willSendToUsers;
            this.sendMessage(tempMessage);
        }
    }

    @Override
    public void pickImage(ImagePickerView pickerView, String imagePath) {
        final ChatInputView view = this;
        // Uses the bound conversation's id; this picker is opened only from the menu, which
        // requires a conversation.
        this.getController().getSocketManager().getSocketConnection().updateConversationAvatarWithImage(imagePath, conversation.id, new ACClient.ErrorBlock() {
            @Override
            public void block(GDError error) {
                if (error != null) {
                    Utils.showError(error, view.getController());
                }
            }
        });
    }

}
