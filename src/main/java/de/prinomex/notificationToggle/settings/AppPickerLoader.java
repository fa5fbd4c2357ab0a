/*
 * Loads launcher activities and shortcut-creating activities in the background, sorts them by
 * label and turns each into a clickable row, then shows them in a dialog on the UI thread. A
 * caller constructs it, calls setListeners and then execute. Only the lists whose listener is
 * non-null are queried and built, and the tabs appear only when both are set. onPreExecute opens a
 * progress dialog that doInBackground updates through publishProgress codes 1 to 3, or 5 when
 * memory runs out, and onPostExecute dismisses it before building the picker. Each row carries its
 * ResolveInfo as its tag so AppClickListener can hand it to onAppSelected.
 */
package de.prinomex.notificationToggle.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import de.prinomex.notificationToggle.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * AsyncTask for loading installed apps and shortcuts and presenting them in a dialog
 */
public class AppPickerLoader extends AsyncTask<Void, Integer, Void> {

    /**
     * Base for row click handlers: each row's tag is the ResolveInfo it was built from, so
     * subclasses only implement onAppSelected.
     */
    public static abstract class AppClickListener implements View.OnClickListener {

        public abstract void onAppSelected(ResolveInfo app);

        @Override
        public void onClick(View v) {
            // The cast holds only for views whose tag is a ResolveInfo, as the rows built in
            // doInBackground are.
            onAppSelected((ResolveInfo) v.getTag());
        }
    }

    /**
     * Built in doInBackground and read in onPostExecute; each stays null when its listener is
     * null, and onPostExecute treats two nulls as nothing to show.
     */
    private List<TextView> appViews, shortcutViews;
    private final Context context;
    private Dialog dialog;
    /**
     * Created in onPreExecute, so onProgressUpdate and onPostExecute rely on that step having run
     * first.
     */
    private ProgressDialog progressDialog;
    private AppClickListener appListener, shortcutListener;

    public AppPickerLoader(final Context c) {
        context = c;
    }

