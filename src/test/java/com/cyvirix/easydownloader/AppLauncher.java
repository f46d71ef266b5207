package com.cyvirix.easydownloader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as Android would, under Robolectric as its host: the launcher activity is
 * created and resumed through the app's own Application, then each tab is selected and the
 * screen is written to target/screen-TAB.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        ActivityController<DownloaderActivity> controller = Robolectric.buildActivity(DownloaderActivity.class).setup();
        DownloaderActivity activity = controller.get();
        String[] tabs = { "browse", "downloads", "files" };
        for (int i = 0; i < tabs.length; i++) {
            activity.requestTab(i);
            // Lets the thumbnail tasks and page loads deliver before the picture is taken.
            for (int j = 0; j < 20; j++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            }
            View view = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen-" + tabs[i] + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("wrote target/screen-" + tabs[i] + ".png");
        }
        controller.pause().stop().destroy();
    }

}
