/*
 * Receives the directory reported by the chooser's choose button, just before the chooser closes.
 */
package com.cyvirix.easydownloader.ui;

import java.io.File;

public interface DirectoryChooserCallback {
	public void onDirectoryChosen(File directory);
}
