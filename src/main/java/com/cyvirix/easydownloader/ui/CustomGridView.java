package com.cyvirix.easydownloader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid of the files tab. FilesAdapter reads its column width to make every cell square.
 */
public class CustomGridView extends GridView {

    public CustomGridView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

}
