package de.prinomex.notificationToggle;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import de.prinomex.notificationToggle.l.ToggleIconIds;
import de.prinomex.notificationToggle.l.ToggleUtils;
import de.prinomex.notificationToggle.m.BigContentViewHelper;
import de.prinomex.notificationToggle.m.ContentDescriptionHelper;
import de.prinomex.notificationToggle.m.LollipopHelper;

/**
 * Builds and posts the toggle notifications. Type 0 is the first notification (id 148, also the
 * foreground notification of ToggleReceiverService), type -1 the second one (id 147).
 */
public class ToggleNotification {

    /**
     * Posts both notifications, or cancels those with nothing to show.
     *
     * @return true if at least one notification shows
     */
    public static boolean refreshAll(final Context c) {
        final boolean second = post(-1, c);
        return post(0, c) || second;
    }

    public static void updateNotification(final int type, final Context c) {
        post(type, c);
    }

    /**
     * Called when the state of a toggle in notification type has changed.
     */
    public static void refresh(final int type, final Context c) {
        post(type, c);
    }

    private static boolean post(final int type, final Context c) {
        final NotificationManager nm =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification n = buildNotification(c, type);
        if (n != null) {
            nm.notify(type == -1 ? 147 : 148, n);
            return true;
        }
        nm.cancel(type == -1 ? 147 : 148);
        // A foreground notification can't be cancelled: stop its service
        if (type != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            c.stopService(new Intent(c, ToggleReceiverService.class));
        }
        return false;
    }

    /**
     * Builds the notification of the given type from the toggles enabled for it, in
     * ToggleRegistry's order.
     *
     * @return the notification, null if it is switched off or holds no toggle
     */
    public static Notification buildNotification(final Context c, final int type) {
        final SharedPreferences prefs =
                c.getSharedPreferences("NotificationToggle", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("main_" + type, false)) return null;
        final List<ToggleItem> toggles = new ArrayList<ToggleItem>();
        for (ToggleItem t : ToggleRegistry.getToggles(c)) {
            if (type == -1 ? t.triggerMinusOne : t.triggerZero) toggles.add(t);
        }
        if (toggles.isEmpty()) return null;

        final SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(c);
        // -1: all toggles in one line
        int perLine = Integer.parseInt(defaults.getString("togglesPerLine", "-1"));
        if (perLine < 1) perLine = toggles.size();
        final Intent battery = c.getApplicationContext()
                .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // The status bar icon: its design, and as its level the battery level (info 0) or
        // temperature (info 1)
        final String icon = type == -1 ? "icon2" : "icon";
        final int info = prefs.getInt(icon + "_info", -1);
        int level = 0;
        if (info >= 0 && battery != null) {
            level = info == 0 ? getBatteryLevel(battery) : getBatteryTemperature(battery, defaults);
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(c, "toggles");
        builder.setSmallIcon((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? ToggleIconIds.icons :
                ToggleIconIds.smallIcons)[prefs.getInt(icon + "_design", 0)], level);
        builder.setOngoing(true);
        // The list values 1 to 5 stand for PRIORITY_MIN to PRIORITY_MAX
        builder.setPriority(Integer.parseInt(defaults.getString("priority", "3")) - 3);
        builder.setDeleteIntent(PendingIntent.getBroadcast(c, 0, new Intent(c, DeleteIntent.class), 0));
        // A tap beside the buttons sends the type as code: Toggler lists this notification's
        // toggles in AllMenue
        builder.setContentIntent(PendingIntent.getBroadcast(c, type,
                new Intent(c, Toggler.class).putExtra("what", (byte) type), 0));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LollipopHelper.setLockScreenVisibility(defaults.getBoolean("lockscreen", false), builder);
        }
        builder.setContent(buildViews(c, toggles.subList(0, Math.min(perLine, toggles.size())),
                type, perLine, prefs, defaults, battery));
        final Notification n = builder.build();
        // More than one line: the expanded notification shows all of them
        if (toggles.size() > perLine && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            BigContentViewHelper.setBigContentView(n,
                    buildViews(c, toggles, type, perLine, prefs, defaults, battery));
        }
        return n;
    }

    /**
     * Lines of perLine toggles, the last one filled up with invisible ones.
     */
    private static RemoteViews buildViews(final Context c, final List<ToggleItem> toggles,
                                          final int type, final int perLine,
                                          final SharedPreferences prefs,
                                          final SharedPreferences defaults, final Intent battery) {
        final RemoteViews root = new RemoteViews(c.getPackageName(), R.layout.toggle_notification);
        root.setInt(R.id.toggle_rows, "setBackgroundColor", prefs.getInt("bgColor", 0));
        final int slots = (toggles.size() + perLine - 1) / perLine * perLine;
        RemoteViews row = null;
        for (int i = 0; i < slots; i++) {
            if (i % perLine == 0) {
                row = new RemoteViews(c.getPackageName(), R.layout.toggle_row);
            } else {
                if (prefs.getBoolean("divider" + type, false)) {
                    row.addView(R.id.toggle_row, buildDivider(c, Color.BLACK));
                }
                if (prefs.getBoolean("dividerwhite" + type, false)) {
                    row.addView(R.id.toggle_row, buildDivider(c, Color.WHITE));
                }
            }
            if (i < toggles.size()) {
                row.addView(R.id.toggle_row, buildToggle(c, toggles.get(i), prefs, defaults, battery));
            } else {
                final RemoteViews filler = new RemoteViews(c.getPackageName(), R.layout.toggle_button);
                filler.setViewVisibility(R.id.toggle, View.INVISIBLE);
                row.addView(R.id.toggle_row, filler);
            }
            if (i % perLine == perLine - 1) root.addView(R.id.toggle_rows, row);
        }
        return root;
    }

