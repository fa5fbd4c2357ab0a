/*
 * Turns a permission-denied message from the "msg" extra into a permission request. It cuts the
 * first android.permission name out of the text, sends WRITE_SETTINGS to the system settings page
 * and asks for any other permission at runtime. The activity finishes as soon as it pauses or the
 * request result arrives, and any failure while parsing or starting falls back to InfoScreen
 * screen 4.
 */
package de.prinomex.notificationToggle;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

public class PermissionScreen extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String msg = getIntent().getExtras().getString("msg");

        try {
            // The name runs from the first "android.permission" to the next space, or to the end
            // of the text, with a trailing dot dropped. For example, "requires
            // android.permission.CAMERA." gives android.permission.CAMERA. If the text holds no
            // such name the start index is -1, substring throws, and the catch shows screen 4.
            int end = msg.indexOf(" ", msg.indexOf("android.permission"));
            String perm;
            if (end > 0)
                perm = msg.substring(msg.indexOf("android.permission"), end);
            else
                perm = msg.substring(msg.indexOf("android.permission"));
            if (perm.endsWith("."))
                perm = perm.substring(0, perm.length() - 1);

            // The check uses the whole message, so the parsed name only matters for the runtime
            // request.
            if (msg.contains(android.Manifest.permission.WRITE_SETTINGS)) {
                startActivity(new Intent(Settings
                        .ACTION_MANAGE_WRITE_SETTINGS)
                        .setData(Uri.parse("package:" + getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                // Request code 1 is ignored by the result handler, which only finishes.
                requestPermissions(new String[]{perm}, 1);
            }
        } catch (Exception e) {
            startActivity(new Intent(this, InfoScreen.class)
                    .putExtra("screen", 4)
                    .putExtra("msg",
                            "App does not have necessary permission to toggle " +
                                    "this setting: " + msg));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        finish();
    }
}
