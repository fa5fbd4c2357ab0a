/*
 * Reads an integer from Settings.Global by name; a missing setting reaches the caller as
 * SettingNotFoundException rather than a default value.
 */
package de.prinomex.notificationToggle.m;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public abstract class GlobalSettingsHelper {
    public static int getGlobalInt(ContentResolver resolver, String name) throws Settings.SettingNotFoundException {
        return Settings.Global.getInt(resolver, name);
    }
}
