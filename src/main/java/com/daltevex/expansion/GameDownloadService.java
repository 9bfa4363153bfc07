package com.daltevex.expansion;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The game's expansion file download service, started by GameDownloadReceiver through the
 * downloader library.
 */
public class GameDownloadService extends DownloaderService
{
}
