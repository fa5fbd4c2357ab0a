// Stand-in for Google Play services' Wearable PutDataMapRequest: builds a data item at a path from
// a DataMap.
package com.google.android.gms.wearable;

import android.os.Bundle;

public class PutDataMapRequest {

    private final String path;
    private final DataMap dataMap = new DataMap(new Bundle());

    private PutDataMapRequest(final String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(final String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    /** In process every item is delivered at once, urgent or not. */
    public PutDataMapRequest setUrgent() {
        return this;
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(path, new Bundle(dataMap.bundle));
    }
}
