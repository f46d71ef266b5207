/*
 * Delivers the regular file chosen in a FileChooser dialog.
 */
package com.cyvirix.easydownloader.ui;

import java.io.File;

public interface FileChooserCallback {
    public void onFileChosen(File file);
}
