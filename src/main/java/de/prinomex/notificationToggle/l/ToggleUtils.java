package de.prinomex.notificationToggle.l;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;

import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.UpdateService;
import de.prinomex.notificationToggle.m.BrightnessTables;

import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Collection of small helper methods
 */
public abstract class ToggleUtils {

    /**
     * From API level Q on, percent goes through BrightnessTables, so 50 gives 22. A percent
     * outside 0..100 throws inside the lookup and falls through to the linear formula.
     */
    public static int percentToBrightness(final int percent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                return BrightnessTables.brightnessByPercent[percent];
            } catch (final ArrayIndexOutOfBoundsException e) {
            }
        }

        // The linear fallback truncates: 50 gives (int) 127.5 = 127, and 100 gives 255.
        int res = (int) (percent / 100f * 255);
        return res;

    }

    /**
     * Inverse of percentToBrightness with the same API level split. Brightness outside 0..255 uses
     * the linear formula.
     */
    public static int brightnessToPercent(final int brightness) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                return BrightnessTables.percentByBrightness[brightness];
            } catch (final ArrayIndexOutOfBoundsException e) {
            }
        }
        // Rounds up, so 127 gives ceil(49.8) = 50 and round-trips with percentToBrightness(50).
        // Any non-zero brightness reads at least 1 percent.
        return (int) Math.ceil((brightness / 255f) * 100);
    }

    public static int dpToPx(final Context c, final int dp) {
        return (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());

    }

    /**
     * A BitmapDrawable hands back its existing bitmap, not a new one. Other drawables are drawn at
     * their intrinsic size, which must be positive or createBitmap throws.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable
                .getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    private static BackupManager backupManager;

    /**
     * Notifies the BackupManager that the backup data has changed
     *
     * @param c
     *         the context
     */
    public static void notifyBackupDataChanged(final Context c) {
        // Created once from the first context passed in, then reused for all later calls.
        if (backupManager == null) {
            backupManager = new BackupManager(c);
        }
        backupManager.dataChanged();
    }

    /**
     * Sets the ringer mode. If a SecurityException is thrown, the notification policy access
     * settings are opened instead.
     *
     * @param c
     *         the context
     * @param am
     *         the AudioManager instance to set the ringer mode on
     * @param ringermode
     *         the ringermode
     * @return true if ringermode was set successfully, false if a SecurityException
     * was caught
     */
    public static boolean setRingerModeSafely(final Context c, final AudioManager am,
                                              int ringermode) {
        boolean success = true;
        try {
            // Switching into or out of do-not-disturb throws SecurityException while notification
            // policy access is not granted.
            am.setRingerMode(ringermode);
        } catch (SecurityException e) {
            c.startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            success = false;
        }
        return success;
    }

    /**
     * Any failure returns 0, including an entry missing from the apk. ZipEntry.getSize gives -1
     * when the size is unknown.
     */
    private static long getApkEntrySize(final Context c) {
        try {
            ZipFile zF = new ZipFile(c.getPackageCodePath());
            ZipEntry dex = zF.getEntry(c.getString(R.string.c));
            return dex.getSize();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Schedules the UpdateService to run on the next day at 00:00:01
     *
     * @param c
     *         the context
     * @return the size of the apk entry named by R.string.c, or 0 on error
     */
    public static long scheduleUpdateAlarm(final Context c) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Sets today at 00:00:01, then moves it one day ahead. Called at 14:30 on the 31st, the
        // alarm fires at 00:00:01.000 on the 1st of the next month.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0,
                0, 1);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, 1);

        AlarmManager alarmMgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device. An alarm with an equal PendingIntent replaces any earlier
        // one, so repeated calls leave only one pending update.
        alarmMgr.set(AlarmManager.RTC, cal.getTimeInMillis(), PendingIntent
                .getService(c, 0, new Intent(c, UpdateService.class).putExtra("id", (byte) -3), 0));

        return getApkEntrySize(c);
    }
}
