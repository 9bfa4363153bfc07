/*
 * Stand-in for the downloader library's service base class. Before it downloads anything it must
 * ask Google Play's licence server where the expansion files are. That server can't be had here,
 * and its stand-in always refuses: the service logs the refusal and stops, with nothing downloaded.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class DownloaderService extends Service
{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.w("DownloaderService", "Licence check refused: no expansion file downloaded");
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
