/*
 * Shows a grid of the game accounts the client has blocked, with a title that shows how many there
 * are. While visible, it listens to the game account store. A change to the client's own account
 * updates the count from its block count, and a change to any listed account reloads the grid.
 * idSet mirrors the ids in the grid and is rebuilt whenever a load finishes. Cell callbacks open
 * profiles or confirm unblock and unfriend; the request callbacks only show errors, so rows change
 * through the store.
 */
package com.calvitix.avachat.chatview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.cell.GameAccountGridCell;
import com.calvitix.avachat.components.customviews.BlockBtn;
import com.calvitix.avachat.components.customviews.FriendIconBtn;
import com.calvitix.avachat.components.gridview.GDGridView;
import com.calvitix.avachat.components.subclasses.ACView;
import com.calvitix.avachat.components.subclasses.GDError;
import com.calvitix.avachat.components.subclasses.RltTextView;
import com.calvitix.avachat.components.thread.Dispatch;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;
import com.calvitix.avachat.flux.Store.GameAccountStore;
import com.calvitix.avachat.network.ACClient;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BlockListView extends ACView implements GDGridView.GDGridViewDataSource, GDGridView.GDGridViewDelegate, GameAccountGridCell.GameAccountGridCellDelegate {

    private GDGridView listView;
    private RltTextView titleLbl;
    /**
     * Token from registerOnChangeEvent that viewWillDisappear hands back to unregister the
     * listener.
     */
    private String gameAccountToken;
    /**
     * Ids of the accounts currently loaded into the grid, used to tell whether a store change
     * touches a visible row.
     */
    private Set idSet = new HashSet();

    public BlockListView(Context context, int[] frame, ACController controller) {
        super(context, frame, controller);
        initView();
    }

    public void initView() {
        showBackBtn = true;

        //title
        titleLbl = new RltTextView(getContext(), new int[] {
                RltViewUtils.sizeForXSize(13.5), RltViewUtils.sizeForYSize(6.5),
                getRltWidth() - RltViewUtils.sizeForXSize(13.5), RltViewUtils.sizeForYSize(28.5)});
        titleLbl.setTextColor(Color.WHITE);
        titleLbl.setText(Utils.localize("txt:block_list_loading"));
        titleLbl.setLightFont();
        titleLbl.setFontSize(24);
        addView(titleLbl);

        //blocked accounts list
        listView = new GDGridView(getContext(), new int[]{
                RltViewUtils.sizeForXSize(13.5), RltViewUtils.sizeForYSize(41),
                RltViewUtils.sizeForXSize(258) * 2 + RltViewUtils.sizeForXSize(25), getRltHeight()-RltViewUtils.sizeForYSize(41)-RltViewUtils.sizeForYSize(6)},
                new int[]{0, 0, RltViewUtils.sizeForXSize(258), RltViewUtils.sizeForYSize(54.5)},
                GameAccountGridCell.class,
                ACGameAccount.class,
                this,
                getController());
        // The grid above is two 258-unit cells plus a 25-unit gap wide, starts at y 41, and stops
        // 6 units above the bottom.
        listView.dataSource = this;
        listView.delegate = this;
        addView(listView);
    }

    public void viewWillAppear() {
        // Held so the nested anonymous classes can reach this view's title and grid.
        final BlockListView view = this;
        gameAccountToken = getController().getGameAccountStore().registerOnChangeEvent(new GameAccountStore.PayloadBlock() {
            @Override
            public void block(AbstractMap<String, Object> payload) {
                // Expects the payload's "data" map to hold a "game_account" list; a null list
                // skips all work.
                final List<ACGameAccount> gameAccounts = (List) ((AbstractMap) payload.get("data")).get("game_account");
                if (gameAccounts != null) {
                    Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                        @Override
                        public void execute() {
                            for (ACGameAccount gameAccount : gameAccounts) {
                                // The count comes from the client's own account in the change, not
                                // from the grid, and is shown only when block_count is set.
                                if (gameAccount.id.equals(getController().getClient().gameAccount.id)) {
                                    if (gameAccount.block_count != null) {
                                        view.titleLbl.setText(String.format(Utils.localize("txt:block_list_args"), gameAccount.blockCount()));
                                    }
                                }

                                // The first listed account found triggers one reload and break
                                // ends the scan. Entries after it in the same batch are not
                                // checked, including the client's own account.
                                if (idSet.contains(gameAccount.id)) {
                                    view.listView.reloadData();
                                    break;
                                }
                            }
                        }
                    });
                }
            }
        });

        // Fixed source path, since the list always belongs to the signed-in client.
        listView.setUrlString("game_account/block/list/");
    }

    /**
     * Must pair with viewWillAppear, which registers a new listener on every appearance.
     */
    public void viewWillDisappear() {
        getController().getGameAccountStore().unregisterOnChangeEvent(gameAccountToken);
    }

    /**
     * This data-source hook returns null whatever objects were fetched.
     */
    public List alterFetchData(GDGridView listView, List objects) {
        return null;
    }

    public void didTapCell(GDGridView listView, Object object) {
        GameAccountProfileView.showProfileFor((ACGameAccount) object, getController());
    }

    /**
     * The title shows the total passed in, while idSet holds only the loaded objects' ids. For
     * example, total 12 with 10 objects shows 12 and tracks 10 ids.
     */
    public void didFinishLoadingData(GDGridView listView, List objects, long total) {
        titleLbl.setText(String.format(Utils.localize("txt:block_list_args"), total));
        idSet.clear();
        for (ACGameAccount gameAccount: (List<ACGameAccount>)objects) {
            idSet.add(gameAccount.id);
        }
    }

    /**
     * On failure the title reads 0 and the error is shown; idSet is left as it was.
     */
    public void errorWhenLoadingData(GDGridView listView, GDError error) {
        titleLbl.setText(String.format(Utils.localize("txt:block_list_args"), 0));
        Utils.showError(error, getController());
    }

    /**
     * Acts only when the status is "Blocked". Rows here are in idSet, so a store change for the
     * unblocked account reloads the grid; the callback itself only reports errors.
     */
    public void blockPressed(final BlockBtn blockBtn, final ACGameAccount gameAccount) {
        if (gameAccount.outgoing_relationship_status.equals("Blocked")) {
            final CharSequence[] btnTitles = new CharSequence[]{
                    Utils.localize("btn:unblock")
            };

            new AlertDialog.Builder(getController().getCurrentActivity())
                    .setItems(btnTitles, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String btnTitle = (String) btnTitles[which];
                            if (btnTitle.equals(Utils.localize("btn:unblock"))) {
                                blockBtn.updateFriendButtonToLoadingState();
                                getController().getClient().opForUnblock(gameAccount, new ACClient.GameAccountErrorBlock() {
                                    @Override
                                    public void block(ACGameAccount gameAccount, GDError error) {
                                        if (error != null) {
                                            Utils.showError(error, getController());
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
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create()
                    .show();
        }
    }

    public void actionPressed(final FriendIconBtn friendIconBtn, final ACGameAccount gameAccount) {
        // No status, null or empty, sends an add-friend request without asking. "Friend" opens an
        // unfriend confirmation, and any other status does nothing.
        if (gameAccount.outgoing_relationship_status == null || gameAccount.outgoing_relationship_status.length() == 0) {
            friendIconBtn.updateFriendButtonToLoadingState();
            getController().getClient().opForAddFriend(gameAccount, new ACClient.GameAccountErrorBlock() {
                @Override
                public void block(ACGameAccount gameAccount, GDError error) {
                    if (error != null) {
                        Utils.showError(error, getController());
                    }
                }
            });
        } else {
            if (gameAccount.outgoing_relationship_status.equals("Friend")) {
                final CharSequence[] btnTitles = new CharSequence[]{
                        Utils.localize("btn:unfriend")
                };

                new AlertDialog.Builder(getController().getCurrentActivity())
                        .setItems(btnTitles, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The tapped index picks the title back out of btnTitles, and only
                                // the unfriend label starts the request.
                                String btnTitle = (String) btnTitles[which];
                                if (btnTitle.equals(Utils.localize("btn:unfriend"))) {
                                    friendIconBtn.updateFriendButtonToLoadingState();
                                    getController().getClient().opForUnfriend(gameAccount, new ACClient.GameAccountErrorBlock() {
                                        @Override
                                        public void block(ACGameAccount gameAccount, GDError error) {
                                            if (error != null) {
                                                Utils.showError(error, getController());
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
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .create()
                        .show();
            }
        }

    }

    /**
     * Opens the profile of the pressed cell's account, the same as tapping the cell.
     */
    public void profilePressed(ACGameAccount gameAccount) {
        GameAccountProfileView.showProfileFor(gameAccount, getController());
    }

}
