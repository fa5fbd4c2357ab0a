package de.prinomex.notificationToggle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts a program the way the host does: the launcher activity of the phone app (settings.Main)
 * or of the watch app (Main), prints the texts on its screen and writes a screenshot under target/.
 * Run with mvn -q test -Dtest=Start#phone (or #watch); the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void phone() throws Exception {
        show(Robolectric.buildActivity(de.prinomex.notificationToggle.settings.Main.class)
                .setup().get(), "phone");
    }

    @Test
    public void watch() throws Exception {
        show(Robolectric.buildActivity(Main.class).setup().get(), "watch");
    }

    private static void show(Activity activity, String name) throws Exception {
        // the host's part: run the services that were started, as Android would; some are
        // started from worker threads, so it waits until none comes for half a second
        for (int quiet = 0; quiet < 5; ) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity.getApplication()).getNextStartedService();
            if (started == null) {
                quiet++;
                continue;
            }
            quiet = 0;
            ResolveInfo service = activity.getPackageManager().resolveService(started, 0);
            if (service == null) continue;
            Robolectric.buildService(Class.forName(service.serviceInfo.name)
                    .asSubclass(Service.class), started).create().startCommand(0, 1);
        }
        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/" + name + "-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
