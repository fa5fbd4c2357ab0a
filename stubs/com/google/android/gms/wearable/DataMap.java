// Stand-in for Google Play services' Wearable DataMap: the keyed values of a data item, held in a
// Bundle so that they travel in an Intent to listener services.
package com.google.android.gms.wearable;

import android.os.Bundle;

public class DataMap {

    final Bundle bundle;

    DataMap(final Bundle bundle) {
        this.bundle = bundle;
    }

    public void putAsset(final String key, final Asset value) {
        bundle.putByteArray(key, value.data);
    }

    public void putByte(final String key, final byte value) {
        bundle.putByte(key, value);
    }

    public void putString(final String key, final String value) {
        bundle.putString(key, value);
    }

    public void putBoolean(final String key, final boolean value) {
        bundle.putBoolean(key, value);
    }

    public void putLong(final String key, final long value) {
        bundle.putLong(key, value);
    }

    public Asset getAsset(final String key) {
        byte[] data = bundle.getByteArray(key);
        return data == null ? null : Asset.createFromBytes(data);
    }

    public byte getByte(final String key) {
        return bundle.getByte(key);
    }

    public String getString(final String key) {
        return bundle.getString(key);
    }

    public boolean getBoolean(final String key) {
        return bundle.getBoolean(key);
    }
}
