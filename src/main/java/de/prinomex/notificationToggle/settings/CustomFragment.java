/*
 * Manages custom toggles on the settings screen. The add button opens an app picker with two
 * callbacks: one adds the app as a toggle at once, and the other asks the app for a shortcut,
 * which comes back through onActivityResult. Both end in addToggle, which writes a database row,
 * may save an icon file, enables the first notification and rebuilds the rows. addRows shows one
 * row per toggle with an id above 48, and its checkboxes write flags through setFlag. Every change
 * reloads the registry and refreshes all notifications.
 */
package de.prinomex.notificationToggle.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TreeMap;

import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.ToggleDatabase;
import de.prinomex.notificationToggle.ToggleItem;
import de.prinomex.notificationToggle.ToggleNotification;
import de.prinomex.notificationToggle.ToggleRegistry;

/**
 * Settings fragment for the custom toggles: apps and (with the shortcuts purchase) shortcuts
 */
public class CustomFragment extends Fragment {

    /**
     * Set in onCreateView and emptied and refilled by addRows, so addRows needs onCreateView to
     * have run first.
     */
    private ViewGroup rows;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_custom, container, false);
        rows = (ViewGroup) root.findViewById(R.id.customtoggles);
        root.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // A new picker is built on every tap. The first listener handles a plain app
                // choice and the second a shortcut choice; each dismisses the dialog before
                // acting.
                final AppPickerLoader picker = new AppPickerLoader(getActivity());
                picker.setListeners(new AppPickerLoader.AppClickListener() {
                    @Override
                    public void onAppSelected(final ResolveInfo app) {
                        picker.dismissDialog();
                        // App toggles store the package name as their intent string and pass no
                        // bitmap, so no icon file is written for them.
                        addToggle(app.loadLabel(getActivity().getPackageManager()).toString(),
                                app.activityInfo.packageName, false, null);
                    }
                }, new AppPickerLoader.AppClickListener() {
                    @Override
                    public void onAppSelected(final ResolveInfo app) {
                        picker.dismissDialog();
                        pickShortcut(app);
                    }
                }).execute();
            }
        });
        addRows();
        return root;
    }

    /**
     * Lets the chosen app create a shortcut (result with request code 42), if shortcuts are bought
     */
    private void pickShortcut(final ResolveInfo app) {
        // The purchase is read from the database on every pick, and the database is closed right
        // after.
        final ToggleDatabase db = ToggleDatabase.getInstance(getActivity());
        final boolean bought =
                db.hasPurchase("com.example.notificationtoggle.billing.shortcuts");
        db.close();
        if (!bought) {
            // Without the purchase a dialog offers the premium section instead, and no shortcut
            // request is sent.
            new AlertDialog.Builder(getActivity()).setMessage(R.string.shortcuts_premium)
                    .setPositiveButton(R.string.premium_features,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    ((Main) getActivity()).openSection(8);
                                }
                            }).setNegativeButton(android.R.string.cancel, null).show();
            return;
        }
        // The request is started on the activity, not on this fragment, so the result first
        // reaches the activity. The handler is set before starting, so it is in place when that
        // result comes back.
        Main.resultHandler = this;
        getActivity().startActivityForResult(new Intent(Intent.ACTION_CREATE_SHORTCUT)
                .setClassName(app.activityInfo.packageName, app.activityInfo.name), 42);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Cancelled or empty results add nothing.
        if (resultCode != Activity.RESULT_OK || data == null) return;
        final Intent shortcut = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        if (shortcut == null) return;
        // The shortcut intent is stored as its toUri(0) string, together with the name and the
        // optional icon bitmap from the same result.
        addToggle(data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME), shortcut.toUri(0), true,
                (Bitmap) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
    }

    /**
     * Adds a toggle to the first notification. Its icon, if any, is saved as "<db id>.png" in the
     * external files, where ToggleRegistry.removeToggle deletes it.
     */
    private void addToggle(final String name, final String intent, final boolean shortcut,
                           final Bitmap icon) {
        final Context c = getActivity();
        final ToggleDatabase db = ToggleDatabase.getInstance(c);
        // The returned id is the database row. The toggle's id elsewhere is this value plus 48, as
        // setFlag's item.id - 48 shows.
        final int id = db.insertCustomToggle(name, intent, shortcut);
        // The icon is written only for a positive id, a non-null bitmap and mounted external
        // storage; otherwise the toggle has no icon file.
        if (id > 0 && icon != null
                && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            final File file = new File(c.getExternalFilesDir(null), id + ".png");
            try {
                final FileOutputStream out = new FileOutputStream(file);
                icon.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                // The path is recorded only after the file is written. An IOException skips this
                // step and keeps the toggle without an icon.
                db.updateIcon(id, file.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        db.close();
        // Setting "main_0" makes sure the first notification is on for the new toggle.
        Main.prefs.edit().putBoolean("main_0", true).commit();
        // refresh runs before addRows, so the rows are built from the reloaded registry.
        refresh();
        addRows();
    }

    /**
     * Adds a row for every custom toggle: tap the name to remove it, the boxes place it in
     * notification 1 and 2.
     */
    private void addRows() {
        // All rows are dropped first, so repeated calls do not duplicate them.
        rows.removeAllViews();
        final Context c = getActivity();
        final LayoutInflater inflater = LayoutInflater.from(c);
        // Copying into a TreeMap sorts the toggles by their Byte id in ascending order, for
        // example 49, 50, 53, whatever order the registry map uses.
        for (final ToggleItem item : new TreeMap<Byte, ToggleItem>(ToggleRegistry.getToggleMap(c))
                .values()) {
            // Only ids above 48 are custom toggles; setFlag's mapping to database rows relies on
            // this.
            if (item.id <= 48) continue;
            final View row = inflater.inflate(R.layout.lineartogglerow, rows, false);
            final TextView text = (TextView) row.findViewById(R.id.text);
            text.setText(item.getLabel(c));
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.custom_remove, item.getLabel(c)))
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog,
                                                            final int which) {
                                            // The rows are rebuilt after the removal, so the
                                            // deleted toggle disappears.
                                            ToggleRegistry.removeToggle(item.id, getActivity());
                                            addRows();
                                        }
                                    }).setNegativeButton(android.R.string.no, null).show();
                }
            });
            final CheckBox first = (CheckBox) row.findViewById(R.id.c1);
            // The boxes start from the toggle's current flags. setChecked runs before the listener
            // is attached, so it writes nothing.
            first.setChecked(item.triggerZero);
            first.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton button, final boolean b) {
                    // Checking a box turns the first notification on. Unchecking leaves "main_0"
                    // set and only clears the flag.
                    if (b) Main.prefs.edit().putBoolean("main_0", true).commit();
                    setFlag(item, "aio1", b);
                }
            });
            final CheckBox second = (CheckBox) row.findViewById(R.id.c2);
            second.setChecked(item.triggerMinusOne);
            second.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton button, final boolean b) {
                    // With "main_0" false and the first box unchecked, first.setChecked(true)
                    // fires the first box's listener, which sets "main_0" and the aio1 flag.
                    // button.setChecked(false) then fires this listener again, which now takes the
                    // else branch and stores aio2 as false. The second box ends unchecked either
                    // way.
                    if (!Main.prefs.getBoolean("main_0", false)) {
                        // the second notification needs the first one
                        first.setChecked(true);
                        button.setChecked(false);
                    } else {
                        // As with the first box, checking enables the second notification
                        // ("main_-1"), and unchecking only clears the flag.
                        if (b) Main.prefs.edit().putBoolean("main_-1", true).commit();
                        setFlag(item, "aio2", b);
                    }
                }
            });
            rows.addView(row);
        }
    }

    /**
     * Maps the toggle id to its database row, so id 50 writes row 2, then reloads the registry and
     * refreshes the notifications.
     */
    private void setFlag(final ToggleItem item, final String flag, final boolean on) {
        final ToggleDatabase db = ToggleDatabase.getInstance(getActivity());
        db.setToggleFlag(flag, item.id - 48, on);
        db.close();
        refresh();
    }

    /**
     * The registry is reloaded first, so the notifications are rebuilt from the current toggles.
     */
    private void refresh() {
        ToggleRegistry.reload(getActivity());
        ToggleNotification.refreshAll(getActivity());
    }
}
