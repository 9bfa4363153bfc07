/*
 * Sends notification broadcasts to LocalNotificationReceiver and reads back what
 * NotificationManager holds. Each notification carries the app title, the message as text and big
 * text, the app icon, and a tap intent back to GameActivity with the same extras. A static counter
 * numbers the notifications, and ResetNotifications restarts it.
 */
package com.lornevo.mysteriesneverville;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationReceiverTest
{
	private final Application m_pApp = RuntimeEnvironment.getApplication();

	private void notify(int iNotificationID, String szMessage)
	{
		// Draining the main looper after the broadcast lets the receiver post before the test
		// looks.
		m_pApp.sendBroadcast(new Intent(m_pApp, LocalNotificationReceiver.class).putExtra("notification_id", iNotificationID).putExtra("message", szMessage));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertNotification(Notification notification, int iNotificationID, String szMessage)
	{
		assertEquals("Neverville", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(szMessage, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(szMessage, notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(R.drawable.icon, notification.icon);

		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(GameActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(iNotificationID, tap.getIntExtra("notification_id", 0));
		assertEquals(szMessage, tap.getStringExtra("message"));
	}

	@Test
	public void eachNotificationTakesTheNextNumberUntilReset()
	{
		// The static counter outlives earlier tests; fixing it at 1 makes the two posts take ids 1
		// and 2.
		LocalNotificationReceiver.NotificationCount = 1;
		ShadowNotificationManager manager = shadowOf((NotificationManager) m_pApp.getSystemService(Context.NOTIFICATION_SERVICE));

		notify(7, "Your energy is full");
		notify(8, "A new case awaits");
		assertEquals(2, manager.size());
		assertNotification(manager.getNotification(1), 7, "Your energy is full");
		assertNotification(manager.getNotification(2), 8, "A new case awaits");

		LocalNotificationReceiver.ResetNotifications(m_pApp);
		notify(9, "Come back to Neverville");
		// After the reset the new post takes id 1 again and replaces the first one there, while
		// the one under id 2 stays, so two are still held.
		assertEquals(2, manager.size());
		assertNotification(manager.getNotification(1), 9, "Come back to Neverville");
	}
}
