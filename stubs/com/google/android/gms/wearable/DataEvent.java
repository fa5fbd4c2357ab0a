// Stand-in for Google Play services' Wearable DataEvent: a data item that changed.
package com.google.android.gms.wearable;

public interface DataEvent {

    DataItem getDataItem();
}
