/*
 * Builds the sign-in screen: a navigation bar whose right third shows the current game's icon,
 * name and a back-to-game label, a LoginRegisterView as content, and error and progress banners on
 * top. Construction asks the client for the current game, and on success loadGame fills the bar
 * and refreshes the login content. Backing out, registering and logging in each close the Avachat
 * view and report to the stored callback, whose third argument marks a skip. Progress calls share
 * currentProgressId, so only the caller whose id is shown can update or hide the banner.
 */
package com.calvitix.avachat.chatview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.calvitix.avachat.avachat.ACAvachat;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.ErrorView.ErrorDisplayView;
import com.calvitix.avachat.components.ProgressDisplayView.ProgressDisplayView;
import com.calvitix.avachat.components.subclasses.ACNavigationView;
import com.calvitix.avachat.components.subclasses.FakeRltView;
import com.calvitix.avachat.components.subclasses.GDError;
import com.calvitix.avachat.components.subclasses.RltRoundedImageView;
import com.calvitix.avachat.components.subclasses.RltTextView;
import com.calvitix.avachat.components.subclasses.RltView;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.databaseobjects.ACGame;
import com.calvitix.avachat.database.databaseobjects.ACUser;
import com.calvitix.avachat.network.ACClient;
import com.nostra13.universalimageloader.core.ImageLoader;

public class LoginRegisterMainView extends ACNavigationView{

    private static final int ACMainViewStateChat = 0;
    private static final int ACMainViewStateAccount = 1;
    private static final int ACMainViewStateFriend = 2;

    private ACController controller;

    private ACAvachat.UserUserAccountIdentifierSkipBlock callback;

    //game

    private RltRoundedImageView gameIcon;
    private RltTextView gameLbl;
    private RltTextView backLbl;
    private FakeRltView gameView;


    private Button sideMenuBtn;

    //content
    private LoginRegisterView loginRegisterView;

    private ErrorDisplayView errorDisplayView;
    private ProgressDisplayView progressDisplayView;
    /**
     * Id of the progress that owns the banner; reset to 0 by hideProgress.
     */
    private int currentProgressId;

    private int state;




    public ACAvachat.UserUserAccountIdentifierSkipBlock getCallback() {
        return callback;
    }

    public void setCallback(ACAvachat.UserUserAccountIdentifierSkipBlock callback) {
        this.callback = callback;
    }

    public ACController getController() {
        return controller;
    }

    @Override
    public int getRltWidth() {
        // Truncates the screen width held by RltViewUtils; initView lays out every bar element
        // from this width.
        return (int)(RltViewUtils.dpWidth);
    }
    @Override
    public int getRltHeight() {
        return (int)(RltViewUtils.dpHeight);
    }


    public LoginRegisterMainView(Context context, int[] frame, ACController controller) {
        super(context, frame);

        this.controller = controller;

        initView();
    }

