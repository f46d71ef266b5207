/*
 * The callbacks through which the dialogs report a button press. There is a positive and negative
 * pair per dialog, each returning the object the dialog was shown for. The disk error dialog has
 * only a positive callback. The rename callbacks carry the file and, on OK, the new name.
 * Implementers must provide every method, even ones they ignore.
 */
package com.cyvirix.easydownloader.ui;

import com.cyvirix.easydownloader.common.BookmarkObject;
import com.cyvirix.easydownloader.common.DownloadObject;

import java.io.File;

public interface DialogListener {
	public void onBookmarkDialogPositive(BookmarkObject bookmarkObject);
	public void onBookmarkDialogNegative();
	public void onAuthenticationErrorDialogPositive(DownloadObject downloadObject);
	public void onAuthenticationErrorDialogNegative(DownloadObject downloadObject);
	public void onExistsErrorDialogPositive(DownloadObject downloadObject);
	public void onExistsErrorDialogNegative(DownloadObject downloadObject);
	public void onActiveErrorDialogPositive();
	public void onActiveErrorDialogNegative();
	public void onChecksumErrorDialogPositive(DownloadObject downloadObject, String calculatedChecksum);
	public void onChecksumErrorDialogNegative(DownloadObject downloadObject, String calculatedChecksum);
	public void onDiskErrorDialogPositive(DownloadObject downloadObject);
	public void onRenameDialogPositive(File file, String name);
	public void onRenameDialogNegative(File file);
}
