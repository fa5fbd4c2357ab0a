// Stand-in for Google Play services' Wearable PutDataRequest: a data item ready for
// DataApi.putDataItem.
package com.google.android.gms.wearable;

import android.os.Bundle;

public class PutDataRequest {

    final String path;
    final Bundle data;

    PutDataRequest(final String path, final Bundle data) {
        this.path = path;
        this.data = data;
    }
}
