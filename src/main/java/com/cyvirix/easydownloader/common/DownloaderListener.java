/*
 * Callbacks that Downloader sends to each registered listener for state changes, throttled
 * progress and checksum events.
 */
package com.cyvirix.easydownloader.common;

public interface DownloaderListener {

	// public
	
	void onDownloadStateChanged(DownloadObject downloadObject);
	void onDownloadProgressChanged(DownloadObject downloadObject);
	void onDownloadChecksumCalculated(DownloadObject downloadObject, String checksum);
	
}
