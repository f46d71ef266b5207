/*
 * Runs downloads on a shared pool of ten threads and relays their events to registered listeners,
 * through one lazily created instance. startDownload clears any stop flag for the object's id and
 * submits a DownloadTask that carries the context set at that moment. stopDownload only records
 * the id, which isStopped then reports. The package-private signal methods loop over the listener
 * set, and progress notices are throttled by one timestamp.
 */
package com.cyvirix.easydownloader.common;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Downloader {

	// private
	
	private static final String TAG = Downloader.class.getName();
	
	/**
	 * Minimum gap in milliseconds between progress notices, shared by all downloads because
	 * lastProgress is a single field.
	 */
	private static final int PROGRESS_TTL = 250;
	private static final int MAX_PARALLEL_DOWNLOADS = 10; 
	
	private static Downloader instance;
	
	private Context context;
	
	private Set<DownloaderListener> listeners;
	private Set<String> signals;
	
	private ExecutorService executorService;
	
	private long lastProgress;

	/**
	 * Package-private so code in the same package can adjust it; getNumActive only reads it.
	 */
	AtomicInteger numActive = new AtomicInteger(0);
	
	// constructor
	
	private Downloader() {
		
		Log.d(TAG, "init");
		
		listeners = new HashSet<DownloaderListener>();
		signals = new HashSet<String>();
		
		executorService = Executors.newFixedThreadPool(MAX_PARALLEL_DOWNLOADS);
		
	}
	
	public static Downloader getInstance() {
		
		Log.d(TAG, "getInstance");
		
		if (instance == null) {
			instance = new Downloader();
		}
		
		return instance;
		
	}
	
	// methods
	
	public int getNumActive() {
		return numActive.get();
	}
	
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	public void registerListener(DownloaderListener listener) {
		Log.d(TAG, "registerListener");
		listeners.add(listener);
		Log.d(TAG, listeners.size() + " registered listener(s)");
	}
	
	public void unregisterListener(DownloaderListener listener) {
		Log.d(TAG, "unregisterListener");
		listeners.remove(listener);
		Log.d(TAG, listeners.size() + " registered listener(s)");
	}

	public void startDownload(DownloadObject object, DownloadConfig config) {
		Log.d(TAG, "startDownload");
		// Clears a flag left by an earlier stopDownload, so a restarted download is not seen as
		// stopped.
		signals.remove(object.getId());
		executorService.submit(new DownloadTask(object, config, context));
	}
		
	public void stopDownload(DownloadObject object) {
		Log.d(TAG, "stopDownload");
		signals.add(object.getId());
	}
	
	void signalChecksumCalculated(DownloadObject object, String checksum) {
		Log.d(TAG, "signalChecksumCalculated");
		for (DownloaderListener listener : listeners) {
			listener.onDownloadChecksumCalculated(object, checksum);
		}
	}
	
	void signalStateChange(DownloadObject object) {
		Log.d(TAG, "signalStateChange");
		for (DownloaderListener listener : listeners) {
			listener.onDownloadStateChanged(object);
		}
	}
	
	void signalProgressChange(DownloadObject object) {
		// lastProgress starts at 0, so the first call fires. After a notice at t=1000, a call at
		// t=1200 is dropped (200 is not over 250) and a call at t=1300 fires. Dropped updates are
		// not sent later.
		if (System.currentTimeMillis() - lastProgress > PROGRESS_TTL) {
			Log.d(TAG, "signalProgressChange");
			for (DownloaderListener listener : listeners) {
				listener.onDownloadProgressChanged(object);
			}
			lastProgress = System.currentTimeMillis();
		}
	}
	
	boolean isStopped(DownloadObject object) {
		return signals.contains(object.getId());
	}
	
}
