package de.prinomex.notificationToggle.m;

import android.annotation.TargetApi;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Build;

import java.lang.reflect.Method;

@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public abstract class NfcToggle {

    /**
     * Toggle NFC
     *
     * @param c
     *         the context
     * @return true if the toggle call succeeded, false if NFC is not supported or the call failed
     */
    public static boolean toggleNfc(final Context c) {
        // enable and disable are looked up by reflection, and the direction follows isEnabled at
        // call time. Any exception, such as a missing method, returns false.
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(c);
        if (nfc == null) return false; // nfc not supported
        try {
            Method method = nfc.getClass().getMethod(nfc.isEnabled() ? "disable" : "enable");
            method.invoke(nfc);
        } catch (Exception ignored) {
            return false;
        }
        return true;
    }
}
