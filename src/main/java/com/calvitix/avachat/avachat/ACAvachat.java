package com.calvitix.avachat.avachat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calvitix.avachat.R;
import com.calvitix.avachat.chatview.LoginRegisterMainView;
import com.calvitix.avachat.chatview.MainView;
import com.calvitix.avachat.chatview.RootActivity;
import com.calvitix.avachat.components.avbutton.ACAvaBtn;
import com.calvitix.avachat.components.avloginbutton.ACAvaLoginBtn;
import com.calvitix.avachat.components.subclasses.GDError;
import com.calvitix.avachat.components.utils.IntentHelper;
import com.calvitix.avachat.components.utils.NotificationCenter;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.databaseobjects.ACGame;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;
import com.calvitix.avachat.database.databaseobjects.ACServer;
import com.calvitix.avachat.database.databaseobjects.ACUser;
import com.calvitix.avachat.database.databaseobjects.ACUserAccountForGame;
import com.calvitix.avachat.database.objects.ACAttachment;
import com.calvitix.avachat.network.ACClient;
import com.calvitix.avachat.network.ACSocketConnection;
import com.facebook.CallbackManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class ACAvachat implements NotificationCenter.Observer, Serializable {
    private ACController controller;
    public ACAvachatDelegate delegate;
    private ACAvaBtn avaBtn;
    private ACAvaLoginBtn avaLoginBtn;

    private int loadingStatus = LoadingStatusIdle;

    // Loading status
    public static final int LoadingStatusIdle       = 0;
    public static final int LoadingStatusLoading    = 1;
    public static final int LoadingStatusLoaded     = 2;

    private String userAccountIdentifier;
    private String gameAccountIdentifier;
    private boolean canLoadAnotherGameAccountIfUserProvideADifferentGameAccountIdentifier;

    public ACAvachatDataSource dataSource;

    private RelativeLayout hostView;

    public RelativeLayout getHostView() {
        return hostView;
    }

    public void setHostView(RelativeLayout hostView) {
        this.hostView = hostView;
    }

    public ACAvachat(String apiKey, String secretKey, Activity activity) {
        controller = new ACController(this, apiKey, secretKey, activity);
        setLocale("en");

        controller.getNotificationCenter().addObserver(this, ACSocketConnection.kReceiveMessageNotification);
    }

    // region Observers

    @Override
    public void receiveNotification(String name, Object object) {
        if (name.equals(ACSocketConnection.kReceiveMessageNotification)) {
            if (!isAvachatShowing()) {
                int unreadCount = controller.getClient().gameAccount.unreadCount();
                unreadCount++;
                controller.getDatabase().updateObject(controller.getClient().gameAccount, "unread_count", unreadCount, null);
                if (avaBtn != null) {
                    avaBtn.setNumber(avaBtn.number + 1);
                }
            }
        }
    }

    // endregion

    // region Getters and setters
    public String getUserAccountIdentifier() {
        return userAccountIdentifier;
    }

    public String getGameAccountIdentifier() {
        return gameAccountIdentifier;
    }

    public boolean isCanLoadAnotherGameAccountIfUserProvideADifferentGameAccountIdentifier() {
        return canLoadAnotherGameAccountIfUserProvideADifferentGameAccountIdentifier;
    }

    public void setCanLoadAnotherGameAccountIfUserProvideADifferentGameAccountIdentifier(boolean canLoadAnotherGameAccountIfUserProvideADifferentGameAccountIdentifier) {
        this.canLoadAnotherGameAccountIfUserProvideADifferentGameAccountIdentifier = canLoadAnotherGameAccountIfUserProvideADifferentGameAccountIdentifier;
    }

    // endregion

    // region Public

    public void setAttachmentTips(String json) {
        controller.setAttachmentTips(json);
    }

    public void setPushNotificationDeviceToken(String token) {
        controller.setPushNotificationDeviceToken(token);
    }

    public void setLocale(String localeIdentifier) {
        if (localeIdentifier.equals("vi")) {
            ACController.setLocalizedStrings(Utils.getHashMapResource(controller.getCurrentContext(), R.xml.localizable_vi));
        } else {
            ACController.setLocalizedStrings(Utils.getHashMapResource(controller.getCurrentContext(), R.xml.localizable_en));
        }
    }

    public void setGiftData(String name, String shortName, Bitmap introImage, Bitmap stepImage1, Bitmap stepImage2) {
        controller.setGiftData(name, shortName, introImage, stepImage1, stepImage2);
    }

    public void createAvaBtnAt(int rltCenterX, int rltCenterY) {
        if (this.avaBtn == null) {
            this.avaBtn = new ACAvaBtn(controller.appActivity, new int[]{0, 0, RltViewUtils.sizeForXSize(60.0), RltViewUtils.sizeForXSize(60.0)});
            avaBtn.setRltCenterX(rltCenterX);
            avaBtn.setRltCenterY(rltCenterY);
            final ACAvachat avachat = this;
            avaBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    avachat.loadAvachatView();
                }
            });
            controller.avaBtn = this.avaBtn;
        }

        if (avaBtn.getParent() != null) {
            ((ViewGroup) avaBtn.getParent()).removeView(this.avaBtn);
        }
        hostView.addView(avaBtn);
        avaBtn.setVisibility(View.INVISIBLE);
    }

    public void createAvaLoginBtnAt(int rltCenterX, int rltCenterY) {
        if (this.avaLoginBtn == null) {
            this.avaLoginBtn = new ACAvaLoginBtn(controller.appActivity, new int[]{RltViewUtils.sizeForXSize(0.0), RltViewUtils.sizeForYSize(0.0), RltViewUtils.sizeForXSize(100.0), RltViewUtils.sizeForYSize(40.0)});
            avaLoginBtn.setRltCenterX(rltCenterX);
            avaLoginBtn.setRltCenterY(rltCenterY);
            final ACAvachat avachat = this;
            avaLoginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    avachat.startAvachat();
                }
            });
        }

        if (avaLoginBtn.getParent() != null) {
            ((ViewGroup) avaLoginBtn.getParent()).removeView(this.avaLoginBtn);
        }
        hostView.addView(avaLoginBtn);
        avaLoginBtn.setVisibility(View.INVISIBLE);
    }

    public void showAvaBtn() {
        if (avaBtn != null) {
            avaBtn.setVisibility(View.VISIBLE);
        }
        if (avaLoginBtn != null) {
            avaLoginBtn.setVisibility(View.INVISIBLE);
        }
    }

    public void hideAvaBtn() {
        if (avaBtn != null) {
            avaBtn.setVisibility(View.INVISIBLE);
        }
    }

    public void showAvaLoginBtn() {
        if (avaLoginBtn != null) {
            avaLoginBtn.setVisibility(View.VISIBLE);
        }
    }

    public void hideAvaLoginBtn() {
        if (avaLoginBtn != null) {
            avaLoginBtn.setVisibility(View.INVISIBLE);
        }
    }

    public boolean isAvachatShowing() {
        if(controller.rootActivity != null){
            return true;
        }return false;
    }

    public void setCallbackManager(CallbackManager callbackManager) {
        controller.callbackManager = callbackManager;
    }

    public CallbackManager getCallbackManager() {
        return controller.callbackManager;
    }

    // endregion

    // region Intents
    private Intent intentToStartChatWithGameAccountIdentifier(String gameAccountIdentifier) {
        Intent chatViewIntent = new Intent(controller.appActivity, RootActivity.class);
        if (gameAccountIdentifier != null) {
            chatViewIntent.putExtra("gameAccountIdentifier", gameAccountIdentifier);
        }
        chatViewIntent.putExtra("activityType", "chat");
        IntentHelper.setObject("controller", controller);
        IntentHelper.setObject("avachat", this);
        return chatViewIntent;
    }

    private Intent intentToStartChatWithFBInviteFeature() {
        Intent chatViewIntent = new Intent(controller.appActivity, RootActivity.class);
        chatViewIntent.putExtra("activityType", "fbInvite");
        IntentHelper.setObject("controller", controller);
        IntentHelper.setObject("avachat", this);
        return chatViewIntent;
    }

    private Intent intentToStartChat() {
        Intent chatViewIntent = new Intent(controller.appActivity, RootActivity.class);
        chatViewIntent.putExtra("activityType", "chat");
        IntentHelper.setObject("controller", controller);
        IntentHelper.setObject("avachat", this);
        return chatViewIntent;
    }

    private Intent intentToStartLoginRegister() {
        Intent loginRegisterIntent = new Intent(controller.appActivity, RootActivity.class);
        loginRegisterIntent.putExtra("activityType", "loginRegister");
        IntentHelper.setObject("controller", controller);
        IntentHelper.setObject("avachat", this);
        return loginRegisterIntent;
    }

    // endregion

    // region Views
    private void prepareMainView() {
        if (controller.loginRegisterMainView != null && controller.loginRegisterMainView.getParent() != null) {
            ((ViewGroup) controller.loginRegisterMainView.getParent()).removeView(controller.loginRegisterMainView);
        }

        if (controller.mainView == null) {
            MainView mainView = new MainView(controller.appActivity, new int[]{0, 0, (int) RltViewUtils.dpWidth, (int) RltViewUtils.dpHeight}, controller);
            controller.mainView = mainView;
            controller.mainView.activate();
        }
    }

    private void prepareLoginRegisterView() {
        if (controller.mainView != null && controller.mainView.getParent() != null) {
            ((ViewGroup) controller.mainView.getParent()).removeView(controller.mainView);
        }

        if (controller.loginRegisterMainView == null) {
            LoginRegisterMainView loginRegisterMainView = new LoginRegisterMainView(controller.appActivity, new int[]{0, 0, (int)RltViewUtils.dpWidth, (int)RltViewUtils.dpHeight}, controller);
            controller.loginRegisterMainView = loginRegisterMainView;
        }
    }

    // endregion

    // region Avachat

    public void loadAvachatViewToMessageGameAccountIdentifier(String gameAccountIdentifier) {
        if (controller.isActive) {
            prepareMainView();

            Intent intent = intentToStartChatWithGameAccountIdentifier(gameAccountIdentifier);
            Log.d("avachat", "load root activity in loadAvachatViewToMessageGameAccountIdentifier");

            controller.appActivity.startActivity(intent);
            controller.getSocketManager().getSocketConnection().clearUnreadCount(null);
            controller.getSessionManager().startChatSession();

        } else {
            new AlertDialog.Builder(controller.appActivity)
                    .setTitle("")
                    .setMessage(Utils.localize("err:avachat_not_ready"))
                    .setPositiveButton(Utils.localize("Ok"), null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    private void loadAvachatLoginRegisterView(UserUserAccountIdentifierSkipBlock block) {
        prepareLoginRegisterView();
        controller.loginRegisterMainView.setCallback(block);
        Log.d("avachat", "load root activity in loadAvachatLoginRegisterView");

        Intent intent = intentToStartLoginRegister();
        controller.appActivity.startActivity(intent);
    }

    // use the saved account, or show the login/register view when there is none
    public void startAvachat() {
        final ACAvachat avachat = this;

        controller.loadMainAccountFromFile(new ACController.UserUserAccountBlock() {
            @Override
            public void block(ACUser user, ACUserAccountForGame userAccount) {
                if (user != null) {
                    String userAccountIdentifier = null;
                    if (userAccount != null) {
                        userAccountIdentifier = userAccount.identifier;
                    }
                    if (delegate != null) {
                        delegate.didSignupOrLoginWithUserAccountIdentifier(avachat, userAccountIdentifier);
                    }
                } else {
                    avachat.loadAvachatLoginRegisterView(new UserUserAccountIdentifierSkipBlock() {
                        @Override
                        public void block(ACUser user, final String userAccountIdentifier, boolean skip) {
                            if (delegate != null) {
                                delegate.didSignupOrLoginWithUserAccountIdentifier(avachat, userAccountIdentifier);
                            }
                        }
                    });
                }
            }
        });
    }

    // login to avachat with user account identifier
    public void startAvachatWithoutLoginView(String userAccountIdentifier, String ascTitle) {
        controller.willHideLoginRegisterView = true;
        controller.loginAsString = ascTitle;
        if (delegate != null) {
            delegate.didSignupOrLoginWithUserAccountIdentifier(this, userAccountIdentifier);
        }
    }

    public void startAvachatWithUserAccount(final String userAccountIdentifier, final String gameAccountIdentifier, final String serverIdentifier, final ACController.Block block) {
        final ACAvachat avachat = this;
        controller.getClient().opForGameAccountIdentifier(serverIdentifier, gameAccountIdentifier, userAccountIdentifier, new ACClient.GameAccountUserAccountServerGameErrorBlock() {
            @Override
            public void block(ACGameAccount acGameAccount, ACUserAccountForGame userAccount, ACServer server, ACGame game, GDError error) {
                if (error != null) {
                    Utils.showErrorAlertForRetry(
                            error,
                            new Utils.Block() {
                                @Override
                                public void block() {
                                    avachat.startAvachatWithUserAccount(userAccountIdentifier, gameAccountIdentifier, serverIdentifier, block);
                                }
                            },
                            controller.appActivity
                    );
                } else {
                    boolean needRefresh = false;
                    if (avachat.gameAccountIdentifier != null && !avachat.gameAccountIdentifier.equals(gameAccountIdentifier)) {
                        // different game account
                        needRefresh = true;
                    }

                    avachat.gameAccountIdentifier = gameAccountIdentifier;
                    avachat.userAccountIdentifier = userAccountIdentifier;

                    if (needRefresh) {
                        if (controller.mainView != null) {
                            if (controller.mainView.getParent() != null) {
                                ((ViewGroup) controller.mainView.getParent()).removeView(controller.mainView);
                            }
                            controller.mainView = null;
                        }
                    }

                    prepareMainView();

                    controller.mainView.refreshData();
                    controller.isActive = true;

                    controller.createConnection();

                    if (block != null) {
                        block.block();
                    }
                }
            }
        });
    }

    public void mainActivityStop() {
        controller.getActiveActivityUtils().handleMainActivityStop();
    }

    public void mainActivityStart() {
        controller.getActiveActivityUtils().handleMainActivityStart();
    }

    public void mainActivityPause() {
        controller.getActiveActivityUtils().handleMainActivityPause();
    }

    public void mainActivityResume() {
        controller.getActiveActivityUtils().handleMainActivityResume();
    }

    public void loadAvachatView() {
        loadAvachatViewToMessageGameAccountIdentifier(null);
    }

    public void loadAvachatViewForFBInviteFeature() {
        if (controller.isActive) {
            prepareMainView();

            Intent intent = intentToStartChatWithFBInviteFeature();
            Log.d("avachat", "load root activity in loadAvachatViewToMessageGameAccountIdentifier");

            controller.appActivity.startActivity(intent);
            controller.getSocketManager().getSocketConnection().clearUnreadCount(null);
            controller.getSessionManager().startChatSession();

        } else {
            new AlertDialog.Builder(controller.getCurrentActivity())
                    .setTitle("")
                    .setMessage(Utils.localize("err:avachat_not_ready"))
                    .setPositiveButton(Utils.localize("Ok"), null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    public void closeAvachatView() {
        if (controller.rootActivity != null) {
            controller.rootActivity.finish();
            controller.rootActivity = null;
        }
        sendAvachatDidDeactivate();
        controller.getSessionManager().endChatSession();
    }

    // deactivate Avachat
    public void deactivateAndCloseAvachatView() {
        loadingStatus = LoadingStatusIdle;
        closeAvachatView();
    }

    public void changeAvatarName(final String avatarName, final ErrorBlock block) {
        if (avatarName == null || avatarName.length() == 0) {
            if (block != null) block.block(new GDError("err:missing_parameters"));
            return;
        }

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("username", avatarName);
        final ACAvachat avachat = this;
        controller.getSocketManager().getSocketConnection().updateGameAccount(map, new ACClient.ErrorBlock() {

            @Override
            public void block(GDError error) {
                if (error == null) {
                    avachat.controller.getDatabase().updateObject(avachat.controller.getClient().gameAccount,
                            "username",
                            avatarName,
                            null);
                }

                if (block != null) {
                    block.block(error);
                }
            }
        });
    }

    public void changeAscTitle(String ascTitle, final ErrorBlock block) {
        if (ascTitle == null || ascTitle.length() == 0) {
            ascTitle = "";
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("asc_title", ascTitle);
        final String finalAscTitle = ascTitle;
        final ACAvachat avachat = this;
        controller.getSocketManager().getSocketConnection().updateGameAccount(map, new ACClient.ErrorBlock() {
            @Override
            public void block(GDError error) {
                if (error == null) {
                    avachat.controller.getDatabase().updateObject(avachat.controller.getClient().gameAccount,
                            "asc_title",
                            finalAscTitle,
                            null);
                }

                if (block != null) {
                    block.block(error);
                }
            }
        });
    }

    // sync guild
    public void syncGuild(String guildName, String guildIdentifier, String ownerIdentifier, List<String> adminIdentifiers, List<String> memberIdentifiers, final ACClient.ErrorBlock block) {
        controller.getSocketManager().getSocketConnection().syncGuild(guildName, guildIdentifier, ownerIdentifier, adminIdentifiers, memberIdentifiers, block);
    }

    // remove user from group
    public void leaveGuild(final String guildIdentifier, final String gameAccountIdentifier, final ACClient.ErrorBlock block) {
        if (guildIdentifier == null || guildIdentifier.length() == 0 || gameAccountIdentifier == null || gameAccountIdentifier.length() == 0) {
            if (block != null) block.block(new GDError("err:missing_parameters"));
            return;
        }

        final ACAvachat avachat = this;
        controller.getClient().getConversationIdFromConversationIdentifier(guildIdentifier, new ACClient.ConversationIdErrorBlock() {
            @Override
            public void block(final Long conversationId, GDError error) {
                if (error != null) {
                    if (block != null) block.block(error);
                } else {
                    avachat.controller.getClient().getGameAccountIdFromGameAccountIdentifier(gameAccountIdentifier, new ACClient.AccountIdErrorBlock() {
                        @Override
                        public void block(Long gameAccountId, GDError error) {
                            if (error != null) {
                                if (block != null) block.block(error);
                            } else {
                                avachat.controller.getSocketManager().getSocketConnection().removeGameAccount(gameAccountId, conversationId, new ACClient.ErrorBlock() {
                                    @Override
                                    public void block(GDError error) {
                                        if (block != null) block.block(error);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    public void sendAvachatDidForceSignOutFromServerAndDeactivate(Error error) {
        if (delegate != null) {
            delegate.didForceSignOutFromServerAndDeactivate(this, error);
        }
    }

    public void sendAvachatDidDeactivate() {
        if (delegate != null) {
            delegate.didDeactivate(this);
        }
    }

    public void sendDidTapAttachment(String attachmentType, String attachmentId) {
        if (delegate != null) {
            delegate.didTapAttachment(this, attachmentType, attachmentId);
        }
    }

    public List<ACAttachment> requestAttachmentListFor(String extraParam) {
        if (dataSource != null) {
            return dataSource.attachmentListFromAttachmentType(extraParam);
        }

        return null;
    }

    public ACAttachment requestAttachObjectFrom(String attachmentType, String extraParam) {
        if (dataSource != null) {
            return dataSource.attachmentFromAttachmentType(attachmentType, extraParam);
        }

        return null;
    }

    // endregion


    // region Interfaces

    // delegate
    public interface ACAvachatDelegate {
        void didSignupOrLoginWithUserAccountIdentifier(ACAvachat avachat, final String userAccountIdentifier);

        void didDeactivate(ACAvachat avachat);

        void didForceSignOutFromServerAndDeactivate(ACAvachat avachat, final Error error);

        void didTapAttachment(ACAvachat avachat, String attachmentType, String attachmentId);

        void setDidSuccessfullyReceiveInviteGift(Long giftId);
    }

    public interface StatusGameAccountIdentifierErrorBlock {
        void block(int status, String gameAccountIdentifier, GDError error);
    }

    public interface ErrorBlock {
        void block (GDError error);
    }

    public interface UserUserAccountIdentifierSkipBlock {
        void block (ACUser user, String userAccountIdentifier, boolean skip);
    }

    public interface ACAvachatDataSource {
        ACAttachment attachmentFromAttachmentType(String attachmentType, String extraParam);
        List<ACAttachment> attachmentListFromAttachmentType(String extraParam);
    }

    // endregion
}