    /**
     * Must be called before execute, because doInBackground decides from these listeners which
     * lists to query; returns this so it can be chained with execute.
     */
    public AppPickerLoader setListeners(final AppClickListener appListener, final
    AppClickListener shortcutListener) {
        this.appListener = appListener;
        this.shortcutListener = shortcutListener;
        return this;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        if (context == null) return null;
        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> packages;
        if (appListener != null) {
            // Launcher apps are found by asking for activities that handle MAIN with the LAUNCHER
            // category.
            packages = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN, null).addCategory
                    (Intent.CATEGORY_LAUNCHER), 0);
            appViews = new ArrayList<TextView>(packages.size());
        } else {
            packages = null;
        }
        List<ResolveInfo> shortcuts;
        if (shortcutListener != null) {
            shortcuts = pm.queryIntentActivities(new Intent(Intent.ACTION_CREATE_SHORTCUT), 0);
            // Non-exported shortcut activities are removed, since other apps cannot start them.
            final Iterator<ResolveInfo> it = shortcuts.iterator();
            while (it.hasNext()) if (!it.next().activityInfo.exported) it.remove();
            shortcutViews = new ArrayList<TextView>(shortcuts.size());
        } else {
            shortcuts = null;
        }

        // Code 1 switches the progress message to sorting.
        publishProgress(1);
        try {
            // Compares labels character by character and returns the difference of the first
            // unequal pair, or of the last index of the shorter label. For example, "abc" against
            // "abd" stops at index 2 and returns 'c' - 'd' = -1, while "ab" against "abc" returns
            // 0, so a prefix counts as equal. Comparison is by char code, so upper case sorts
            // before lower case. An empty or null label compares equal to everything.
            final Comparator<ResolveInfo> comp = new Comparator<ResolveInfo>() {
                @Override
                public int compare(final ResolveInfo lhs, final ResolveInfo rhs) {
                    final CharSequence le = lhs.loadLabel(pm);
                    final CharSequence re = rhs.loadLabel(pm);
                    if (le == null || le.length() == 0 || re == null || re.length() == 0) {
                        return 0;
                    }
                    try {
                        int i = 0;
                        while (le.length() > i + 1 && re.length() > i + 1 && le.charAt(i) == re.charAt(i)) {
                            i++;
                        }
                        return le.charAt(i) - re.charAt(i);
                    } catch (final NullPointerException npe) {
                        return 0; // resolve info does not contain a valid label
                    }
                }
            };
            if (appListener != null) try {
                Collections.sort(packages, comp);
            } catch (final Exception e) {
                // sorting failed, keep the unsorted order
            }
            if (shortcutListener != null) try {
                Collections.sort(shortcuts, comp);
            } catch (final Exception e) {
                // sorting failed, keep the unsorted order
            }

            // Code 2 shows the icon-loading message while the rows are built.
            publishProgress(2);

            if (appListener != null) {
                for (final ResolveInfo ai : packages) {
                    final TextView tv = new TextView(context);
                    try {
                        // A label that fails to load is replaced by a fixed placeholder text.
                        tv.setText(ai.loadLabel(pm));
                    } catch (Exception e) {
                        tv.setText("Unknown app");
                    }
                    tv.setTextSize(20);
                    tv.setTextColor(Color.GRAY);
                    final Drawable appIcon = ai.loadIcon(pm);
                    // The icon is scaled to a square one and a half line heights wide, e.g. 45 px
                    // for a 30 px line height, so it lines up with the text.
                    appIcon.setBounds(0, 0, (int) (tv.getLineHeight() * 1.5f), (int) (tv.getLineHeight()
                            * 1.5f));
                    tv.setCompoundDrawablePadding(15);
                    tv.setCompoundDrawables(appIcon, null, null, null);
                    tv.setPadding(0, 10, 10, 10);
                    tv.setGravity(Gravity.CENTER_VERTICAL);
                    // The tag is what AppClickListener.onClick reads back to report the selection.
                    tv.setTag(ai);
                    tv.setOnClickListener(appListener);
                    appViews.add(tv);
                }
            }
            if (shortcutListener != null) {
                // Code 3 is sent only when shortcut rows are being built.
                publishProgress(3);
                for (final ResolveInfo ai : shortcuts) {
                    final TextView tv = new TextView(context);
                    try {
                        tv.setText(ai.loadLabel(pm));
                    } catch (Exception e) {
                        tv.setText("Unknown app");
                    }
                    tv.setTextSize(20);
                    tv.setTextColor(Color.GRAY);
                    final Drawable appIcon = ai.loadIcon(pm);
                    appIcon.setBounds(0, 0, (int) (tv.getLineHeight() * 1.5f), (int) (tv.getLineHeight()
                            * 1.5f));
                    tv.setCompoundDrawablePadding(15);
                    tv.setCompoundDrawables(appIcon, null, null, null);
                    tv.setPadding(0, 10, 10, 10);
                    tv.setGravity(Gravity.CENTER_VERTICAL);
                    tv.setTag(ai);
                    tv.setOnClickListener(shortcutListener);
                    shortcutViews.add(tv);
                }
            }
        } catch (final OutOfMemoryError oome) {
            // Code 5 makes onProgressUpdate close the progress dialog and warn about memory; rows
            // built so far stay in the lists and are still shown.
            publishProgress(5);
        }
        return null;
    }

    /**
     * Dismisses the dialog if it has been created, no operation if not
     */
    public void dismissDialog() {
        if (dialog != null) dialog.dismiss();
    }

    @Override
    protected void onPostExecute(final Void result) {
        try {
            // Any exception from dismissing is ignored, as the out-of-memory path may already have
            // closed the progress dialog.
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        if (context == null) return;
        // Both lists are null only when neither listener was set, so there is nothing to pick.
        if (appViews == null && shortcutViews == null) {
            Toast.makeText(context, "Error loading apps", Toast.LENGTH_SHORT).show();
            return;
        }
        // From Honeycomb on, a Holo minimum-width dialog theme is used; older versions get the
        // default dialog style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialog = new Dialog(context, android.R.style.Theme_Holo_Dialog_MinWidth);
        } else {
            dialog = new Dialog(context);
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.apppicker_tabs);
        final TabHost tabs = (TabHost) dialog.findViewById(R.id.tabhost);
        // The TabHost gets an Apps and a Shortcuts tab only when both lists were built; otherwise
        // the layout is used as it stands.
        if (appListener != null && shortcutListener != null) {
            tabs.setup();
            tabs.setCurrentTab(0);
            TabHost.TabSpec spec = tabs.newTabSpec("Tab1");
            spec.setIndicator("Apps");
            spec.setContent(R.id.apps);
            tabs.addTab(spec);
            spec = tabs.newTabSpec("Tab2");
            spec.setIndicator("Shortcuts");
            spec.setContent(R.id.shortcuts);
            tabs.addTab(spec);
        }
        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.apps);
        if (appListener != null) {
            for (final TextView tv : appViews) {
                if (tv == null) continue;
                // addView throws IllegalStateException when the row already has a parent; the
                // catch then empties that parent instead of adding the row.
                try {
                    layout.addView(tv);
                } catch (IllegalStateException e) {
                    ((LinearLayout) tv.getParent()).removeAllViews();
                }
            }
        }
        if (shortcutListener != null) {
            // Shortcut rows go into the separate shortcuts container of the same layout.
            layout = (LinearLayout) dialog.findViewById(R.id.shortcuts);
            for (final TextView tv : shortcutViews) {
                if (tv == null) continue;
                try {
                    layout.addView(tv);
                } catch (IllegalStateException e) {
                    ((LinearLayout) tv.getParent()).removeAllViews();
                }
            }
        }
        dialog.show();
    }

    @Override
    protected void onProgressUpdate(final Integer... progress) {
        // Code 5 comes from the out-of-memory handler and is handled before setProgress, ending
        // the progress display.
        if (progress[0] == 5) {
            if (progressDialog != null && progressDialog.isShowing()) try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            Toast.makeText(context, "Not enough available memory to load all apps", Toast
                    .LENGTH_SHORT).show();
            return;
        }
        // The value is both the bar position, out of the maximum of 4 set in onPreExecute, and the
        // key for the message shown.
        progressDialog.setProgress(progress[0]);
        switch (progress[0]) {
            case 1:
                progressDialog.setMessage("Sorting");
                break;
            case 2:
                progressDialog.setMessage("Loading icons");
                break;
            case 3:
                progressDialog.setMessage("Loading shortcuts");
                break;
        }
    }

    @Override
    protected void onPreExecute() {
        // Indeterminate progress dialog shown on the UI thread before loading starts; it cannot be
        // cancelled, so it stays until onPostExecute or the memory warning closes it.
        progressDialog = ProgressDialog.show(context, "", "Loading apps", true);
        progressDialog.setMax(4);
        progressDialog.setCancelable(false);
    }
}
