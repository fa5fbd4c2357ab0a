/*
 * Robolectric tests of the dialog activities: brightness, sound menu, screen timeout, the shutdown
 * menu and its confirmation, the shutdown dialog, the info and permission screens and the keyguard
 * disabler. Each test builds the activity from an intent like the one its caller sends and drives
 * its views or dialog buttons. It then checks system settings, toggle states in ToggleRegistry and
 * the next started activity or service. Idling the main looper runs posted work and delays, and
 * threadsEnd waits for Timer threads. app, enable and threadsEnd come from TestSupport.
 */
package de.prinomex.notificationToggle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import de.prinomex.notificationToggle.l.ToggleUtils;

/** The dialog screens, started with the intents their callers build. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest extends TestSupport {

    /**
     * Reads an integer system setting. getInt throws SettingNotFoundException for an unset name,
     * which fails the test.
     */
    private int system(String name) throws Exception {
        return Settings.System.getInt(app.getContentResolver(), name);
    }

    @Test
    public void brightnessDialogStepsAndAuto() throws Exception {
        // an entry that is no number, such as one after a space, gets no button
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("brightness_values", "100,10,50,200, 75").commit();
        // The test starts in manual mode at level 100, so the auto click below has a mode to
        // switch.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        Activity dialog = Robolectric.buildActivity(BrigthnessChanger.class,
                new Intent(app, BrigthnessChanger.class)).setup().get();

        // The auto button sets automatic mode and hides the level bar.
        dialog.findViewById(R.id.auto).performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                system(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(View.GONE, dialog.findViewById(R.id.level).getVisibility());

        LinearLayout steps = dialog.findViewById(R.id.buttonslayout);
        // Of the five entries only three become buttons, and the second of them reads 50.
        assertEquals(3, steps.getChildCount()); // 200 (auto) gets no button
        assertEquals("50", ((Button) steps.getChildAt(1)).getText().toString());
        // it closes from a Timer's thread, which then ends
        assertTrue(threadsEnd("Timer-", () -> {
            steps.getChildAt(1).performClick();
            // Polls up to 200 times at 10 ms, about two seconds, until the Timer thread has
            // finished the dialog.
            for (int i = 0; i < 200 && !dialog.isFinishing(); i++) Thread.sleep(10);
        }));
        assertTrue(dialog.isFinishing());
        // Choosing a step leaves auto mode, and the brightness is stored as percentToBrightness of
        // the percent on the button.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                system(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(ToggleUtils.percentToBrightness(50), system(Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void brightnessExtraSetsTheWindowBrightness() throws Exception {
        int level = ToggleUtils.percentToBrightness(50); // as Toggler sends it
        Activity[] dialog = new Activity[1];
        // Building the activity already starts the Timer, so the build itself runs inside
        // threadsEnd. A one-element array carries the activity out of the lambda.
        assertTrue(threadsEnd("Timer-", () -> dialog[0] = Robolectric.buildActivity(BrigthnessChanger.class,
                new Intent(app, BrigthnessChanger.class).putExtra("newBrightness", level))
                .setup().get()));
        // The window brightness is the sent level scaled to 0..1 by 255, compared within 0.001.
        assertEquals(level / 255f, dialog[0].getWindow().getAttributes().screenBrightness, 0.001f);
        // With the newBrightness extra, the dialog closes on its own without any click.
        assertTrue(dialog[0].isFinishing());
    }

    @Test
    public void soundMenuSetsRingerVolumeAndToggle() {
        // Toggle 4 is enabled and the ringer starts silent.
        enable(4);
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Activity menu = Robolectric.buildActivity(SoundMenu.class,
                new Intent(app, SoundMenu.class)).setup().get();
        // With the ringer already silent, the silent choice is hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.silent).getVisibility());

        SeekBar music = menu.findViewById(R.id.music);
        music.setProgress(3);
        // The music bar writes its progress straight into the music stream volume.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The sound button restores the normal ringer, switches toggle 4 on and closes the menu.
        menu.findViewById(R.id.sound).performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertTrue(ToggleRegistry.getToggle(4, app).on);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void screenTimeoutStoresTheChosenTimeout() throws Exception {
        enable(29);
        // A stored timeout of 30000 ms appears as bar position 1.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        Activity dialog = Robolectric.buildActivity(ScreenTimeout.class,
                new Intent(app, ScreenTimeout.class)).setup().get();
        SeekBar level = dialog.findViewById(R.id.level);
        assertEquals(1, level.getProgress());

        level.setProgress(6);
        // Setting the progress from code does not call onStopTrackingTouch, so the test calls the
        // registered listener itself. That call stores 300000 ms for position 6.
        shadowOf(level).getOnSeekBarChangeListener().onStopTrackingTouch(level);
        assertEquals(300000, system(Settings.System.SCREEN_OFF_TIMEOUT));
        // Toggle 29's status text follows the stored timeout: 300000 ms reads 5min.
        assertEquals("5min", ToggleRegistry.getToggle(29, app).statusText);

        // The wakelock button starts WakelockService.
        dialog.findViewById(R.id.wakelock).performClick();
        assertEquals(WakelockService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void shutdownMenuAndAreYouSureStartTheShutdownDialog() {
        Activity menu = Robolectric.buildActivity(ShutdownMenu.class).setup().get();
        menu.findViewById(R.id.recovery).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(ShutdownDialog.class.getName(), next.getComponent().getClassName());
        // The action extra keeps its leading space, as it is passed to ShutdownDialog.
        assertEquals(" recovery", next.getStringExtra("action"));

        // Toggler's code 35 (shutdown)
        Activity sure = Robolectric.buildActivity(AreYouSureActivity.class,
                new Intent(app, AreYouSureActivity.class).putExtra("action", (byte) 35))
                .setup().get();
        // button2 is the confirm button. For this action it carries the shutdown label and passes
        // " -p" on to ShutdownDialog.
        Button ok = sure.findViewById(R.id.button2);
        assertEquals(app.getString(R.string.shutdown), ok.getText().toString());
        ok.performClick();
        next = shadowOf(sure).getNextStartedActivity();
        assertEquals(ShutdownDialog.class.getName(), next.getComponent().getClassName());
        assertEquals(" -p", next.getStringExtra("action"));
        assertTrue(sure.isFinishing());
    }

    /** The tests' PATH has no su (pom.xml): the root command fails as without root. */
    @Test
    public void shutdownDialogSwitchesOffAndReportsAFailingRootCommand() {
        enable(9);
        // Toggle 9 is set on so the test can see the shutdown broadcast switch it off.
        ToggleRegistry.getToggle(9, app).on = true;
        Activity dialog = Robolectric.buildActivity(ShutdownDialog.class,
                new Intent(app, ShutdownDialog.class).putExtra("action", " -p")).setup().get();
        // The first broadcast the dialog sends is addressed to this package only.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(app.getPackageName(), sent.getPackage());
        // Idling delivers that broadcast, which turns toggle 9 off.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ToggleRegistry.getToggle(9, app).on); // ShutdownReceiver

        // Three seconds later the failed command has led to InfoScreen 5, and the dialog has
        // finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent info = shadowOf(dialog).getNextStartedActivity();
        assertEquals(InfoScreen.class.getName(), info.getComponent().getClassName());
        assertEquals(5, info.getIntExtra("screen", 0));
        assertTrue(dialog.isFinishing());
    }

    /**
     * Builds InfoScreen from the intent and returns the AlertDialog it showed, the latest one
     * Robolectric recorded.
     */
    private AlertDialog info(Intent intent) {
        Robolectric.buildActivity(InfoScreen.class, intent).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Joins title and message as "title: message", so both parts are checked in one string.
     */
    private String message(int screen, String msg) {
        AlertDialog d = info(new Intent(app, InfoScreen.class).putExtra("screen", screen)
                .putExtra("msg", msg));
        return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
    }

    @Test
    public void infoScreensShowTheirMessage() {
        // Screens 1 and 2 take no msg and end with their own string. Screen 4 appends msg to
        // error_explain, while screen 6 shows msg after a Warning title.
        assertTrue(message(1, null).endsWith(app.getString(R.string.delayed_lock)));
        assertTrue(message(2, null).endsWith(app.getString(R.string.wallpaper_changer)));
        assertEquals(app.getString(R.string.error) + ": " + app.getString(R.string.error_explain)
                + "m4", message(4, "m4"));
        assertTrue(message(5, "m5").startsWith("Error: Error executing root command"));
        assertEquals("Warning: m6", message(6, "m6"));
        assertTrue(message(7, null).startsWith("Modification: Premium features"));
        Activity screen8 = Robolectric.buildActivity(InfoScreen.class, new Intent(app,
                InfoScreen.class).putExtra("screen", 8)
                .putExtra("msg", Manifest.permission.WRITE_SETTINGS)).setup().get();
        // Screen 8 with WRITE_SETTINGS as msg acts on its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // Runs the work posted by the click.
        shadowOf(Looper.getMainLooper()).idle();
        // WRITE_SETTINGS is granted on the system page, not through a permission request
        Intent grant = shadowOf(screen8).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, grant.getAction());
        assertEquals("package:" + app.getPackageName(), grant.getDataString());
        assertTrue(screen8.isFinishing());
    }

    @Test
    public void infoScreenRemovesAnAppThatIsGone() {
        // An app toggle whose package is not installed.
        ToggleDatabase db = ToggleDatabase.getInstance(app);
        int custom = db.insertCustomToggle("Gone", "com.example.gone", false);
        db.close();
        ToggleRegistry.refresh(app);
        ((AppToggle) ToggleRegistry.getToggle(48 + custom, app)).launch(app);
        // Launching it started InfoScreen, which names the app and its package.
        AlertDialog d = info(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(d).getMessage().toString().contains("'Gone' (com.example.gone)"));
        // The positive button deletes the entry, so the registry has no toggle under that id any
        // more.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ToggleRegistry.getToggle(48 + custom, app));
    }

    @Test
    public void permissionScreenAsksForTheNamedPermission() {
        // WRITE_SETTINGS is not requested at runtime; the screen opens the system page for this
        // package instead.
        Activity screen = Robolectric.buildActivity(PermissionScreen.class, new Intent(app,
                PermissionScreen.class).putExtra("msg", Manifest.permission.WRITE_SETTINGS))
                .setup().get();
        Intent grant = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, grant.getAction());
        assertEquals("package:" + app.getPackageName(), grant.getDataString());

        // as ToggleTask words a SecurityException
        screen = Robolectric.buildActivity(PermissionScreen.class, new Intent(app,
                PermissionScreen.class).putExtra("msg", "needs android.permission.CAMERA. "
                + "(java.lang.SecurityException)")).setup().get();
        // The permission name is taken from the message and requested at runtime.
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        // A message that names no permission falls back to InfoScreen 4.
        screen = Robolectric.buildActivity(PermissionScreen.class, new Intent(app,
                PermissionScreen.class).putExtra("msg", "denied")).setup().get();
        Intent info = shadowOf(screen).getNextStartedActivity();
        assertEquals(InfoScreen.class.getName(), info.getComponent().getClassName());
        assertEquals(4, info.getIntExtra("screen", 0));
    }

    @Test
    public void withoutWriteSettingsTheDialogsOpenPermissionScreen() {
        // Setting the WRITE_SETTINGS app op to errored stands for a refused grant.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // Both the brightness and the timeout dialog then hand over to PermissionScreen with that
        // permission and finish.
        for (Class<? extends Activity> c : java.util.Arrays.asList(BrigthnessChanger.class,
                ScreenTimeout.class)) {
            Activity dialog = Robolectric.buildActivity(c, new Intent(app, c)).setup().get();
            Intent next = shadowOf(dialog).getNextStartedActivity();
            assertEquals(PermissionScreen.class.getName(), next.getComponent().getClassName());
            assertEquals(Manifest.permission.WRITE_SETTINGS, next.getStringExtra("msg"));
            assertTrue(dialog.isFinishing());
        }
    }

    @Test
    public void keyguardDisablerStartsTheHeldIntent() {
        // In restricted input mode, the intent that startActivitySafely starts is what
        // KeyguardDisabler is built from below.
        shadowOf(app.getSystemService(KeyguardManager.class)).setInRestrictedInputMode(true);
        Toggler.startActivitySafely(app, new Intent(app, SoundMenu.class));
        Intent locked = shadowOf(app).getNextStartedActivity();
        Activity disabler = Robolectric.buildActivity(KeyguardDisabler.class, locked).setup().get();
        // After 200 ms the disabler starts the held SoundMenu intent as a new task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent started = shadowOf(disabler).getNextStartedActivity();
        assertEquals(SoundMenu.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Built without a held intent, the disabler has nothing to start and opens InfoScreen 4.
        disabler = Robolectric.buildActivity(KeyguardDisabler.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(4, shadowOf(disabler).getNextStartedActivity().getIntExtra("screen", 0));
    }
}