    private static RemoteViews buildDivider(final Context c, final int color) {
        final RemoteViews divider = new RemoteViews(c.getPackageName(), R.layout.toggle_divider);
        divider.setInt(R.id.toggle_divider, "setBackgroundColor", color);
        return divider;
    }

    /**
     * One button: icon and status text, a tap is a broadcast to Toggler with the toggle's id.
     */
    private static RemoteViews buildToggle(final Context c, final ToggleItem t,
                                           final SharedPreferences prefs,
                                           final SharedPreferences defaults, final Intent battery) {
        final RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.toggle_button);
        // The id is the request code, so every button has its own PendingIntent
        v.setOnClickPendingIntent(R.id.toggle, PendingIntent.getBroadcast(c, t.id,
                new Intent(c, Toggler.class).putExtra("what", t.id), 0));

        // toggle_size -2 .. 2 gives 16 .. 48 dp
        final int size = ToggleUtils.dpToPx(c, 32 + 8 * prefs.getInt("toggle_size", 0));
        final int color = t.on ? prefs.getInt("color_on",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? 0xff33b5e5 : Color.BLACK) :
                prefs.getInt("color_off", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Color.BLACK :
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? Color.WHITE : Color.LTGRAY);
        final String path = t.getIconPath();
        Bitmap icon = path != null ? BitmapFactory.decodeFile(path) : null;
        if (icon == null && t instanceof AppToggle) {
            try {
                icon = ((AppToggle) t).getIconBitmap();
            } catch (NullPointerException e) {
                // app not found: its resource icon
            }
        }
        v.setInt(R.id.toggle_icon, "setMaxHeight", size);
        if (icon == null) {
            v.setImageViewResource(R.id.toggle_icon, t.getIconRes());
            v.setInt(R.id.toggle_icon, "setColorFilter", color);
        } else {
            v.setImageViewBitmap(R.id.toggle_icon, Bitmap.createScaledBitmap(icon,
                    Math.max(1, icon.getWidth() * size / icon.getHeight()), size, true));
            // App icons take the custom color if one is set, own icons the state color if
            // tint_customicons is set
            if (t instanceof AppToggle ? prefs.contains("color_custom") :
                    prefs.getBoolean("tint_customicons", false)) {
                v.setInt(R.id.toggle_icon, "setColorFilter",
                        t instanceof AppToggle ? prefs.getInt("color_custom", 0) : color);
            }
        }

        final String status = getStatusText(t, prefs, defaults, battery);
        if (prefs.getBoolean("nostatus", false) || status == null || status.length() == 0) {
            v.setViewVisibility(R.id.toggle_status, View.GONE);
        } else {
            v.setTextViewText(R.id.toggle_status, status);
            v.setTextColor(R.id.toggle_status, prefs.getInt("color_line",
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Color.DKGRAY :
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Color.WHITE : Color.BLACK));
            v.setFloat(R.id.toggle_status, "setTextSize", prefs.getFloat("statussize", 10));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            ContentDescriptionHelper.setToggleDescription(v, t.getSummary(c));
        }
        return v;
    }

    /**
     * The battery toggle shows "level" and "temperature" as values, the brightness toggles their
     * auto mode as brightness_auto_text; every other text is shown as it is.
     */
    private static String getStatusText(final ToggleItem t, final SharedPreferences prefs,
                                        final SharedPreferences defaults, final Intent battery) {
        switch (t.id) {
            case 28:
                if (battery != null && "level".equals(t.statusText)) {
                    return getBatteryLevel(battery) + "%";
                } else if (battery != null && "temperature".equals(t.statusText)) {
                    return getBatteryTemperature(battery, defaults) + (isCelsius(defaults) ? "°C" : "°F");
                }
                break;
            case 5:
            case 6:
            case 30:
                if (t.on) return prefs.getString("brightness_auto_text", "Auto");
                break;
        }
        return t.statusText;
    }

    /**
     * Level in percent, capped at 100, as ToggleRegistry computes it.
     */
    private static int getBatteryLevel(final Intent battery) {
        return Math.min(battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 /
                battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1), 100);
    }

    /**
     * Whole degrees, Celsius or Fahrenheit as the preference "celcius" says.
     */
    private static int getBatteryTemperature(final Intent battery, final SharedPreferences defaults) {
        // the extra is in tenths of a degree Celsius
        final int tenths = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        return isCelsius(defaults) ? tenths / 10 : tenths * 9 / 50 + 32;
    }

    private static boolean isCelsius(final SharedPreferences defaults) {
        // default: celsius except for us locale
        return defaults.getBoolean("celcius", !Locale.getDefault().getCountry().equals("US"));
    }
}
