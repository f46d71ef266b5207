package com.cyvirix.easydownloader;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvirix.easydownloader.utils.DownloadUtils;

/**
 * Shows the debug log of one download. Started from the downloads drawer with the extras "id"
 * (the log's key) and "filename" (the title).
 */
public class DetailsActivity extends AppCompatActivity {

    private final static String TAG = DetailsActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details);
        setTitle(getIntent().getStringExtra("filename"));
        // A missing or unreadable log shows an empty page.
        String log = DownloadUtils.loadFromDebugLog(this, getIntent().getStringExtra("id"));
        ((TextView) findViewById(R.id.log)).setText(log == null ? "" : log);
    }

}
