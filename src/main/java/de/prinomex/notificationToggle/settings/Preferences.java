/*
 * A settings screen built on the platform preference framework, whose listeners check edits and
 * write extra values into the "NotificationToggle" shared preferences. Many changes end in
 * ToggleNotification.refreshAll, often posted 500 ms later so the changed value has been stored
 * first. What is wired up depends on the API level: on Android O and later the priority entry
 * opens the system channel settings, while older versions pick a priority here and keep the
 * lock-screen checkbox in line with it. Leaving the screen (onPause) saves one more value, may
 * start BatteryService, refreshes the notifications and schedules the update alarm.
 */
package de.prinomex.notificationToggle.settings;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.widget.Toast;

import de.prinomex.notificationToggle.BatteryService;
import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.ToggleItem;
import de.prinomex.notificationToggle.ToggleNotification;
import de.prinomex.notificationToggle.ToggleRegistry;
import de.prinomex.notificationToggle.m.LollipopHelper;
import de.prinomex.notificationToggle.l.ToggleUtils;

import java.io.File;
import java.util.Collection;
import java.util.Locale;

/**
 * Every listener is attached in onCreate, and the lock-screen checkbox is updated again in
 * onResume so changes made in system settings show up.
 */
public class Preferences extends PreferenceActivity {

