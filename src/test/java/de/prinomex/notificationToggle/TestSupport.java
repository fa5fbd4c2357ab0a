package de.prinomex.notificationToggle;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** What the tests share: each starts as in a new process, and the host's part. */
public abstract class TestSupport {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final SharedPreferences prefs = app.getSharedPreferences("NotificationToggle", 0);

    /**
     * One JVM runs all test classes and Robolectric resets only Android's statics. The app's go
     * back as in a new process: those of Toggler's double tap, the shared database and battery
     * receiver and settings.Main to zero, false or null; the toggle cache is loaded afresh.
     */
    @Before
    public void resetAppStatics() throws Exception {
        for (Class<?> c : new Class<?>[]{Toggler.class, ToggleDatabase.class, BatteryReceiver.class,
                de.prinomex.notificationToggle.settings.Main.class}) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
                f.setAccessible(true);
                f.set(null, f.getType() == boolean.class ? false
                        : f.getType().isPrimitive() ? (Object) (byte) 0 : null);
            }
        }
        Field open = ToggleDatabase.class.getDeclaredField("openCount");
        open.setAccessible(true);
        ((AtomicInteger) open.get(null)).set(0);
        ToggleRegistry.reload(app);
    }

    /** Ticks these toggles for notification 1, as the Toggles page stores them. */
    protected void enable(int... ids) {
        SharedPreferences.Editor editor = prefs.edit();
        for (int id : ids) editor.putBoolean("toggle_" + id, true);
        editor.commit();
        ToggleRegistry.refresh(app);
    }

    /** Puts toggles into notification 1 as the Toggles page does, which posts it. */
    protected void choose(int... ids) {
        prefs.edit().putBoolean("main_0", true).commit();
        enable(ids);
        ToggleNotification.updateNotification(0, app);
    }

    protected Notification posted(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** The visible buttons of a notification's views, inflated as the status bar does. */
    protected List<View> buttons(RemoteViews views) {
        ViewGroup rows = (ViewGroup) views.apply(app, new FrameLayout(app));
        List<View> buttons = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                View button = row.getChildAt(j);
                if (button.getVisibility() == View.VISIBLE) buttons.add(button);
            }
        }
        return buttons;
    }

    protected List<View> buttons(int notification) {
        return buttons(posted(notification).contentView);
    }

    /** What the buttons show: each one's description, and its status text where that shows. */
    protected String shown(RemoteViews views) {
        List<String> shown = new ArrayList<>();
        for (View button : buttons(views)) {
            TextView status = button.findViewById(R.id.toggle_status);
            shown.add(button.getContentDescription()
                    + (status.getVisibility() == View.VISIBLE ? ": " + status.getText() : ""));
        }
        return shown.toString();
    }

    protected String shown(int notification) {
        return shown(posted(notification).contentView);
    }

    /** The broadcast of a notification button with this code. */
    protected void send(int code) {
        app.sendBroadcast(new Intent(app, Toggler.class).putExtra("what", (byte) code));
    }

    /** Taps the notification button with this code; Toggler runs it on a thread of its own. */
    protected void tap(int code) throws Exception {
        settle(() -> send(code));
    }

    public interface Action {
        void run() throws Exception;
    }

    /**
     * Runs the action, then the host's part until nothing is left: the main looper, the worker
     * threads started meanwhile (waited for) and the services started.
     */
    protected void settle(Action action) throws Exception {
        Set<Thread> seen = new HashSet<>(Thread.getAllStackTraces().keySet());
        action.run();
        boolean busy;
        do {
            shadowOf(getMainLooper()).idle();
            busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (seen.add(thread) && thread.getName().startsWith("Thread-")) {
                    thread.join();
                    busy = true;
                }
            }
            Intent started = shadowOf(app).getNextStartedService();
            ResolveInfo service = started == null ? null
                    : app.getPackageManager().resolveService(started, 0);
            if (service != null) {
                Class<?> c = Class.forName(service.serviceInfo.name);
                if (IntentService.class.isAssignableFrom(c)) {
                    Robolectric.buildIntentService(c.asSubclass(IntentService.class), started)
                            .handleIntent();
                } else {
                    Robolectric.buildService(c.asSubclass(Service.class), started).create()
                            .startCommand(0, 1);
                }
            }
            busy |= started != null;
        } while (busy || !shadowOf(getMainLooper()).isIdle());
    }

    /** Waits for the threads of this name start that the action started; true when all ended. */
    protected static boolean threadsEnd(String name, Action action) throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        action.run();
        boolean ended = true;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (before.contains(t) || !t.getName().startsWith(name)) continue;
            t.join(2000);
            ended &= !t.isAlive();
        }
        return ended;
    }

    /** The views of this type in the tree, depth first. */
    protected static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /** Sets the sliders of the colour picker shown to a, r, g, b and presses its OK button. */
    protected static void pickColour(int... argb) {
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<SeekBar> bars = all(picker, SeekBar.class);
        for (int i = 0; i < argb.length; i++) bars.get(i).setProgress(argb[i]);
        List<Button> buttons = all(picker, Button.class);
        buttons.get(buttons.size() - 1).performClick();
    }

    /** Hands the screen a square picture of this size from the picture chooser it started. */
    protected String choosePicture(Activity screen, int size) throws Exception {
        Intent choose = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(de.prinomex.picturechooser.Main.class.getName(),
                choose.getComponent().getClassName());
        File file = new File(app.getFilesDir(), "picture_" + size + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(choose, Activity.RESULT_OK,
                new Intent().putExtra("imgPath", file.getAbsolutePath()));
        return file.getAbsolutePath();
    }

    /** The ids of the toggles in their order. */
    protected List<Byte> order() {
        List<Byte> ids = new ArrayList<>();
        for (ToggleItem t : ToggleRegistry.getToggles(app)) ids.add(t.id);
        return ids;
    }

    /** Drags a row of the list onto another with a finger. */
    protected static void drag(ListView list, int row, int onto) {
        int from = list.getChildAt(row).getTop() + 10;
        int to = list.getChildAt(onto).getBottom() - 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, from, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, to, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, to, 0));
    }

    /** The page at this position of the settings' pager, as the pager's adapter tags it. */
    protected static Fragment page(FragmentActivity main, int position) {
        return main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    /** Swipes the settings' pager to this page and returns the page's view. */
    protected static View showPage(FragmentActivity main, int position) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(position, false);
        return page(main, position).getView();
    }

    /** Runs it while Robolectric binds services to the app's own, as a device does. */
    protected static <T> T withRealServices(Callable<T> call) throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            return call.call();
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }
    }
}
