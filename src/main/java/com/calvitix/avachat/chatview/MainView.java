/*
 * Builds the chat overlay's main screen: a top navigation bar with three tab buttons (chat,
 * friends, account), a game label and icon that close the overlay, and thin error and progress
 * banners. Each tab has a root view and its own saved stack of pushed views. On a tab switch the
 * current navigation stack is saved under the tab its root view belongs to, and the chosen tab's
 * stack is installed. The layout is built once from the constructor and expects the controller to
 * be set before `initView` runs. Keyboard size changes move the banners and are passed on through
 * the controller's notification center.
 */
package com.calvitix.avachat.chatview;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.calvitix.avachat.R;
import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.ErrorView.ErrorDisplayView;
import com.calvitix.avachat.components.ProgressDisplayView.ProgressDisplayView;
import com.calvitix.avachat.components.customviews.IconBtn;
import com.calvitix.avachat.components.subclasses.ACNavigationView;
import com.calvitix.avachat.components.subclasses.ACView;
import com.calvitix.avachat.components.subclasses.FakeRltView;
import com.calvitix.avachat.components.subclasses.RltRoundedImageView;
import com.calvitix.avachat.components.subclasses.RltTextView;
import com.calvitix.avachat.components.subclasses.RltView;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.database.databaseobjects.ACConversation;
import com.calvitix.avachat.database.databaseobjects.ACGameAccount;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainView extends ACNavigationView {
	
	private ACController controller;
	
	private FakeRltView gameView;
	private RltTextView gameLbl;
	private RltTextView backLbl;
	private RltRoundedImageView gameIcon;
	
	private ArrayList<IconBtn> topBtns;
	private IconBtn accountBtn;
	private IconBtn friendBtn;
	private IconBtn chatBtn;
	
	private Button sideMenuBtn;
	
	private ChatView chatView;
	private AccountView accountView;
	private FriendListView friendView;
	
	/**
	 * Notification name posted on a keyboard size change; its payload is a new int array of width
	 * and height.
	 */
	public static final String KEYBOARD_FRAME_CHANGE = "keyboard_frame_change";
	
	/**
	 * Tab states stored in `state`; only these three values are compared against it.
	 */
	private static final int ACMainViewStateChat = 0;
	private static final int ACMainViewStateAccount = 1;
	private static final int ACMainViewStateFriend = 2;
	
	/**
	 * Starts at 0, the chat tab, until `activate` or a tab press sets it.
	 */
	private int state;
	
	/**
	 * Saved stacks of the three tabs, each starting with its root view; they are copied to and
	 * from the inherited `viewStack` in `updateViewUsingState`.
	 */
	private List<ACView> chatViewStack;
	private List<ACView> accountViewStack;
	private List<ACView> friendViewStack;
	
	/**
	 * Last keyboard width and height seen, so repeated reports of the same size are ignored.
	 */
	private int[] keyboardFrameSize;
	private ErrorDisplayView errorDisplayView;
	private ProgressDisplayView progressDisplayView;
	
	/**
	 * Id of the progress request that owns the progress banner; 0 after its owner hides it.
	 */
	private int currentProgressId;
	
	public MainView(Context context, int[] frame, ACController controller) {
		super(context, frame);
		
		this.controller = controller;
		this.initView();
	}
	
	public ACController getController() {
		return this.controller;
	}
	
	@Override
	public int getRltWidth() {
		// Uses the screen size in dp, truncated to an int, as this view's size.
		return (int)RltViewUtils.dpWidth;
	}
	
	@Override
	public int getRltHeight() {
		return (int)RltViewUtils.dpHeight;
	}
	
	public void initView() {
		this.setBackgroundColor(ACController.chatBackgroundColor);
		int bw = getRltWidth();
		
		// Starts with full width and zero height, so a first report of width `bw` and height 0
		// changes nothing.
		keyboardFrameSize = new int[]{bw, 0};
		
		int navBarHgt = RltViewUtils.sizeForYSize(50);
		FakeRltView navBar = new FakeRltView(getContext(), new int[]{0, 0, bw, navBarHgt});
		navigationBarView = navBar;
		navBar.addInsideView(this);
		
		RltView topBarBtmBorder = new RltView(getContext(), new int[]{0, navBarHgt - RltViewUtils.sizeForYSize(1), bw, RltViewUtils.sizeForYSize(1)});
		topBarBtmBorder.setBackgroundColor(ACController.borderColor);

		navBar.addView(topBarBtmBorder);
		
		// Tab buttons sit left to right from x = sizeForXSize(52.5); each next one starts at the
		// previous one's right edge, with widths 120, 110 and 200 in scaled units.
		chatBtn = new IconBtn(getContext(), new int[]{RltViewUtils.sizeForXSize(52.5), 0, RltViewUtils.sizeForXSize(120), navBarHgt});
		chatBtn.setIconTitle(R.drawable.chat, Utils.localize("Chat"));
		chatBtn.setCurrentlyHighlighted(true);
		chatBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				chatPressed();
			}
		});
		
		navBar.addView(chatBtn);
		
		friendBtn = new IconBtn(getContext(), new int[]{chatBtn.getMaxRltX(), 0, RltViewUtils.sizeForXSize(110), navBarHgt});
		friendBtn.setIconTitle(R.drawable.friend_icon, Utils.localize("Friend"));
		friendBtn.setCurrentlyHighlighted(false);
		
		friendBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				friendPressed();
			}
		});
		
		navBar.addView(friendBtn);
		
		Log.d("avachat", String.format("%s %s", RltViewUtils.deviceDensity(), RltViewUtils.screenSizeCategory(this.getContext())));
		
		accountBtn = new IconBtn(getContext(), new int[]{friendBtn.getMaxRltX(), 0, RltViewUtils.sizeForXSize(200), navBarHgt});
		accountBtn.setIconTitleSubtitle(R.drawable.account, Utils.localize("AvaID"), Utils.localize("txt:not_logged_in"));
		accountBtn.setCurrentlyHighlighted(false);
		
		accountBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				accountPressed();
			}
		});
		navBar.addView(accountBtn);
		
		// The game area takes the right third of the nav bar, for example x = 600 - 200 = 400 when
		// `bw` is 600.
		gameView = new FakeRltView(getContext(), new int[]{navBar.getRltWidth() - bw/3, 0, bw/3, navBarHgt});
		navBar.addView(gameView);
		
		int pad = RltViewUtils.sizeForXSize(9);
		
		// The 36-unit square icon is right-aligned inside the game area, inset by `pad` from its
		// right and top edges.
		gameIcon = new RltRoundedImageView(getContext(), new int[]{gameView.getRltWidth() - RltViewUtils.sizeForYSize(36) - pad, pad, RltViewUtils.sizeForYSize(36), RltViewUtils.sizeForYSize(36)});
		gameIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		gameIcon.setCornerRadius(RltViewUtils.sizeForYSize(3));
		gameIcon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getController().getAvachat().closeAvachatView();
			}
		});
		
		gameView.addView(gameIcon);
		
		// The game name fills the top half left of the icon; `backLbl` below it reuses the same
		// width for the bottom half.
		gameLbl = new RltTextView(getContext(), new int[]{0, pad, gameView.getRltWidth() - gameIcon.getRltWidth() - (pad*2), navBarHgt/2});
		gameLbl.setFontSize(14);
		gameLbl.setLightFont();
		
		gameLbl.setGravity(Gravity.RIGHT);
		gameLbl.setTextColor(ACController.gameNameColor);
		gameLbl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getController().getAvachat().closeAvachatView();
			}
		});
		
		gameView.addView(gameLbl);
		
		backLbl = new RltTextView(getContext(), new int[]{0, navBarHgt/2, gameLbl.getRltWidth(), navBarHgt/2});
		
		backLbl.setTextColor(ACController.backLblColor);
		backLbl.setFontSize(11);
		backLbl.setNormalFont();
		backLbl.setGravity(Gravity.RIGHT);
		backLbl.setText(Utils.localize("txt:back_to_game"));
		
		backLbl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getController().getAvachat().closeAvachatView();
			}
		});
		
		gameView.addView(backLbl);
		
		// Fixed list that `updateViewUsingState` walks to set the highlight.
		List<IconBtn> objects = Arrays.asList(new IconBtn[]{this.chatBtn, this.friendBtn, this.accountBtn});
		
		topBtns = new ArrayList<IconBtn>(objects);
		
		// Each tab's root view gets the same content bounds and becomes the only entry of its
		// tab's stack.
		chatView = new ChatView(getContext(), getContentBounds(), getController());
		
		this.chatViewStack = new ArrayList<ACView>();
		this.chatViewStack.add(this.chatView);
		
		accountView = new AccountView(getContext(), getContentBounds(), getController());
		
		this.accountViewStack = new ArrayList<ACView>();
		this.accountViewStack.add(this.accountView);
		
		friendView = new FriendListView(getContext(), getContentBounds(), getController().getClient().gameAccount, getController());
		// The friend list is a tab root, so it has no back button.
		friendView.showBackBtn = false;
		
		this.friendViewStack = new ArrayList<ACView>();
		this.friendViewStack.add(this.friendView);
		
		// Error and progress banners span the full width at the top and are added after the other
		// children; `handleKeyboardSizeShowHide` later moves them.
		errorDisplayView = new ErrorDisplayView(getContext(), new int[]{0, 0, bw, RltViewUtils.sizeForYSize(20)});
		
		progressDisplayView = new ProgressDisplayView(getContext(), new int[]{0, 0, bw, RltViewUtils.sizeForYSize(20)});
		
		this.addView(errorDisplayView);
		this.addView(progressDisplayView);
	}
	
	
	public void close() {
		chatView.close();
		accountView.close();
	}
	
	public void setGameText(String gameName) {
		this.gameLbl.setText(this.getController().getClient().game.name);
	}
	
	/**
	 * If the account is not in the database, a bare account holding only the id is used. The input
	 * view reuses an existing conversation with that account when there is one; otherwise it is
	 * set up with a one-element recipient list. It is pushed onto the controller's main view.
	 */
	public void showChatInputToMessageGameAccountId(Long gameAccountId) {
		ACGameAccount gaccount = (ACGameAccount) this.getController().getDatabase().objectOfClass(ACGameAccount.class, gameAccountId);
		
		if(gaccount == null) {
			gaccount = new ACGameAccount(this.getController());
			gaccount.id = gameAccountId;
		}
		
		
		ACConversation conversation = ACConversation.conversationWithGameAccount(gaccount, this.getController());
		ChatInputView inputView;
		if(conversation != null) {
			inputView = new ChatInputView(this.getContext(), this.getController().mainView.getBounds(), conversation, this.getController());
		} else {
			List<ACGameAccount> sendGameAccounts = new ArrayList<ACGameAccount>();
			sendGameAccounts.add(gaccount);
			inputView = new ChatInputView(this.getContext(), this.getController().mainView.getBounds(), sendGameAccounts, this.getController());
		}
		
		this.getController().mainView.addACView(inputView);
	}
	
	public void loadGame() {
		setGameText(this.getController().getClient().game.name);
		// The image loader fetches the icon by its address and sets it on `gameIcon` when loaded.
		ImageLoader.getInstance().displayImage(this.getController().getClient().game.game_icon, gameIcon);
	}
	
	/**
	 * Always opens on the chat tab, installing its stack before refreshing the data.
	 */
	public void activate() {
		state = ACMainViewStateChat;
		updateViewUsingState();
		refreshData();
	}
	
	public void refreshData() {
		loadGame();
		
		// The account subtitle falls back from the user's name, to `loginAsString`, to the
		// localized not-logged-in text.
		if(this.getController().getClient().user != null) {
			accountBtn.setIconTitleSubtitle(R.drawable.account, Utils.localize("AvaID:"), this.getController().getClient().user.username);
		} else {
			if (this.controller.loginAsString != null) {
				accountBtn.setIconTitleSubtitle(R.drawable.account, Utils.localize("AvaID:"), this.controller.loginAsString);
			} else {
				accountBtn.setIconTitleSubtitle(R.drawable.account, Utils.localize("AvaID:"), Utils.localize("txt:not_logged_in"));
			}
		}
		
		friendView.updateGameAccount(this.getController().getClient().gameAccount);
		
		// The account and friend views are refreshed on every call, but the chat view only while
		// its tab is shown.
		accountView.refreshData();
		
		if(state == ACMainViewStateChat) {
			this.chatView.refreshData();
		} else if(state == ACMainViewStateAccount) {
		} 
	}
	
	/**
	 * Pressing the tab already shown with views pushed above its root pops back to the root.
	 * Pressing another tab switches to it and restores that tab's saved stack.
	 */
	private void accountPressed() {
		if(state == ACMainViewStateAccount)
		{
			if(viewStack.size() > 1) {
				this.popToRootView();
			}
		} else {
			state = ACMainViewStateAccount;
			updateViewUsingState();
		}
	}

	private void chatPressed() {
		if(state == ACMainViewStateChat)
		{
			if(viewStack.size() > 1) {
				this.popToRootView();
			}
		} else {
			state = ACMainViewStateChat;
			updateViewUsingState();
		}
	}
	
	private void friendPressed() {
		if(state == ACMainViewStateFriend)
		{
			if(viewStack.size() > 1) {
				this.popToRootView();
			}
		} else {
			state = ACMainViewStateFriend;
			updateViewUsingState();
		}
	}
	
	public void switchToAccountView() {
		this.accountPressed();
	}
	
	public void switchToFriendView() {
		this.friendPressed();
	}
	
	public void showViewForFBInviteFeature() {
		InvitePeopleView.showInviteView(this.getController());
	}
	
	/**
	 * Highlights only the button matching `state` and clears the others. The stack being left is
	 * copied so later pushes do not alter it, then the target tab's saved stack is installed. For
	 * example, leaving chat with [ChatView, X] for friends saves that list, and returning to chat
	 * restores X on top.
	 */
	private void updateViewUsingState() {
		for(IconBtn button : topBtns) {
			if(state == ACMainViewStateAccount && button == accountBtn) {
				button.setCurrentlyHighlighted(true);
			} else if(state == ACMainViewStateChat && button == chatBtn) {
				button.setCurrentlyHighlighted(true);
			} else if(state == ACMainViewStateFriend && button == friendBtn) {
				button.setCurrentlyHighlighted(true);
			} else {
				button.setCurrentlyHighlighted(false);
			}
		}
		
		// Remember the stack of the tab being left, identified by its root view
		if(this.viewStack.size() > 0) {
			// Nothing is saved when `viewStack` is empty, as on the first `activate`.
			if(this.viewStack.get(0) instanceof ChatView) {
				this.chatViewStack = new ArrayList<ACView>(this.viewStack);
			} else if(this.viewStack.get(0) instanceof AccountView) {
				this.accountViewStack = new ArrayList<ACView>(this.viewStack);
			} else if(this.viewStack.get(0) instanceof FriendListView) {
				this.friendViewStack = new ArrayList<ACView>(this.viewStack);
			}
		}
		
		if(state == ACMainViewStateChat) {
			this.updateViewStack(this.chatViewStack);
		} else if(state == ACMainViewStateAccount) {
			this.updateViewStack(this.accountViewStack);
		} else if(state == ACMainViewStateFriend) {
			this.updateViewStack(this.friendViewStack);
		}
	}
	
	public void handleKeyboardSizeShowHide(int width, int hgt) {
		// Only a changed size moves the banners and posts the notification.
		if(keyboardFrameSize[0] != width || keyboardFrameSize[1] != hgt) {
			keyboardFrameSize[0] = width;
			keyboardFrameSize[1] = hgt;
			
			// The banners are placed at a y equal to the reported height.
			errorDisplayView.setRltY(hgt);
			progressDisplayView.setRltY(hgt);
			
			this.controller.getNotificationCenter().postNotification(KEYBOARD_FRAME_CHANGE, new int[]{width, hgt});
		}
	}
	
	public void showError(String string) {
		// An error arriving while one is shown replaces its text and restarts its timer instead of
		// showing a second banner.
		if(this.errorDisplayView.isDisplaying()) {
			this.errorDisplayView.refreshTimer();
			this.errorDisplayView.setText(string);
		} else {
			this.errorDisplayView.showErrorView(string);
		}
	}
	
	/**
	 * A new id is always returned, but the banner is only claimed when nothing is shown. For
	 * example, if request 1 is shown, request 2 gets id 2, and its updates are ignored until
	 * request 1 hides.
	 */
	public int startShowProgress(String string) {
		int newProgId = ProgressDisplayView.getNewProgressId();
		
		if(!this.progressDisplayView.isDisplaying()) {
			this.progressDisplayView.showProgress(string);
			this.currentProgressId = newProgId;
		}
		
		return newProgId;
	}
	
	public void showProgress(String string, float progress, int progId) {
		// Updates from the owning id go straight through; any other id takes over the banner only
		// when it is not displaying.
		if(this.currentProgressId == progId) {
			this.progressDisplayView.updateProgress(string, progress);
		} else if(!this.progressDisplayView.isDisplaying()) {
			this.progressDisplayView.showProgress(string);
			this.progressDisplayView.updateProgress(string, progress);
			this.currentProgressId = progId;
		}
	}
	
	public void hideProgress(int progId) {
		// Only the owning id can hide the banner; other ids are ignored.
		if(this.currentProgressId == progId) {
			this.progressDisplayView.hideProgress();
			this.currentProgressId = 0;
		}
	}
	
	
	
	public ErrorDisplayView getErrorDisplayView() {
		return this.errorDisplayView;
	}
	
	public ProgressDisplayView getProgressDisplayView() {
		return this.progressDisplayView;
	}
}