    /**
     * Passes when registry toggle 38 exists and has triggerZero set. Otherwise it shows a notice
     * dialog with only a close button and returns false, so the caller can reject the change.
     */
    private boolean checkPremium() {
        ToggleItem t = ToggleRegistry.getToggle(38, this);
        if (t != null && t.triggerZero)
            return true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.notice)
                .setMessage(R.string.no_2nd)
                .setPositiveButton(R.string.close,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.dismiss();
                            }
                        }
                );
        builder.create().show();
        return false;
    }

    /**
     * Sets the summary, checked state, enabled state and click action of the "lockscreen" checkbox
     * from two inputs. One is the system lock-screen mode (0, 1 or 2, as this method reads it) and
     * the other is the chosen priority.
     */
    private void updateLockscreenPreference() {
        CheckBoxPreference cb = (CheckBoxPreference) findPreference("lockscreen");
        int vis = LollipopHelper.getLockScreenNotificationMode(this);
        // From O on, this checkbox is left untouched because priority moves to the channel
        // settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return;
        // The list stores priorities as strings, so the value is parsed; a stored value that is
        // not a number throws here.
        int pri = Integer.valueOf(((ListPreference) findPreference("priority")).getValue());
        // The click handler is cleared first so that only mode 2 with a priority above 1 can end
        // up with the handler that opens settings.
        cb.setOnPreferenceClickListener(null);
        // Mode 0 always forces the box off and locks it, whatever the priority.
        if (vis == 0) {
            cb.setSummary(R.string.show_on_lock_summary_1);
            cb.setChecked(false);
            cb.setEnabled(false);
        } else if (vis == 1) {
            // In mode 1, priority 1 locks the box off. Any other priority enables it but leaves
            // its checked state as the user set it.
            if (pri == 1) {
                cb.setSummary(R.string.show_on_lock_summary_2);
                cb.setChecked(false);
                cb.setEnabled(false);
            } else {
                cb.setSummary(R.string.show_on_lock_summary_3);
                cb.setEnabled(true);
            }
        } else if (vis == 2) {
            // Mode 2 with priority 2 gives a checked, enabled box with summary 6. In this case a
            // click opens the app's notification settings and does not flip the box.
            cb.setChecked(pri > 1);
            cb.setEnabled(pri > 1);
            if (pri > 1) {
                cb.setSummary(R.string.show_on_lock_summary_6);
                cb.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        Intent intent = new Intent();
                        // The action and the extras are written as raw strings, and this intent is
                        // started without catching ActivityNotFoundException.
                        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                        intent.putExtra("app_package", getPackageName());
                        intent.putExtra("app_uid", getApplicationInfo().uid);
                        startActivity(intent);
                        return true;
                    }
                });
            } else {
                // At priority 1 or lower the box stays unchecked and disabled, with its own summary.
                cb.setSummary(R.string.show_on_lock_summary_5);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The preference XML has to be loaded before any findPreference call below, or those calls
        // find nothing.
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // This listener is shared by several preferences. It accepts every value and waits 500 ms
        // before refreshing, so the refresh reads the stored new value and not the old one.
        Preference.OnPreferenceChangeListener refreshListener = new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ToggleNotification.refreshAll(Preferences.this);
                    }
                }, 500);
                return true;
            }
        };

        CheckBoxPreference celcius = (CheckBoxPreference) findPreference("celcius");
        // The default must match the rule used wherever else this key is read, or the box and the
        // display will disagree until the key is first saved.
        celcius.setChecked(PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("celcius", !Locale.getDefault().getCountry().equals("US"))); // default: celsius except for us locale
        celcius.setOnPreferenceChangeListener(refreshListener);

        Preference brightnessValues = findPreference("brightness_values");
        // Takes a comma-separated list of brightness levels. Accepted entries are 1 to 100, plus
        // 200.
        brightnessValues.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String val = (String) newValue;
                String[] vals = val.split(",");
                // One value, or text with no comma, is always rejected.
                if (vals.length > 1) {
                    boolean changed = false;
                    for (int i = 0; i < vals.length; i++) {
                        try {
                            // Integer.valueOf does not trim, so " 50" with a space is counted as
                            // not a number.
                            int v = Integer.valueOf(vals[i]);
                            // Values that break a rule are clamped to the nearest bound: 0 becomes
                            // 1 and 150 becomes 100, while 200 is kept as it is.
                            if (v < 1) {
                                vals[i] = "1";
                                Toast.makeText(Preferences.this, "Only values in range 1 - 100 and 200 for 'auto mode' allowed", Toast.LENGTH_LONG).show();
                                changed = true;
                            } else if (v > 100 && v != 200) {
                                vals[i] = "100";
                                Toast.makeText(Preferences.this, "Only values in range 1 - 100 and 200 for 'auto mode' allowed", Toast.LENGTH_LONG).show();
                                changed = true;
                            }
                        } catch (NumberFormatException e) {
                            Toast.makeText(Preferences.this, "Not a number: " + vals[i], Toast.LENGTH_LONG).show();
                            // A null marks the entry to drop when the list is rebuilt.
                            vals[i] = null;
                            changed = true;
                        }
                    }
                    // Out-of-range entries are clamped and non-numbers dropped. The corrected text
                    // is written with setText if it keeps at least 2 values, and false is returned
                    // so the raw input is not stored. Example: "0,150,abc,50" becomes "1,100,50".
                    if (changed) {
                        StringBuilder s = new StringBuilder();
                        for (int i = 0; i < vals.length; i++) {
                            if (vals[i] != null) {
                                if (s.length() > 0) s.append(",");
                                s.append(vals[i]);
                            }
                        }
                        // The comma has to come after the first value, so there must be at least
                        // two values left. For example, "abc,5" shrinks to "5", which is refused,
                        // and nothing is stored.
                        if (s.indexOf(",") > 0) {
                            ((EditTextPreference) preference).setText(s.toString());
                        } else {
                            Toast.makeText(Preferences.this, "Enter at least 2 values, separate by comma", Toast.LENGTH_LONG).show();
                        }
                        // Returning false is still right after setText, because setText has
                        // already stored the corrected list.
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    // With no comma at all, the input is refused and the old value stays.
                    Toast.makeText(Preferences.this, "Enter at least 2 values, separate by comma", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        });

        // Everything below is only wired up on Jelly Bean and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            EditTextPreference perLine = (EditTextPreference) findPreference("togglesPerLine");
            // The signed flag lets the keyboard enter -1, which is accepted as a special value.
            perLine.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            perLine.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    try {
                        // Accepts -1 or any positive whole number. "0", "-2" or empty text fall
                        // through to the "Invalid input" toast, because empty text makes parseInt
                        // throw.
                        if (Integer.parseInt((String) newValue) == -1 || Integer.parseInt((String) newValue) > 0) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ToggleNotification.refreshAll(Preferences.this);
                                }
                            }, 500);
                            return true;
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                    // Returning false keeps the old stored value.
                    Toast.makeText(Preferences.this, "Invalid input", Toast.LENGTH_SHORT).show();
                    return false;
                }
            });

            final ListPreference icon = (ListPreference) findPreference("icon");
            final ListPreference icon2 = (ListPreference) findPreference("icon2");
            // On O and later, priority belongs to the "toggles" channel, so the entry works as a
            // link and its list value is not used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Preference notiSetting = findPreference("priority");
                notiSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_CHANNEL_ID, "toggles")
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        // Some devices have no activity for this action, so a toast asks the user
                        // to find the setting by hand.
                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Preferences.this, "Settings not found - please " +
                                    "search for the notification settings in the Android " +
                                    "settings manually", Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                });
            } else {
                // Before O, the priority is chosen in-app and is stored as a numeric string.
                ListPreference pri = (ListPreference) findPreference("priority");
                pri.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                        int newPri = Integer.valueOf((String) newValue);
                        // Priority 1 disables both icon choices and resets their stored design to
                        // 0 and info to -1. Other priorities only re-enable the choices, and the
                        // stored icon values stay as they were.
                        if (newPri == 1) {
                            icon.setEnabled(false);
                            icon2.setEnabled(false);
                            // commit writes synchronously, so the values are on disk before the
                            // delayed refresh reads them.
                            getSharedPreferences("NotificationToggle", MODE_PRIVATE).edit()
                                    .putInt("icon_design", 0).putInt("icon_info", -1)
                                    .putInt("icon2_design", 0).putInt("icon2_info", -1).commit();
                        } else {
                            icon.setEnabled(true);
                            icon2.setEnabled(true);
                        }

                        // The 500 ms delay lets the new priority be stored before cancelAll and
                        // the refresh run.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll(); //so it will be updated
                                ToggleNotification.refreshAll(Preferences.this);
                                // The lock-screen checkbox depends on priority, so it is
                                // recomputed after each priority change.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    updateLockscreenPreference();
                            }
                        }, 500);
                        return true;
                    }
                });
                // Sets the disabled state at startup to match a saved priority of 1, since the
                // listener only runs on changes.
                if (Integer.valueOf(pri.getValue()) == 1) {
                    icon.setEnabled(false);
                    icon2.setEnabled(false);
                }
            }

            // The lock-screen checkbox listener is only attached on Lollipop up to, but not
            // including, O.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                ((CheckBoxPreference) findPreference("lockscreen")).setOnPreferenceChangeListener
                        (new OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(
                                    final Preference preference, final Object newValue) {
                                // Stored first, so the refresh reads the new value.
                                ((CheckBoxPreference) preference).setChecked((Boolean) newValue);
                                ToggleNotification.refreshAll(Preferences.this);
                                return true;
                            }
                        });
            }
        }

        // The layout holds either two checkboxes (hide2ndonboot and hide2ndonclick) or one
        // multi-select "hide2nd". Which one is present is found by looking up the first key.
        Preference hide2ndOnBoot = findPreference("hide2ndonboot");
        if (hide2ndOnBoot != null) {
            hide2ndOnBoot.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    boolean enable = (Boolean) newValue;
                    // Only turning the option on is gated by checkPremium; turning it off is
                    // always allowed.
                    if (enable && !checkPremium()) return false;
                    SharedPreferences p = getSharedPreferences("NotificationToggle", MODE_PRIVATE);
                    p.edit().putBoolean("hide2ndOnShutdown", enable).commit();
                    return true;
                }
            });
            Preference hide2ndOnClick = findPreference("hide2ndonclick");
            hide2ndOnClick.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    boolean enable = (Boolean) newValue;
                    if (enable && !checkPremium()) return false;
                    SharedPreferences p = getSharedPreferences("NotificationToggle", MODE_PRIVATE);
                    p.edit().putBoolean("hide2ndOnClick", enable).commit();
                    return true;
                }
            });
        } else {
            // Here the new value is a set of the selected entry keys, and each key is copied into
            // its own boolean.
            Preference hide2ndOn = findPreference("hide2nd");
            hide2ndOn.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @SuppressWarnings("unchecked")
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    Collection<String> entries = (Collection<String>) newValue;
                    // A non-empty selection needs checkPremium to pass. An empty one clears both
                    // flags without that check.
                    if (!entries.isEmpty() && !checkPremium()) return false;
                    SharedPreferences.Editor e = getSharedPreferences("NotificationToggle", MODE_PRIVATE).edit();
                    e.putBoolean("hide2ndOnClick", entries.contains("toggleclick"));
                    e.putBoolean("hide2ndOnShutdown", entries.contains("shutdown"));
                    e.commit();
                    return true;
                }
            });
        }

        // Opens a dialog to back up to, or restore from, a "backup" folder inside the app's
        // external files directory.
        Preference backup = findPreference("backup");
        backup.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference arg0) {
                // The check fails while storage is shared with a computer, for example, and the
                // dialog is then not shown.
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    Toast.makeText(Preferences.this, "External storage not available - please disconnect from computer first", Toast.LENGTH_SHORT).show();
                    return false;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
                builder.setTitle(R.string.notice)
                        .setMessage(R.string.backup_not_necessary)
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton("Backup", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        try {
                            // getExternalFilesDir can return null when shared storage is
                            // unavailable. The toString call then throws the NullPointerException
                            // handled below.
                            File backupFolder = new File(Preferences.this.getExternalFilesDir(null).toString() + "/backup");
                            PreferencesBackup.backupPreferences(backupFolder, Preferences.this);
                            Toast.makeText(Preferences.this, Preferences.this.getString(R.string.backup_saved) + ": " +
                                    backupFolder.getAbsolutePath(), Toast.LENGTH_SHORT)
                                    .show();
                        } catch (NullPointerException npe) {
                            // Both the storage error and the out-of-memory error are shown as
                            // toasts instead of crashing the screen.
                            Toast.makeText(Preferences.this, "Error: External storage not available", Toast.LENGTH_LONG).show();
                        } catch (OutOfMemoryError error) {
                            Toast.makeText(Preferences.this, "Error: Run out of memory when saving backup", Toast.LENGTH_LONG).show();
                        }
                        dialog.dismiss();
                    }
                }).setNeutralButton("Restore", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        try {
                            File backupFolder = new File(Preferences.this.getExternalFilesDir(null).toString() + "/backup");
                            // A restore is only tried when File.length() on the folder is above 1;
                            // otherwise the "no backup" toast is shown and the dialog stays open.
                            if (backupFolder.length() > 1) {
                                try {
                                    PreferencesBackup.restorePreferences(backupFolder, Preferences.this);
                                    // After a restore, the registry is reloaded before the
                                    // refresh, so the notifications are rebuilt from the restored
                                    // settings.
                                    ToggleRegistry.reload(Preferences.this);
                                    ToggleNotification.refreshAll(Preferences.this);
                                    Toast.makeText(Preferences.this, R.string.backup_restored, Toast.LENGTH_SHORT).show();
                                } catch (OutOfMemoryError error) {
                                    Toast.makeText(Preferences.this, "Error: Run out of memory when loading backup", Toast.LENGTH_LONG).show();
                                }
                                dialog.dismiss();
                            } else {
                                Toast.makeText(Preferences.this, R.string.no_backup_found, Toast.LENGTH_SHORT).show();
                            }
                        } catch (NullPointerException npe) {
                            Toast.makeText(Preferences.this, "Error: External storage not available", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                builder.create().show();
                return true;
            }
        });

        // Opens an app picker and stores the chosen activity as an intent URI under "alarmApp".
        final Preference alarmApp = findPreference("alarmapp");
        alarmApp.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final AppPickerLoader alarmAppPicker = new AppPickerLoader(Preferences.this);
                alarmAppPicker.setListeners(new AppPickerLoader.AppClickListener() {
                    @Override
                    public void onAppSelected(final ResolveInfo app) {
                        Intent intent = new Intent();
                        intent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
                        SharedPreferences.Editor e = getSharedPreferences("NotificationToggle", MODE_PRIVATE).edit();
                        // toUri(0) turns the explicit component intent into a string that can be
                        // parsed back into an intent later.
                        e.putString("alarmApp", intent.toUri(0));
                        e.commit();
                        alarmAppPicker.dismissDialog();
                    }
                }, null);
                alarmAppPicker.execute();

                return true;
            }
        });

        // Like the alarm picker above, but only the package name of the chosen app is stored,
        // under "musicAppPackage".
        final Preference musicApp = findPreference("musicapp");
        musicApp.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final AppPickerLoader musicAppPicker = new AppPickerLoader(Preferences.this);
                musicAppPicker.setListeners(new AppPickerLoader.AppClickListener() {
                    @Override
                    public void onAppSelected(final ResolveInfo app) {
                        SharedPreferences.Editor e = getSharedPreferences("NotificationToggle", MODE_PRIVATE).edit();
                        e.putString("musicAppPackage", app.activityInfo.packageName);
                        e.commit();
                        musicAppPicker.dismissDialog();
                    }
                }, null);
                musicAppPicker.execute();

                return true;
            }
        });

    }

    @Override
    protected void onPause() {
        // Every time the screen goes to the background, the settings are pushed out to the rest of
        // the app.
        super.onPause();
        SharedPreferences prefs = getSharedPreferences("NotificationToggle", MODE_PRIVATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // This value is copied from the default preferences into the "NotificationToggle"
            // file, apparently so readers of that file see it; this only happens on Honeycomb and
            // later.
            prefs.edit().putBoolean("alwayscollapse", ((CheckBoxPreference) findPreference("alwayscollapse")).isChecked()).commit();
        }
        // The battery service is only started here, never stopped; shouldShowIcon decides from
        // both the context and these preferences.
        boolean showBatteryIcon = BatteryService.shouldShowIcon(this, prefs);
        if (showBatteryIcon) {
            startService(new Intent(this, BatteryService.class));
        }
        ToggleNotification.refreshAll(this);

        // The value returned by the scheduler is only logged.
        long scheduled = ToggleUtils.scheduleUpdateAlarm(this);
        Log.d("NotificationToggle", String.valueOf(scheduled));
    }

    @Override
    protected void onResume() {
        // The lock-screen state can be changed in system settings while this screen is in the
        // background, so it is read again on every resume.
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            updateLockscreenPreference();
    }
}
