// Stand-in for Google Play services' Wearable MessageEvent: a message received from a node.
package com.google.android.gms.wearable;

public interface MessageEvent {

    String getPath();

    String getSourceNodeId();
}
