/*
 * Shows the members of one conversation in a grid and gives each member a menu of friend, block
 * and removal actions. The grid loads from a URL built from the conversation id and calls back
 * into this view as data source and delegate. didFinishLoadingData records the loaded account ids
 * in idSet, and the store subscription uses that set to reload the grid only for changes to
 * accounts it is showing. viewWillAppear and viewWillDisappear must be paired, because the
 * subscription token saved by the first is what the second unregisters. Menu titles are localized
 * strings that handleAction compares again to pick the request it sends.
 */
package com.calvitix.avachat.chatview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.cell.GameAccountGridChatCell;
import com.calvitix.avachat.components.gridview.GDGridView;
import com.calvitix.avachat.components.subclasses.ACView;
import com.calvitix.avachat.components.subclasses.GDError;
import com.calvitix.avachat.components.subclasses.RltTextView;
import com.calvitix.avachat.components.thread.Dispatch;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.databaseobjects.ACConversation;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;
import com.calvitix.avachat.flux.Store.GameAccountStore;
import com.calvitix.avachat.network.ACClient;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PeopleListView extends ACView implements GDGridView.GDGridViewDataSource, GDGridView.GDGridViewDelegate, GameAccountGridChatCell.GameAccountGridChatCellDelegate {

    private RltTextView titleLbl;
    private GDGridView listView;
    /**
     * Ids of the accounts the grid is showing. It is rebuilt after each load and after each
     * removal, so store events for accounts that are no longer listed cause no reload.
     */
    private Set idSet = new HashSet();
    /**
     * Token returned by the store on registration. viewWillDisappear needs it to remove exactly
     * this subscription.
     */
    private String gameAccountToken;
    private ACConversation conversation;

    /**
     * initView runs before conversation is assigned, so layout code must not read conversation. It
     * is first used in viewWillAppear.
     */
    public PeopleListView(Context context, int[] frame, ACConversation conversation, ACController controller) {
        super(context, frame, controller);
        this.initView();
        this.conversation = conversation;
    }

    public void initView() {
        showBackBtn = true;
        // The title shows the loading text until didFinishLoadingData or errorWhenLoadingData
        // replaces it with a member count.
        titleLbl = new RltTextView(this.getContext(), new int[]{
                RltViewUtils.sizeForXSize(13.5), RltViewUtils.sizeForYSize(6.5),
                this.getRltWidth() - RltViewUtils.sizeForXSize(13.5), RltViewUtils.sizeForYSize(28.5)
        });
        titleLbl.setTextColor(Color.WHITE);
        titleLbl.setText(Utils.localize("txt:conversation_people_list_loading"));
        titleLbl.setLightFont();
        titleLbl.setFontSize(24);
        this.addView(titleLbl);
        // The grid is one gap of 25 plus two cell widths of 258 wide, so two 258 by 54.5 cells fit
        // side by side. Its height runs from y 41 to 6 above the bottom edge.
        listView = new GDGridView(this.getContext(), new int[]{
                RltViewUtils.sizeForXSize(13.5), RltViewUtils.sizeForYSize(41),
                RltViewUtils.sizeForXSize(25) + RltViewUtils.sizeForXSize(258)*2,
                this.getRltHeight() - RltViewUtils.sizeForYSize(41) - RltViewUtils.sizeForYSize(6)
        }, new int[]{
                0, 0, RltViewUtils.sizeForXSize(258), RltViewUtils.sizeForYSize(54.5)
        }, GameAccountGridChatCell.class, ACGameAccount.class, this, this.getController());
        // With both roles set to this view, load results, errors and cell taps all come back to
        // the methods below.
        listView.dataSource = this;
        listView.delegate = this;
        this.addView(listView);
    }

    public void viewWillAppear() {
        final PeopleListView view = this;
        // The returned token is kept so that viewWillDisappear can unregister this listener.
        this.gameAccountToken = this.getController().getGameAccountStore().registerOnChangeEvent(new GameAccountStore.PayloadBlock() {
            @Override
            public void block(AbstractMap<String, Object> payload) {
                // Changed accounts are read from the payload's "data" map under "game_account". A
                // null list is ignored, so no reload happens.
                final List<ACGameAccount> gameAccounts = (List<ACGameAccount>) ((AbstractMap<String, Object>) payload.get("data")).get("game_account");
                if (gameAccounts != null) {
                    // The reload runs on the main queue because it changes views.
                    Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                        @Override
                        public void execute() {
                            // The grid reloads at most once per event: the loop stops at the first
                            // changed id found in idSet. Example: with idSet {3, 7} and changes
                            // [5, 7], 5 misses, 7 matches, and there is one reload.
                            for (ACGameAccount gameAccount : gameAccounts) {
                                if (view.idSet.contains(gameAccount.id)) {
                                    view.listView.reloadData();
                                    break;
                                }
                            }
                        }
                    });
                }
            }
        });
        // This runs after subscribing. For conversation id 42 the URL is
        // "conversation/42/game_account/list/".
        this.listView.setUrlString(String.format("conversation/%d/game_account/list/", this.conversation.id));
    }

    public void viewWillDisappear() {
        this.getController().getGameAccountStore().unregisterOnChangeEvent(this.gameAccountToken);
    }

    @Override
    public List alterFetchData(GDGridView listView, List dataList) {
        return null;
    }

    @Override
    public void didTapCell(GDGridView listView, Object data) {
        // The grid was built with ACGameAccount as its data class, so a tapped cell's data is cast
        // to that type to open the profile.
        GameAccountProfileView.showProfileFor((ACGameAccount) data, this.getController());
    }

    @Override
    public void didFinishLoadingData(GDGridView listView, List dataList, long total) {
        // The title shows the total reported with the load, formatted into the localized pattern.
        // That total can differ from the size of dataList.
        titleLbl.setText(String.format(Utils.localize("txt:conversation_people_list_args"), total));
        // The set is cleared before refilling, so ids from an earlier load don't keep matching
        // store events.
        idSet.clear();
        for ( ACGameAccount gameAccount : (List<ACGameAccount>)dataList ) {
            idSet.add(gameAccount.id);
        }
    }

    @Override
    public void errorWhenLoadingData(GDGridView listView, GDError error) {
        // On failure the title still moves out of the loading state, showing a count of 0, and the
        // error is then shown.
        titleLbl.setText(String.format(Utils.localize("txt:conversation_people_list_args"), 0));
        Utils.showError(error, this.getController());
    }

    @Override
    public void didTapMoreBtn(final ACGameAccount gameAccount) {
        final PeopleListView view = this;
        List btnTitles = new ArrayList();
        // Menu choice by outgoing status: "Blocked" gives only unblock, "Friend" gives unfriend
        // and block, and any other value, null included, gives add friend and block.
        if (gameAccount.outgoing_relationship_status != null && gameAccount.outgoing_relationship_status.equals("Blocked")) {
            btnTitles.add(Utils.localize("btn:unblock"));
        } else if (gameAccount.outgoing_relationship_status != null && gameAccount.outgoing_relationship_status.equals("Friend")) {
            btnTitles.add(Utils.localize("btn:unfriend"));
            btnTitles.add(Utils.localize("btn:block"));
        } else {
            btnTitles.add(Utils.localize("btn:add_friend"));
            btnTitles.add(Utils.localize("btn:block"));
        }
        // Only group conversations offer removal. Example: a friend in a group gets three items:
        // unfriend, block and remove.
        if (this.conversation.conversation_type.equals("group")) {
            btnTitles.add(Utils.localize("btn:remove_from_conversation"));
        }
        // setItems takes an array, and the item index "which" maps back into this same array to
        // recover the tapped title.
        final CharSequence[] finalBtnTitles = new CharSequence[btnTitles.size()];
        for ( int i = 0; i < btnTitles.size(); ++i ) {
            finalBtnTitles[i] = (CharSequence)btnTitles.get(i);
        }
        new AlertDialog.Builder(this.getController().getCurrentActivity())
                .setItems(finalBtnTitles, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The title string is the action key, so handleAction must compare against
                        // the same localize keys used to build the list.
                        String btnTitle = (String)finalBtnTitles[which];
                        view.handleAction(btnTitle, gameAccount);
                    }
                })
                .setNegativeButton(Utils.localize("Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing.
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create()
                .show();
    }

    @Override
    public void didTapChat(ACGameAccount gameAccount) {
        // If a conversation with this account already exists it is opened. Otherwise a new chat
        // input view is created with this one account as its only recipient. Both are pushed onto
        // the main view at its bounds.
        ACConversation conversation = ACConversation.conversationWithGameAccount(gameAccount, this.getController());
        if ( conversation != null ) {
            ChatInputView chatInputView = new ChatInputView(this.getContext(), this.getController().mainView.getBounds(), conversation, this.getController());
            this.getController().mainView.addACView(chatInputView);
        }
        else {
            List<ACGameAccount> sentToUsers = new ArrayList<ACGameAccount>();
            sentToUsers.add(gameAccount);
            ChatInputView chatInputView = new ChatInputView(this.getContext(), this.getController().mainView.getBounds(), sentToUsers, this.getController());
            this.getController().mainView.addACView(chatInputView);
        }
    }

    @Override
    public void didTapProfile(ACGameAccount gameAccount) {
        GameAccountProfileView.showProfileFor(gameAccount, this.getController());
    }

    /**
     * The action is found by comparing against localized titles, and a title that matches no
     * branch does nothing. The four relationship requests report only failures. Success changes
     * nothing here directly.
     */
    public void handleAction(String action, final ACGameAccount gameAccount) {
        final PeopleListView view = this;
        if (action.equals(Utils.localize("btn:add_friend"))) {
            this.getController().getClient().opForAddFriend(gameAccount, new ACClient.GameAccountErrorBlock() {
                @Override
                public void block(ACGameAccount gameAccount, GDError error) {
                    if (error != null) {
                        Utils.showError(error, view.getController());
                    }
                }
            });
        } else if (action.equals(Utils.localize("btn:block"))) {
            this.getController().getClient().opForBlock(gameAccount, new ACClient.GameAccountErrorBlock() {
                @Override
                public void block(ACGameAccount gameAccount, GDError error) {
                    if (error != null) {
                        Utils.showError(error, view.getController());
                    }
                }
            });
        } else if (action.equals(Utils.localize("btn:unblock"))) {
            this.getController().getClient().opForUnblock(gameAccount, new ACClient.GameAccountErrorBlock() {
                @Override
                public void block(ACGameAccount gameAccount, GDError error) {
                    if (error != null) {
                        Utils.showError(error, view.getController());
                    }
                }
            });
        } else if (action.equals(Utils.localize("btn:unfriend"))) {
            this.getController().getClient().opForUnfriend(gameAccount, new ACClient.GameAccountErrorBlock() {
                @Override
                public void block(ACGameAccount gameAccount, GDError error) {
                    if (error != null) {
                        Utils.showError(error, view.getController());
                    }
                }
            });
        } else if (action.equals(Utils.localize("btn:remove_from_conversation"))) {
            // Removal goes through the socket connection with the account id and the conversation
            // id.
            this.getController().getSocketManager().getSocketConnection().removeGameAccount(gameAccount.id, this.conversation.id, new ACClient.ErrorBlock() {
                @Override
                public void block(GDError error) {
                    if (error == null) {
                        // On success, the account is taken out of the grid's own list, idSet is
                        // rebuilt from what remains, and the grid reloads without a new fetch. The
                        // title count is not changed here.
                        view.listView.dataList.remove(gameAccount);
                        view.idSet.clear();
                        for ( ACGameAccount gameAccount : (List<ACGameAccount>)view.listView.dataList ) {
                            view.idSet.add(gameAccount.id);
                        }
                        view.listView.reloadData();
                    } else {
                        Utils.showError(error, view.getController());
                    }
                }
            });
        }
    }

}
