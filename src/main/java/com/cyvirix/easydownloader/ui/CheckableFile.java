package com.cyvirix.easydownloader.ui;

import java.io.File;

/**
 * A file and whether its grid cell is checked, handed to the thumbnail task.
 */
public class CheckableFile {

    private File file;
    private boolean checked;

    public CheckableFile(File file, boolean checked) {
        this.file = file;
        this.checked = checked;
    }

    public File getFile() {
        return file;
    }

    public boolean isChecked() {
        return checked;
    }

}
