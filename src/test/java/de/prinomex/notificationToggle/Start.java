package de.prinomex.notificationToggle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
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
public class Start extends TestSupport {

    @Test
    public void phone() throws Exception {
        show(de.prinomex.notificationToggle.settings.Main.class, "phone");
    }

    @Test
    public void watch() throws Exception {
        show(Main.class, "watch");
    }

    private void show(final Class<? extends Activity> launcher, String name) throws Exception {
        final Activity[] activity = new Activity[1];
        // the host's part: the activity, then the services it starts, as Android would run them
        settle(() -> activity[0] = Robolectric.buildActivity(launcher).setup().get());
        View root = activity[0].getWindow().getDecorView();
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
