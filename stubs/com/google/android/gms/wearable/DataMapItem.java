// Stand-in for Google Play services' Wearable DataMapItem: a data item read as its DataMap.
package com.google.android.gms.wearable;

public class DataMapItem {

    private final DataMap dataMap;

    private DataMapItem(final DataMap dataMap) {
        this.dataMap = dataMap;
    }

    public static DataMapItem fromDataItem(final DataItem dataItem) {
        return new DataMapItem(((WearableLink.Item) dataItem).dataMap);
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
