/*
 * Screen that walks the user through turning on the app's accessibility service. Its button opens
 * the system accessibility settings, and a toast reports it if that screen is unavailable. Each
 * time the activity resumes, for example when the user comes back from settings, it checks whether
 * the service is now enabled. If it is, it shows a success toast and closes.
 */
package de.prinomex.notificationToggle;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

public class NotificationObserverSettings extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        // Requires the global accessibility switch to read "1"; a missing setting returns null,
        // which equals() treats as not enabled.
        if ("1".equals(Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ACCESSIBILITY_ENABLED))) {
            // Null-checked before contains(); the match is a plain substring test for the package
            // name within the enabled-services list.
            if (Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) != null &&
                    Settings.Secure.getString(getContentResolver(),
                            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).contains(getPackageName())) {
                Toast.makeText(this, R.string.accessibility_service_successfully_set_,
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notificationobserver);
        findViewById(R.id.access).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Some devices have no activity for this action, which is why the failure is
                    // caught and shown as a toast.
                    startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(NotificationObserverSettings.this,
                            "Accessibility settings not found!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