    public void initView() {
        setBackgroundColor(ACController.chatBackgroundColor);

        // Captured so the game-fetch block can call loadGame on this instance.
        final LoginRegisterMainView view = this;
        int selfWidth = getRltWidth();

        int padding = 0;

        //create subviews
        int navigationBarViewHeight = RltViewUtils.sizeForYSize(50);
        navigationBarView = new FakeRltView(getContext(), new int[] {0, 0, selfWidth, navigationBarViewHeight});
        navigationBarView.addInsideView(this);

        // The border takes the bar's last scaled unit of height, so it lines the bar's bottom
        // edge.
        RltView topBarBtmBorder = new RltView(getContext(), new int[]{0, navigationBarViewHeight - RltViewUtils.sizeForYSize(1),
                selfWidth, RltViewUtils.sizeForYSize(1)});
        topBarBtmBorder.setBackgroundColor(ACController.borderColor);
        navigationBarView.addView(topBarBtmBorder);

        //back to game area
        gameView = new FakeRltView(getContext(), new int[] {navigationBarView.getRltWidth() - selfWidth / 3, 0, selfWidth / 3,
                navigationBarViewHeight});
        navigationBarView.addView(gameView);

        //game icon
        padding = RltViewUtils.sizeForXSize(9);
        // The icon is a square of 36 scaled units, right-aligned inside the game area; with area
        // width 120 and padding 9 it starts at x=75.
        gameIcon = new RltRoundedImageView(getContext(), new int[] {gameView.getRltWidth() - RltViewUtils.sizeForYSize(36) - padding,
                padding, RltViewUtils.sizeForYSize(36),
                RltViewUtils.sizeForYSize(36)});
        gameIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        gameIcon.setCornerRadius(RltViewUtils.sizeForYSize(3));
        // The icon and both labels all call backToGamePressed, so a tap anywhere in the game area
        // leaves the screen.
        gameIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                backToGamePressed();
            }
        });
        gameView.addView(gameIcon);


        //game name
        gameLbl = new RltTextView(getContext(), new int[]{0, padding, gameView.getRltWidth() - gameIcon.getRltWidth() - padding * 2,
                navigationBarViewHeight / 2});
        gameLbl.setFontSize(14);
        gameLbl.setLightFont();
        gameLbl.setGravity(Gravity.RIGHT);
        gameLbl.setTextColor(controller.gameNameColor);
        gameLbl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                backToGamePressed();
            }
        });
        gameView.addView(gameLbl);

        //back to game
        backLbl = new RltTextView(getContext(), new int[]{0, navigationBarViewHeight / 2,
                gameLbl.getRltWidth(), navigationBarViewHeight / 2});
        backLbl.setTextColor(controller.backLblColor);
        backLbl.setFontSize(11);
        backLbl.setNormalFont();
        backLbl.setGravity(Gravity.RIGHT);
        backLbl.setText(Utils.localize("txt:back_to_game"));
        backLbl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                backToGamePressed();
            }
        });
        gameView.addView(backLbl);

        loginRegisterView = new LoginRegisterView(getContext(), getContentBounds(), controller);
        addACView(loginRegisterView);



        // Both banners are 20 scaled units high at the top and are added after the content, so
        // they draw above it.
        errorDisplayView = new ErrorDisplayView(getContext(), new int[] {0, 0, selfWidth, RltViewUtils.sizeForYSize(20)});
        progressDisplayView = new ProgressDisplayView(getContext(), new int[] {0, 0, selfWidth, RltViewUtils.sizeForYSize(20)});
        addView(errorDisplayView);
        addView(progressDisplayView);

        // loadGame reads the game from the client rather than the block's ACGame argument; on
        // error nothing is loaded and the error is shown.
        controller.getClient().opForGetCurrentGame(new ACClient.GameErrorBlock() {
            @Override
            public void block(ACGame object, GDError error) {
                if (error == null) {
                    view.loadGame();
                } else {
                    Utils.showError(error, controller);
                }
            }
        });
    }
    public void backToGamePressed() {
        // No user and no identifier; true marks that sign-in was skipped. The callback runs before
        // the view closes.
        if (callback != null) {
            callback.block(null, null, true);
        }
        getController().getAvachat().closeAvachatView();
    }

    //called after a successful registration
    public void handleRegisterSuccess(ACUser user) {
        // Closes before reporting, the reverse of backToGamePressed; the identifier is null and
        // skip is false.
        getController().getAvachat().closeAvachatView();
        //handle call back
        if (callback != null) {
            callback.block(user, null, false);
        }
    }

    //called after a successful sign in
    public void handleLoginSuccess(ACUser user, String userAccountIdentifier) {
        // Same order as registration, but the caller also gets the account identifier.
        getController().getAvachat().closeAvachatView();
        //handle call back
        if (callback != null) {
            callback.block(user, userAccountIdentifier, false);
        }
    }

    public void close() {

    }

    public void setGameText(String text) {
        gameLbl.setText(getController().getClient().game.name);

    }

    public void loadGame() {
        // Needs client.game to be set; the icon is fetched into gameIcon by the shared
        // ImageLoader, then the login content refreshes.
        setGameText(getController().getClient().game.name);

        ImageLoader.getInstance().displayImage(getController().getClient().game.game_icon, gameIcon);
        loginRegisterView.refreshData();
    }

    //error view and loading view

    public void showError(String error) {
        // While a message is showing, the timer restarts and the text is replaced instead of
        // starting a new banner.
        if (errorDisplayView.isDisplaying()) {
            //refresh the animation
            errorDisplayView.refreshTimer();
            //reset the text
            errorDisplayView.setText(error);

        } else {
            errorDisplayView.showErrorView(error);
        }
    }
    public int startShowProgress(String content) {
        // Every call takes a fresh id, but it only owns the banner if the banner is idle; the id
        // is returned either way so the caller can use it later.
        int pId = ProgressDisplayView.getNewProgressId();
        if (!progressDisplayView.isDisplaying()) {

            progressDisplayView.showProgress(content);
            currentProgressId = pId;
        } else {
            //do nothing as progress is not finished
        }
        return pId;
    }
    public void showProgress(String content, float progress, int pId) {
        // The owner updates in place; a non-owner takes over only when the banner is idle;
        // otherwise the update is dropped.
        if (currentProgressId == pId) {
            //successfully added
            progressDisplayView.updateProgress(content, progress);
        } else if (!progressDisplayView.isDisplaying()){
            progressDisplayView.showProgress(content);
            progressDisplayView.updateProgress(content, progress);
            currentProgressId = pId;
        } else {
            //do nothing
        }
    }
    public void hideProgress(int pId) {
        // Only the owning id hides the banner; others are ignored so they cannot close someone
        // else's progress.
        if (currentProgressId == pId) {
            progressDisplayView.hideProgress();
            currentProgressId = 0;
        }
    }

    public ErrorDisplayView getErrorDisplayView() {
        return errorDisplayView;
    }

    public ProgressDisplayView getProgressDisplayView() {
        return progressDisplayView;
    }
}
