/*
 * Broadcast receiver that, on each broadcast it receives, asks the downloader library to start
 * GameDownloadService if a download is still required.
 */
package com.daltevex.expansion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class GameDownloadReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            Log.d("GameDownloadReceiver", "onReceive: starting download service");
            // The library decides from the intent whether a start is needed; a
            // NameNotFoundException from its package lookup is only printed, and the receiver
            // returns normally.
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, GameDownloadService.class);

        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }
}
