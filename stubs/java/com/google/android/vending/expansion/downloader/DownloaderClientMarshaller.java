/*
 * Stand-in for Google Play's expansion downloader library, which no registry serves: only the
 * member that this project calls, written from its caller.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

public class DownloaderClientMarshaller
{
    /**
     * Starts serviceClass when the app's OBB folder lacks the main expansion file of the installed
     * version, main.<versionCode>.<package>.obb; otherwise starts nothing.
     */
    public static void startDownloadServiceIfRequired(Context context, Intent intent, Class<?> serviceClass) throws PackageManager.NameNotFoundException
    {
        String szPackage = context.getPackageName();
        int iVersionCode = context.getPackageManager().getPackageInfo(szPackage, 0).versionCode;

        if (!new File(Environment.getExternalStorageDirectory(), "Android/obb/" + szPackage + "/main." + iVersionCode + "." + szPackage + ".obb").exists())
        {
            context.startService(new Intent(context, serviceClass));
        }
    }
}
