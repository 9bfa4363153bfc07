/*
 * Application subclass whose startup runs only the default Android initialization.
 */
package com.lornevo.mysteriesneverville;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

public class LocalNotificationReceiver extends BroadcastReceiver
{

	public static int Count = 1;
	/**
	 * Id under which the next notification is posted, starting at 1.
	 */
	public static int NotificationCount = 1;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Defaults to 0 when the sender put no id. It is also used below as the pending intent's
		// request code.
		final int 			iNotificationID = intent.getIntExtra("notification_id", 0);
		final String 		message = intent.getStringExtra("message");

		Log.d("Receiver", message);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder( context );
        
        Bitmap bp = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon); 

        builder.setContentTitle( context.getString(R.string.app_name) );
        builder.setSmallIcon(R.drawable.icon);
        builder.setLargeIcon(bp); 
        builder.setAutoCancel(true);
        builder.setDefaults( Notification.DEFAULT_ALL );

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        NotificationManager notifyManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
        
        /**
		 * Build the intent to start the activity.
		 */
        

		Intent notifyIntent = new Intent(context, GameActivity.class);
		notifyIntent.putExtra("notification_id", iNotificationID);
		notifyIntent.putExtra("message", message);
		// SINGLE_TOP lets a GameActivity already at the top receive this intent instead of a new
		// instance being stacked on it.
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		TaskStackBuilder NotificationStackBuilder = TaskStackBuilder.create(context);
		
		NotificationStackBuilder.addParentStack(GameActivity.class);
		NotificationStackBuilder.addNextIntent(notifyIntent);

		// With FLAG_UPDATE_CURRENT, broadcasts with the same id share one pending intent, and its
		// extras are overwritten with the latest message. Different ids keep separate pending
		// intents.
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, iNotificationID, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);

        notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        // Set the time that the notification will occur

        builder.setWhen(System.currentTimeMillis());
        builder.setContentText( message );
        // The big-text style shows the whole message when the notification is expanded, not just
        // one line.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText( message ));
        // Send the notification to the device.
        // A notification with the same NotificationCount number
        //   replaces the previous one, so the number is increased each time.

        notifyManager.notify( NotificationCount, builder.build() );
        NotificationCount++;
	}

	public static void Init(Context context)
	{
	}

	public static void ResetNotifications(Context context)
	{

		// After a reset, new posts reuse ids from 1, so they replace any still-visible
		// notifications with those ids.
		NotificationCount = 1;
	}
}
