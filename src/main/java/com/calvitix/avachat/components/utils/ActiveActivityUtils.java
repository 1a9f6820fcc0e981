/*
 * Works out when the app as a whole goes to the background or returns, by debouncing pause and
 * resume calls from the root and main activities. A pause starts a delayed timer. A resume that
 * arrives before the timer fires cancels it, so moving between the two activities posts nothing.
 * If the timer fires, the object marks itself backgrounded and posts the resign-active
 * notification through the controller's notification center. The next resume then posts the
 * enter-foreground notification. The start and stop handlers only log.
 */
package com.calvitix.avachat.components.utils;

import android.util.Log;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.subclasses.GDHandler;

public class ActiveActivityUtils {



	/**
	 * Delay in milliseconds before a pause counts as going into the background.
	 */
	private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 5000;
	public static final String ViewWillEnterForeground = "will_enter_foreground";
	public static final String ViewWillResignActive = "will_resign_active";
	/**
	 * Starts true, so the very first resume posts enter-foreground.
	 */
	public boolean isInBackground = true;
	private GDHandler mActivityTransitionTimer = new GDHandler();
	private Runnable mActivityTransitionTimerTask;
	public boolean isWaitingToConfirmGoingIntoBackground = false;
	
	private ACController controller;

	public ActiveActivityUtils(ACController controller) {
		this.controller = controller;
		mActivityTransitionTimerTask = new Runnable() {
			@Override
			public void run() {
				isInBackground = true;
				isWaitingToConfirmGoingIntoBackground = false;
				handleResignActive();
			}
		};

	}

	public void handleRootActivityStart() {
		Log.d("avachat1", "root activity start");
	}

	public void handleRootActivityStop() {
		Log.d("avachat1", "root activity stop");
	}

	public void handleRootActivityPause() {
		Log.d("avachat1", "root activity pause");
		handleActivityPause();
	}

	public void handleRootActivityResume() {
		Log.d("avachat1", "root activity resume");
		handleActivityResume();
	}

	public void handleMainActivityStart() {
		Log.d("avachat1", "main activity start");

	}

	public void handleMainActivityStop() {
		Log.d("avachat1", "main activity stop");
	}

	public void handleMainActivityResume() {
		Log.d("avachat1", "main activity resume");
		handleActivityResume();
	}

	public void handleMainActivityPause() {
		Log.d("avachat1", "main activity pause");
		handleActivityPause();

	}

	private void handleResignActive() {
		controller.getNotificationCenter().postNotification(ViewWillResignActive, null);
		Log.d("avachat1", "===== resign active======");
	}

	private void handleEnterForeground() {
		controller.getNotificationCenter().postNotification(ViewWillEnterForeground, null);
		Log.d("avachat1", "===== enter foreground======");
	}

	public void startActivityTransitionTimer() {
		long transition_time = MAX_ACTIVITY_TRANSITION_TIME_MS;

		// When the controller's year field is 2013 or later, the delay drops to 2000 ms.
		if (controller.year >= 2013)
			transition_time = 2000;

		isWaitingToConfirmGoingIntoBackground = true;
		mActivityTransitionTimer.postDelayed(mActivityTransitionTimerTask, transition_time);
	}

	public void stopActivityTransitionTimer() {

		// Removes a pending timer run, so a quick pause and resume never posts resign-active.
		mActivityTransitionTimer.removeCallbacks(mActivityTransitionTimerTask);

		isInBackground = false;
	}

	public void handleActivityPause() {
		startActivityTransitionTimer();
	}

	public void handleActivityResume() {
		// This is read before stopActivityTransitionTimer clears the flag, so enter-foreground is
		// posted only after the timer has actually fired.
		if (isInBackground) {
			handleEnterForeground();
		}

		isWaitingToConfirmGoingIntoBackground = false;
		stopActivityTransitionTimer();
	}

}
