/*
 * Preference whose dialog lists every icon design with a preview instead of the usual
 * ListPreference entries. On first opening, a background thread inflates one row per icon, with
 * its image level set to the current battery percentage, and publishes the finished array. Until
 * then, the adapter's getView blocks. Picking one of the first two rows stores the design index
 * directly; any later row first opens a second list whose choice is stored too. Both paths write
 * to the "NotificationToggle" preferences under keys built from this preference's key, then
 * refresh all notifications half a second later.
 */
package de.prinomex.notificationToggle.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.ToggleNotification;
import de.prinomex.notificationToggle.l.ToggleIconIds;

/**
 * A Preference which displays an AlertDialog with a ListView with all variants of the
 * icons
 */
public class IconListPreference extends ListPreference {

    /**
     * designNames is shared by all instances and overwritten by each new one. cachedViews belongs
     * to this preference, so it keeps no earlier screen alive; it is set once all rows are built.
     */
    private static String[] designNames;
    /**
     * Written once by the background thread and read by getView on the UI thread; volatile makes
     * the finished array visible there.
     */
    private volatile View[] cachedViews;
    /**
     * Prefix for the stored "_design" and "_info" values.
     */
    private final String key;


    public IconListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        key = getKey();
        // Reloaded by every constructor call, since the array is static.
        designNames = getContext().getResources().getStringArray(R.array.iconDesign);
    }

    /**
     * The first call builds all row views on a background thread. IconAdapter.getView waits until
     * they exist.
     */
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        final Context con = getContext();
        // Built once per preference instance; later openings of the dialog reuse the same views.
        if (cachedViews == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Before Lollipop the icons array is used, otherwise smallIcons. getCount
                    // applies the same test, so adapter positions match this array.
                    final View[] views = new View[Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? ToggleIconIds.icons.length :
                            ToggleIconIds.smallIcons.length];
                    LayoutInflater li = LayoutInflater.from(con);
                    // A null receiver returns the last sticky battery broadcast without
                    // registering anything.
                    Intent batteryIntent =
                            con.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    // Battery percentage, e.g. level 45 of scale 50 gives 45 * 100 / 50 = 90;
                    // results above 100 are capped.
                    int level = (batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 /
                            batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
                    level = Math.min(level, 100);
                    for (int i = 0; i < (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? ToggleIconIds.icons.length :
                                    ToggleIconIds.smallIcons.length); i++) {
                        if (views[i] == null) { // this check is probably not needed here
                            View v = li.inflate(R.layout.iconlistitem, null);
                            ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
                            // Rows 0 and 1 get the first two design names and hide their "more"
                            // view; every later row is labelled with the third name.
                            String name = designNames[2];
                            if (i == 0) {
                                name = designNames[0];
                                v.findViewById(R.id.more).setVisibility(View.GONE);
                            } else if (i == 1) {
                                name = designNames[1];
                                v.findViewById(R.id.more).setVisibility(View.GONE);
                            }
                            iv.setImageResource(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? ToggleIconIds.icons[i] :
                                    ToggleIconIds.smallIcons[i]);
                            // Sets the drawable level so previews that depend on it show the
                            // current battery percentage.
                            iv.setImageLevel(level);
                            ((TextView) v.findViewById(R.id.tv)).setText(name);
                            views[i] = v;
                        }
                    }
                    // Published only after every row is filled, so getView never sees a partly
                    // built array.
                    cachedViews = views;
                }
            }).start();
        }
        // With both buttons removed, tapping a row is the only way to choose.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        builder.setAdapter(new IconAdapter(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int which) {
                        // Rows past index 1 need an extra choice from R.array.iconInformation
                        // before anything is saved.
                        if (which > 1) {
                            new AlertDialog.Builder(con)
                                    .setItems(R.array.iconInformation,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int informationWhich) {
                                                    SharedPreferences.Editor editor =
                                                            con.getSharedPreferences("NotificationToggle"
                                                                    , Context.MODE_PRIVATE).edit();
                                                    // which is the row tapped in the first dialog,
                                                    // captured from the outer listener.
                                                    editor.putInt(key + "_design", which);
                                                    editor.putInt(key + "_info", informationWhich);
                                                    // commit writes synchronously, before the refresh is
                                                    // scheduled.
                                                    editor.commit();
                                                    // The Handler binds to the calling thread's looper,
                                                    // here the click's UI thread, and runs refreshAll
                                                    // 500 ms later.
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ToggleNotification.refreshAll(con);
                                                        }
                                                    }, 500);
                                                    dialog.dismiss();
                                                }
                                            })
                                    .create().show();
                        } else { // designs without additional information
                            // Designs 0 and 1 store -1 as their information value.
                            con.getSharedPreferences("NotificationToggle", Context.MODE_PRIVATE)
                                    .edit().putInt(key + "_design", which)
                                    .putInt(key + "_info", -1).commit();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ToggleNotification.refreshAll(con);
                                }
                            }, 500);
                        }
                    }
                });
    }

    /**
     * Positions map one to one onto cachedViews.
     */
    private class IconAdapter extends BaseAdapter {

        public IconAdapter() {
        }

        @Override
        public int getCount() {
            // Must stay in step with the array size chosen in onPrepareDialogBuilder.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? ToggleIconIds.icons.length :
                    ToggleIconIds.smallIcons.length;
        }

        @Override
        public Object getItem(final int position) {
            // Item and id are just the position, so the click listener's which is the row index.
            return position;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Polls every 100 ms until the background thread has built the rows; interrupts are
            // ignored. convertView is not used because every position has its own cached view.
            while (cachedViews == null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            return cachedViews[position];
        }
    }
}
