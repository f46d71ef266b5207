package com.cyvirix.easydownloader.common;

/**
 * Callbacks from Downloader; progress calls are throttled and some may be skipped.
 */
public interface DownloaderListener {

	// public
	
	abstract void onDownloadStateChanged(DownloadObject o);
	abstract void onDownloadProgressChanged(DownloadObject o);
	abstract void onDownloadChecksumCalculated(DownloadObject o, String checksum);
	
}
