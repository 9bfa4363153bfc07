/*
 * Checks that a broadcast to GameDownloadReceiver starts GameDownloadService only when the main
 * expansion file is absent. It also checks that the service then stops itself without creating
 * that file, since its base class stops at each start command.
 */
package com.daltevex.expansion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameDownloadReceiverTest
{
    private final Application m_pApp = RuntimeEnvironment.getApplication();

    private Intent alarm()
    {
        // Sends an explicit broadcast and drains the main looper so the receiver has run, then
        // returns the service it started, or null.
        m_pApp.sendBroadcast(new Intent(m_pApp, GameDownloadReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(m_pApp).getNextStartedService();
    }

    @Test
    public void missingExpansionFileStartsTheServiceWhichIsRefusedALicence()
    {
        File mainFile = new File(Environment.getExternalStorageDirectory(), ExpansionUtils.sExpansionPath + ExpansionUtils.sExpansionFileName);
        mainFile.delete();

        Intent started = alarm();
        assertEquals(GameDownloadService.class.getName(), started.getComponent().getClassName());

        // Creating and starting the service runs onStartCommand, which stops the service itself.
        GameDownloadService service = Robolectric.buildService(GameDownloadService.class, started).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(!mainFile.exists());
    }

    @Test
    public void presentExpansionFileStartsNothing() throws Exception
    {
        File mainFile = new File(Environment.getExternalStorageDirectory(), ExpansionUtils.sExpansionPath + ExpansionUtils.sExpansionFileName);
        // The folder must exist before createNewFile, and assertTrue also fails if the file was
        // already there.
        mainFile.getParentFile().mkdirs();
        assertTrue(mainFile.createNewFile());

        assertNull(alarm());
    }
}
