/*
 * Checks that the app runs as BillingApplication, that the launcher intent resolves to
 * GameActivity, and that the activity, driven through create, start and resume, stays open with
 * its name and icon resources present.
 */
package com.lornevo.mysteriesneverville;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartGameTest
{
	@Test
	public void launcherIntentStartsTheGame() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof BillingApplication);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(GameActivity.class.getName(), launch.getComponent().getClassName());

		// An exception in any lifecycle step fails the test here, before the finishing check.
		GameActivity activity = Robolectric.buildActivity(GameActivity.class, launch).setup().get();
		assertTrue(!activity.isFinishing());
		assertEquals("Neverville", activity.getString(R.string.app_name));
		assertNotNull(activity.getDrawable(R.drawable.icon));
	}
}
