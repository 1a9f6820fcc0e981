/*
 * Hosts one of the controller's shared root views, either the chat main view or the login/register
 * view, chosen by the "activityType" intent extra. The controller comes from IntentHelper under
 * "controller". Without it the activity finishes at once. These views outlive any one activity
 * instance, so each is detached from an earlier parent before setContentView. Lifecycle events are
 * forwarded to the controller's active activity utils. While the activity is resumed, a global
 * layout listener on the main view measures how far the keyboard pushed it up.
 */
package com.calvitix.avachat.chatview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.subclasses.GDError;
import com.calvitix.avachat.components.thread.Dispatch;
import com.calvitix.avachat.components.utils.IntentHelper;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.components.utils.Utils;
import com.calvitix.avachat.network.ACClient;

import java.util.Timer;
import java.util.TimerTask;

public class RootActivity extends Activity implements ViewTreeObserver.OnGlobalLayoutListener {

    private ACController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("avachat", String.format("create root activity %s", this));
        //chat loginRegister fbInvite
        String activityType = this.getIntent().getStringExtra("activityType");
        // With no controller there is nothing to show, so the stack trace is logged and the
        // activity finishes before any field of the controller is touched.
        controller = (ACController) IntentHelper.getObject("controller");
        if (controller == null) {
            Log.d("avachat", Log.getStackTraceString(new Exception()));
            this.finish();
            return;
        }
        // onDestroy clears this reference only if it still points to this instance, so a newer
        // activity's registration is kept.
        controller.rootActivity = this;
        // "chat" and "fbInvite" both show the main view. The login view is detached first so that
        // it stays out of the view tree.
        if (activityType.equals("chat") || activityType.equals("fbInvite")) {
            if (controller.loginRegisterMainView != null && controller.loginRegisterMainView.getParent() != null) {
                ((ViewGroup)controller.loginRegisterMainView.getParent()).removeView(controller.loginRegisterMainView);
            }
            // The main view is created and activated only once, full screen in dp. Later activity
            // instances reuse it.
            if (controller.mainView == null) {
                controller.mainView = new MainView(this.getApplicationContext(), new int[]{0, 0, (int) RltViewUtils.dpWidth, (int) RltViewUtils.dpHeight}, controller);
                controller.mainView.activate();
            }
            // A view can have only one parent, and Android throws IllegalStateException when one
            // that already has a parent is added. So the view is detached from any earlier
            // activity's content first.
            if (controller.mainView.getParent() != null) {
                ((ViewGroup)controller.mainView.getParent()).removeView(controller.mainView);
            }
            this.setContentView(controller.mainView);


            String gameAccountIdentifier = this.getIntent().getStringExtra("gameAccountIdentifier");
            // A game account identifier takes precedence: it is resolved to an id asynchronously
            // before the chat input opens. The fbInvite screen is shown only when no identifier
            // was passed.
            if (gameAccountIdentifier != null) {
                final RootActivity activity = this;
                controller.getClient().getGameAccountIdFromGameAccountIdentifier(gameAccountIdentifier, new ACClient.AccountIdErrorBlock() {
                    @Override
                    public void block(Long gameAccountId, GDError error) {
                        if (error != null) {
                            Utils.showError(error, activity.controller);
                        }
                        else {
                            activity.controller.mainView.showChatInputToMessageGameAccountId(gameAccountId);
                        }
                    }
                });
            } else if (activityType.equals("fbInvite")) {
                controller.mainView.showViewForFBInviteFeature();
            }
        }
        else if (activityType.equals("loginRegister")) {
            if (controller.mainView != null && controller.mainView.getParent() != null) {
                ((ViewGroup)controller.mainView.getParent()).removeView(controller.mainView);
            }
            if (controller.loginRegisterMainView == null) {
                controller.loginRegisterMainView = new LoginRegisterMainView(this.getApplicationContext(), new int[]{0, 0, (int) RltViewUtils.dpWidth, (int) RltViewUtils.dpHeight}, controller);
            }
            if (controller.loginRegisterMainView.getParent() != null) {
                ((ViewGroup)controller.loginRegisterMainView.getParent()).removeView(controller.loginRegisterMainView);
            }
            this.setContentView(controller.loginRegisterMainView);
        }
        controller.getActiveActivityUtils().handleRootActivityStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("avachat", String.format("pause root activity %s", this));
        // Adding the listener in onResume and removing it in onPause means only the instance in
        // the foreground measures the keyboard.
        if (controller.mainView != null) {
            controller.mainView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        controller.getActiveActivityUtils().handleRootActivityPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("avachat", String.format("resume root activity %s", this));
        if (controller.mainView != null) {
            controller.mainView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
        controller.getActiveActivityUtils().handleRootActivityResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("avachat", String.format("stop root activity %s", this));
        // A stopped root activity is finished rather than kept. The main view is detached so that
        // the next instance can attach it.
        this.finish();
        if (controller.mainView != null && controller.mainView.getParent() != null) {
            ((ViewGroup)controller.mainView.getParent()).removeView(controller.mainView);
        }
        controller.getActiveActivityUtils().handleRootActivityStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (controller == null) {
            return;
        }
        if (controller.rootActivity == this) {
            controller.rootActivity = null;
        }
        // Any chat progress view is hidden when the activity goes away.
        controller.hideChatProgressView();
        Log.d("avachat", String.format("destroy root activity %s", this));
    }

    private void checkKeyboardHeight(final MainView mainView) {

        // Wait for the layout to settle, then report how far the main view was pushed up by the keyboard.
        final Timer timer = new Timer();
        // The timer is used once: it cancels itself when it fires after 500 ms, and the
        // measurement then moves to the main queue, where views may be read.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                Dispatch.dispatchMainQueue(new Dispatch.Executor() {
                    @Override
                    public void execute() {
                        if (mainView != null) {
                            int[] screenLocation = new int[2];
                            mainView.getLocationInWindow(screenLocation);
                            int width = mainView.getRltWidth();
                            // The keyboard height is the negated window y of the main view, in dp.
                            // When a view is pushed above the window top, its y is negative, so
                            // the height comes out positive.
                            int keyboardHeight = -RltViewUtils.dpFromPx(screenLocation[1]);
                            mainView.handleKeyboardSizeShowHide(width, keyboardHeight);
                        }
                    }
                });
            }
        }, 500);

    }

    @Override
    public void onGlobalLayout() {
        // Each layout pass schedules its own delayed check, so a burst of layouts gives a burst of
        // checks.
        this.checkKeyboardHeight(controller.mainView);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    public void onBackPressed() {
        if (controller != null) {
            // At the root of the view stack, or with no main view, back ends the chat session and
            // falls through to the default handling. Deeper in the stack it only pops the top
            // view. Without a controller, back is ignored.
            if (controller.mainView == null || controller.mainView.viewStack == null || controller.mainView.viewStack.size() == 1) {
                controller.getSessionManager().endChatSession();
                super.onBackPressed();
            } else {
                if (controller.mainView != null) {
                    controller.mainView.popACView();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results are passed on to the callback manager held by the controller's avachat
        // object.
        controller.getAvachat().getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

}
