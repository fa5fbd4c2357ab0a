// Stand-in for Google Play services' Status: the result of a call that yields nothing else.
package com.google.android.gms.common.api;

public final class Status implements Result {
}
