/*
 * Builds the notification with the application's label as its title and the "content" extra as its
 * text; it removes itself when tapped.
 */
package vn.melvonex.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives the alarms that AlarmHelper schedules and shows their content as a local notification.
@SuppressWarnings("deprecation")
public class MyReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String content = intent.getStringExtra("content");
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(com.calvitix.avachat.R.drawable.avachat_icon)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(content)
				.setAutoCancel(true);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// A package with no launch activity gets a notification that opens nothing.
		if (launch != null) {
			// FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and refreshes its
			// extras.
			builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is the clock's low 32 bits, so alarms received at different milliseconds show
		// side by side rather than replacing one another.
		manager.notify((int) System.currentTimeMillis(), builder.build());
	}
}
