// Stand-in for Google Play services' Wearable DataItem: a data item, read through DataMapItem.
package com.google.android.gms.wearable;

public interface DataItem {
}
