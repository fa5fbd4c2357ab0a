// Stand-in for Google Play services' PendingResult: in process every call is done at once, so
// await() returns the result right away, on any thread.
package com.google.android.gms.common.api;

public interface PendingResult<R extends Result> {

    R await();
}
