// Stand-in for Google Play services' Wearable Asset: binary data sent along with a data item; in
// process it carries its bytes, which DataApi.getFdForAsset streams.
package com.google.android.gms.wearable;

public class Asset {

    final byte[] data;

    private Asset(final byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(final byte[] assetData) {
        return new Asset(assetData);
    }
}
