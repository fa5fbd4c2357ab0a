/*
 * Runs one toggle action on a worker thread. It reads the "what" byte from the launcher's intent,
 * using -99 when the extra is absent, and passes it to Toggler.runAction together with the
 * "alwayscollapse" preference. If "hide2ndOnClick" is set and the pressed toggle has
 * triggerMinusOne, the main toggle is then switched off. Any exception the action throws is shown
 * on a screen with its message and class name, and afterwards the status bar is collapsed.
 */
package de.prinomex.notificationToggle;

import android.content.Intent;
import android.os.Build;

class ToggleTask implements Runnable {

    final ToggleLauncher launcher;

    ToggleTask(ToggleLauncher toggleLauncher) {
        this.launcher = toggleLauncher;
    }

    @Override
    public void run() {
        try {
            Toggler.runAction(launcher.intent.getByteExtra("what", (byte) -99),
                    launcher.context,
                    launcher.preferences.getBoolean(
                            "alwayscollapse", false),
                    launcher.preferences,
                    launcher.handler);
            try {
                // A NullPointerException raised by this check, such as one from a toggle that the
                // registry does not return, is only printed. It is not reported as a failure of
                // the action, which has already run.
                if (launcher.preferences.getBoolean("hide2ndOnClick", false) &&
                        ToggleRegistry.getToggle(launcher.intent.getByteExtra("what", (byte) -99),
                                launcher.context).triggerMinusOne) {
                    Toggler.setMainEnabled(false, launcher.preferences, launcher.context);
                }
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        } catch (Exception e) {
            // Permission errors on Android 6 and later open PermissionScreen; every other failure
            // opens InfoScreen with screen 4. In both cases the message reads, for example, "x
            // (java.lang.IllegalStateException)".
            if (e instanceof SecurityException &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    e.getMessage().contains("android.permission")) {
                // missing permission
                Toggler.startActivitySafely(launcher.context, new Intent(launcher.context,
                        PermissionScreen.class).putExtra("msg",
                        e.getMessage() + " (" + e.getClass().getName() + ")"));
            } else {
                Toggler.startActivitySafely(launcher.context, new Intent(launcher.context,
                        InfoScreen.class).putExtra("screen", 4)
                        .putExtra("msg",
                                e.getMessage() + " (" + e.getClass().getName() + ")"));
            }
            Toggler
                    .collapseStatusBar(launcher.context);
        }
    }
}
