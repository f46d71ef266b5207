/*
 * An in-app browser fragment: a WebView that opens a shared link, a typed address, the last
 * visited page or a built-in home page that lists the bookmarks. It also starts downloads from the
 * current page or from links the WebView cannot display, then switches the activity to its tab 1.
 * The preference key "last_url" is the shared state that decides which page reopens: navigation
 * writes it, while going home and starting a link download clear it. Of the DialogListener
 * callbacks, only the bookmark dialog's OK button does anything here.
 */
package com.cyvirix.easydownloader.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.cyvirix.easydownloader.DownloaderActivity;
import com.cyvirix.easydownloader.R;
import com.cyvirix.easydownloader.SettingsActivity;
import com.cyvirix.easydownloader.common.BookmarkObject;
import com.cyvirix.easydownloader.common.DownloadConfig;
import com.cyvirix.easydownloader.common.DownloadObject;
import com.cyvirix.easydownloader.common.Downloader;
import com.cyvirix.easydownloader.persistence.DatabaseManager;
import com.cyvirix.easydownloader.utils.BrowseUtils;
import com.cyvirix.easydownloader.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;

public class BrowseFragment
extends Fragment
implements SearchView.OnQueryTextListener, DialogListener {
	private static final String TAG = BrowseFragment.class.getName();
	
	public static BrowseFragment newInstance() {
		Log.d(TAG, "newInstance");
		return new BrowseFragment();
	}
	
	private SharedPreferences sharedPreferences;
	private DatabaseManager databaseManager;
	private ProgressBar progressBar;
	private WebView webView;
	private SearchView searchView;
	
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The database is opened once for the fragment's life, not per view, and is closed in
		// onDestroy.
		databaseManager = new DatabaseManager(getContext());
	}
	
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		databaseManager.close();
		super.onDestroy();
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.browse, container, false);
		progressBar = (ProgressBar)view.findViewById(R.id.progress);
		webView = (WebView)view.findViewById(R.id.web_view);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false); 
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setDownloadListener(new DownloaderDownloadListener());
		webView.setWebViewClient(new DownloaderWebViewClient());
		// Shows the bar while a page loads and hides it at completion. For example, progress 30
		// makes a hidden bar visible at 30, and progress 100 sets it full and then hides it.
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				if(progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
					progressBar.setVisibility(ProgressBar.VISIBLE);
				}
				progressBar.setProgress(progress);
				if(progress == 100) {
					progressBar.setVisibility(ProgressBar.GONE);
				}
			}
		});
		return view;
	}
	
	/**
	 * Chooses the first page in a fixed order: a link shared to the app with ACTION_SEND, then the
	 * stored "last_url", then the home page. It runs after onCreateView, so webView already
	 * exists.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		boolean loaded = false;
		Intent intent = getActivity().getIntent();
		if(intent != null) {
			if(Intent.ACTION_SEND.equals(intent.getAction())) {
				String url = intent.getStringExtra(Intent.EXTRA_TEXT);
				if(url != null) {
					Log.d(TAG, "intent contained url " + url);
					try {
						// Parsing is used to check the shared text. Plain text with no protocol,
						// such as "hello", throws, is logged, and falls through to the last page
						// or the home page.
						URL parsedUrl = new URL(url);
						Toast.makeText(getContext(), getString(R.string.browse_toast_1, parsedUrl.getHost()), Toast.LENGTH_SHORT).show();
						webView.loadUrl(url);
						// Removing the extra means a later re-creation with the same activity
						// intent does not reload the shared link and goes to "last_url" instead.
						intent.removeExtra(Intent.EXTRA_TEXT);
						loaded = true;
					} catch(Exception exception) {
						Log.e(TAG, "error loading url " + url);
						exception.printStackTrace(System.err);
					}
				}
			}
		}
		if(!loaded) {
			String url = sharedPreferences.getString("last_url", null);
			if(url != null) {
				webView.loadUrl(url);
			} else {
				home();
			}
		}
	}
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG, "onCreateOptionsMenu");
		inflater.inflate(R.menu.browse, menu);
		// The address box is the action view of the "url" menu item. Its submit events arrive in
		// onQueryTextSubmit.
		searchView = (SearchView)MenuItemCompat.getActionView(menu.findItem(R.id.url));
		searchView.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		searchView.setImeOptions(EditorInfo.IME_ACTION_GO);
		searchView.setQueryHint(getString(R.string.browse_query_hint));
		searchView.setOnQueryTextListener(this);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onOptionsItemSelected");
		switch(item.getItemId()) {
		case R.id.settings:
			startActivity(new Intent(getActivity(), SettingsActivity.class));
			return true;
		case R.id.clear_bookmarks:
			clearBookmarks();
			return true;
		case R.id.back:
			webView.goBack();
			sharedPreferences.edit().putString("last_url", webView.getUrl()).commit();
			return true;
		case R.id.forward:
			webView.goForward();
			sharedPreferences.edit().putString("last_url", webView.getUrl()).commit();
			return true;
		case R.id.home:
			home();
			// Clearing the stored page makes the next start show the home page again.
			sharedPreferences.edit().putString("last_url", null).commit();
			return true;
		case R.id.reload:
			webView.reload();
			return true;
		case R.id.add_bookmark:
			addBookmark();
			return true;
		case R.id.download:
			download();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Returns false after loading so that the SearchView still does its own default handling. An
	 * empty or null query returns true, which consumes it and loads nothing.
	 */
	public boolean onQueryTextSubmit(String query) {
		Log.d(TAG, "onQueryTextSubmit");
		if(query != null && query.length() != 0) {
			if(!query.toLowerCase().startsWith("http://") && !query.toLowerCase().startsWith("https://")) {
				query = "https://" + query;
			}
			webView.loadUrl(query);
			// The load has only started, so the address is stored as typed.
			sharedPreferences.edit().putString("last_url", query).commit();
			searchView.setIconified(true);
			return false;
		} else {
			Log.w(TAG, "received empty query");
			return true;
		}
	}
	
	public boolean onQueryTextChange(String newText) {
		Log.d(TAG, "onQueryTextChange");
		return false;
	}
	
	/**
	 * Reads the home.html asset line by line, puts the bookmark list where "$(bookmarks)" appears,
	 * and shows the result. Any failure is swallowed, which leaves the WebView on whatever it was
	 * showing.
	 */
	private void home() {
		Log.d(TAG, "home");
		try {
			BufferedReader buffer = new BufferedReader(new InputStreamReader(getContext().getAssets().open("home.html")));
			String line;
			StringBuilder builder = new StringBuilder();
			while((line = buffer.readLine()) != null) {
				builder.append(line + "\n");
			}
			buffer.close();
			String data = builder.toString().replace("$(bookmarks)", BrowseUtils.formatBookmarksAsHTML(databaseManager.findAllBookmarkObjects()));
			// The page is passed as Base64 so that characters such as '#' or '%' in the HTML are
			// not read as URL syntax by loadData.
			webView.loadData(Base64.encodeToString(data.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
		} catch(Exception exception) {
			// ignore
		}
	}
	
	/**
	 * Only http and https pages qualify, so the data-loaded home page and other schemes silently
	 * do nothing.
	 */
	private void addBookmark() {
		Log.d(TAG, "bookmark");
		String url = webView.getUrl();
		if(url == null || !(url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))) {
			return;
		}
		BookmarkDialog bookmarkDialog = new BookmarkDialog();
		bookmarkDialog.setDialogListener(this);
		bookmarkDialog.setTitle(webView.getTitle());
		bookmarkDialog.setUrl(webView.getUrl());
		bookmarkDialog.show(getActivity().getFragmentManager(), "bookmark");
	}
	
	private void clearBookmarks() {
		Log.d(TAG, "clearBookmarks");
		long count = databaseManager.removeAllBookmarkObjects();
		// The count returned by the delete is shown in the toast, so the user sees how many
		// bookmarks were removed.
		Toast.makeText(getContext(), getString(R.string.browse_toast_2, count), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Sends the page currently shown to the Downloader. It follows the same steps as
	 * DownloaderDownloadListener, except that the address comes from the WebView and "last_url" is
	 * left alone.
	 */
	private void download() {
		Log.d(TAG, "download");
		String url = webView.getUrl();
		if(url == null || !(url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))) {
			return;
		}
		// With the "wifi_only" preference on and no Wi-Fi connection, only a toast appears and
		// nothing is queued.
		if(sharedPreferences.getBoolean("wifi_only", false) && !NetworkUtils.isWifiConnected(getContext())) {
			Toast.makeText(getContext(), R.string.browse_toast_3, Toast.LENGTH_SHORT).show();
			return;
		}
		// The WebView's cookies for the address travel with the download, so a logged-in session
		// also applies to the file request.
		String cookie = CookieManager.getInstance().getCookie(url);
		DownloadObject downloadObject = new DownloadObject();
		// The "download_directory" preference is used when set. Otherwise the files go to the
		// public Downloads directory on external storage.
		downloadObject.setDirectory(sharedPreferences.getString("download_directory", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath())); 
		downloadObject.setOverwrite(sharedPreferences.getBoolean("overwrite_policy", false));
		downloadObject.setUrl(webView.getUrl());
		downloadObject.setCookie(cookie);
		Downloader.getInstance().startDownload(downloadObject, DownloadConfig.fromSharedPreferences(sharedPreferences));
		Toast.makeText(getContext(), R.string.browse_toast_4, Toast.LENGTH_SHORT).show();
		((DownloaderActivity)getActivity()).requestTab(1);
	}
	
	/**
	 * The WebView calls this for links whose content it hands off instead of showing. It queues
	 * the download and clears "last_url", because shouldOverrideUrlLoading has already stored that
	 * same address, and reopening the app would otherwise trigger the download again.
	 */
	private class DownloaderDownloadListener
	implements DownloadListener {
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
			Log.d(TAG, "onDownloadStart");
			if(sharedPreferences.getBoolean("wifi_only", false) && !NetworkUtils.isWifiConnected(getContext())) {
				Toast.makeText(getContext(), R.string.browse_toast_3, Toast.LENGTH_SHORT).show();
				return;
			}
			String cookie = CookieManager.getInstance().getCookie(url);
			DownloadObject downloadObject = new DownloadObject();
			downloadObject.setDirectory(sharedPreferences.getString("download_directory", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath())); 
			downloadObject.setOverwrite(sharedPreferences.getBoolean("overwrite_policy", false));
			downloadObject.setUrl(url);
			downloadObject.setCookie(cookie);
			Downloader.getInstance().startDownload(downloadObject, DownloadConfig.fromSharedPreferences(sharedPreferences));
			Toast.makeText(getContext(), R.string.browse_toast_4, Toast.LENGTH_SHORT).show();
			((DownloaderActivity)getActivity()).requestTab(1);
			sharedPreferences.edit().putString("last_url", null).commit();
		}
	}
	
	private class DownloaderWebViewClient
	extends WebViewClient {
		/**
		 * A mailto link is handed to another app through ACTION_SENDTO. Any other address is
		 * loaded in this view and stored as "last_url". It always returns true because the code
		 * performs or dispatches the load itself.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "shouldOverrideUrlLoading");
			if(url.toLowerCase().startsWith("mailto:")) {
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			} else {
				view.loadUrl(url);
				sharedPreferences.edit().putString("last_url", url).commit();
			}
			return true;
		}
	}
	
	/**
	 * The only callback that acts here: it stores the bookmark and confirms with a toast showing
	 * its title.
	 */
	public void onBookmarkDialogPositive(BookmarkObject bookmarkObject) {
		databaseManager.addBookmarkObject(bookmarkObject);
		Toast.makeText(getContext(), getString(R.string.browse_toast_5, bookmarkObject.getTitle()), Toast.LENGTH_SHORT).show();
	}
	
	// events we don't care for
	
	public void onBookmarkDialogNegative() { }
	
	public void onExistsErrorDialogPositive(DownloadObject downloadObject) { }

	public void onExistsErrorDialogNegative(DownloadObject downloadObject) { }
	
	public void onActiveErrorDialogPositive() { }

	public void onActiveErrorDialogNegative() { }
	
	public void onChecksumErrorDialogPositive(DownloadObject downloadObject, String calculatedChecksum) { }

	public void onChecksumErrorDialogNegative(DownloadObject downloadObject, String calculatedChecksum) { }
	
	public void onAuthenticationErrorDialogPositive(DownloadObject downloadObject) { }
	
	public void onAuthenticationErrorDialogNegative(DownloadObject downloadObject) { }
	
	public void onDiskErrorDialogPositive(DownloadObject downloadObject) { }

	public void onRenameDialogPositive(File file, String name) { }

	public void onRenameDialogNegative(File file) { }
}
