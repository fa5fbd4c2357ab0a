// Stand-in for Google Play services' Wearable Node: one side of the link ("phone" or "watch").
package com.google.android.gms.wearable;

public interface Node {

    String getId();
}
