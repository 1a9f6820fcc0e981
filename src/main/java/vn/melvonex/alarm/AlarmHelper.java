/*
 * Schedules local notifications as broadcasts to MyReceiver through AlarmManager, and cancels them
 * all together. One shared instance holds the activity and a running request code. setActivity
 * must be called first, since both methods do nothing while the activity is null. Each alarm gets
 * its own request code so that its PendingIntent stays distinct, and clearing walks those codes
 * upward from zero.
 */
package vn.melvonex.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

@SuppressWarnings("deprecation")
public class AlarmHelper {
	static AlarmHelper instance;
	Activity mActivity;
	/**
	 * Next request code to try; reset to 0 once all alarms are cleared.
	 */
	int requestCode;
	public static AlarmHelper getIntance() {
		if (instance == null) {
			instance = new AlarmHelper();
		}
		return instance;
	}

	public void setActivity(Activity pActivity) {
		mActivity = pActivity;

	}

	public void pushNotificationLocal(String content, long timeDelay,long interval) {

		if (mActivity != null) {

			Intent myIntent = new Intent(mActivity, MyReceiver.class);
			myIntent.putExtra("content", content);
			// skip request codes whose alarms are still pending, as after a restart of the process
			while (PendingIntent.getBroadcast(mActivity, requestCode, myIntent, PendingIntent.FLAG_NO_CREATE) != null) {
				requestCode ++;
			}

			PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity,
					requestCode, myIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
			// An interval of 0 gives a one-time alarm; any other value repeats, inexactly, every
			// interval milliseconds after the first delay.
			if(interval == 0){
				alarmManager.set(AlarmManager.RTC, System.currentTimeMillis()
					+ timeDelay, pendingIntent);
			}else{
				alarmManager.setInexactRepeating(AlarmManager.RTC,
						System.currentTimeMillis() + timeDelay, interval,
						pendingIntent);
			}
			// Move past the code just used, e.g. after alarms at codes 0 and 1 it becomes 2.
			requestCode ++;
		}
	}
	
	public void clearAllpushNotificationLocal() {
		if (mActivity != null) {

			AlarmManager alarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
			int i = 0;
			// cancel alarms under consecutive request codes until one is not found
			while (true) {
				Intent myIntent = new Intent(mActivity, MyReceiver.class);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity,
						i, myIntent,
						PendingIntent.FLAG_NO_CREATE);
				if(pendingIntent != null){
					alarmManager.cancel(pendingIntent);
					i++;
				}else{
					break;
				}
				
			}
			// Codes restart at 0, matching where the cancel loop begins.
			requestCode = 0;
			NotificationManager mManager = (NotificationManager) mActivity
					.getApplicationContext().getSystemService(
							Activity.NOTIFICATION_SERVICE);
			// Also removes this app's notifications already on screen, not only pending alarms.
			mManager.cancelAll();
		}
	}
	
}
