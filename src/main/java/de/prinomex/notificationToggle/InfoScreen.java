/*
 * Shows one of several alert dialogs, chosen by the int extra "screen", and finishes the activity
 * when that dialog is cancelled. The builder first gets a "close" button that cancels the dialog,
 * so closing it or pressing back ends in finish() through the shared cancel listener. Other
 * activities start it with a screen number and, for screens 3 to 6 and 8, extra text such as
 * "msg". Screen 0, or no extras at all, shows nothing. Screens 1 and 2 add a download button,
 * screen 3 asks a yes/no removal question and screen 8 may offer a permission request.
 */
package de.prinomex.notificationToggle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import de.prinomex.notificationToggle.settings.Main;

/**
 * Some info-popups
 */
public class InfoScreen extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // A missing extras bundle yields screen 0, which returns before any dialog is built.
        int screen = extras != null ? extras.getInt("screen") : 0;

        // Shared by all screens: whether the dialog is cancelled by a button or by back, the
        // activity finishes along with it.
        DialogInterface.OnCancelListener finishOnCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        };
        // Every screen configures this one builder, and a later setNegativeButton call replaces
        // the close button.
        AlertDialog.Builder diag = new AlertDialog.Builder(this);
        diag.setOnCancelListener(finishOnCancel);
        // Cancelling rather than dismissing routes the close button through finishOnCancel.
        diag.setNegativeButton("close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.cancel();
            }
        });
        // Numbers not listed here fall through with only the close button and no message.
        switch (screen) {
            case 0:
                return;
            case 1:
                // The message comes from a string resource, and the neutral button opens a store
                // listing.
                diag.setMessage(R.string.delayed_lock)
                        .setNeutralButton("Download", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                // When no app handles the store URI, startActivity throws
                                // ActivityNotFoundException and the same listing is opened as a
                                // web page instead.
                                if (Main.DEBUG) {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                                .parse("amzn://apps/android?p=de.prinomex.delayedlock2.trial")).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                                .parse("http://www.amazon.com/gp/mas/dl/android?p=de.prinomex.delayedlock2.trial")).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
                                    }
                                } else {
                                    // Release builds open the market scheme in a new task, again
                                    // with a web fallback.
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                                .parse("market://details?id=de.prinomex.delayedlock2.trial")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                                .parse("https://market.android.com/details?id=de.prinomex.delayedlock2.trial")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                    }
                                }
                                // Cancelling after the store is launched also finishes this
                                // activity through finishOnCancel.
                                dialog.cancel();
                            }
                        });
                break;
            case 2:
                diag.setMessage(R.string.wallpaper_changer)
                        .setNeutralButton("Download", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                // Debug builds only show a toast here, then still cancel and
                                // finish.
                                if (Main.DEBUG) {
                                    Toast.makeText(InfoScreen.this, "Sorry, this app is not yet available on Amazon AppStore"
                                            , Toast.LENGTH_LONG).show();
                                } else {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                                .parse("market://details?id=de.prinomex.wallpaperChanger")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                                .parse("https://market.android.com/details?id=de.prinomex.wallpaperChanger")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                    }
                                }
                                dialog.cancel();
                            }
                        });
                break;
            case 3:
                // Yes removes the toggle of the app that could not be loaded, and no only closes.
                diag.setTitle(R.string.app_not_found);
                // Screens 3 to 6 and 8 take their text from extras, so callers must put the named keys.
                // A missing app name or package shows as "null" in this message.
                diag.setMessage(
                        "The app '" + extras.getString("app_name") + "' (" + extras.getString
                                ("app_pack") + ") could not be loaded. Remove from notification?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener
                                () {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                // Cancelling first makes the activity finish, and then the toggle
                                // whose byte "id" was passed is removed through ToggleRegistry.
                                dialog.cancel();
                                ToggleRegistry.removeToggle(extras.getByte("id"),
                                        InfoScreen.this);
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.cancel();
                    }
                });
                break;
            case 4:
                diag.setTitle(R.string.error);
                // The caller's "msg" is appended directly after the error_explain text.
                diag.setMessage(getString(R.string.error_explain) + extras.getString("msg"));
                break;
            case 5:
                diag.setTitle("Error");
                // ShutdownDialog sends this screen with the exception class and message when the
                // su reboot fails.
                diag.setMessage("Error executing root command. Do you have root access on your device?\n\n" +
                        extras.getString("msg"));
                break;
            case 6:
                diag.setTitle("Warning");
                // Shows the caller's text exactly as given.
                diag.setMessage(extras.getString("msg"));
                break;
            case 7:
                diag.setTitle("Modification");
                // This is the one numbered screen that reads no extras.
                diag.setMessage("Premium features have been disabled due to modification of the " +
                        "NotificationToggle.apk file");
                break;
            case 8:
                diag.setTitle(R.string.error);
                diag.setMessage("Notification Toggle does not have the necessary permission to " +
                        "perform this action:\n\n" + extras.getString("msg"));
                // The request button appears only from API 23, and only when the message names
                // WRITE_SETTINGS, as in a msg containing android.permission.WRITE_SETTINGS.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && extras.getString("msg").contains
                        (android.Manifest.permission.WRITE_SETTINGS)) {
                    diag.setPositiveButton("Request permission", new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {
                            // Opens the system write-settings page for this package and then
                            // finishes directly instead of cancelling the dialog.
                            startActivity(new Intent(android.provider.Settings
                                    .ACTION_MANAGE_WRITE_SETTINGS)
                                    .setData(Uri.parse("package:" + getPackageName())));
                            finish();
                        }
                    });
                }
                break;
        }
        // Reached by every screen except 0.
        diag.create().show();
    }
}
