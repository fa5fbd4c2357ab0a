// Stand-in for Google Play services' Wearable: the data layer's entry points, all served by the
// in-process WearableLink between the phone side and the watch side of this build.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>(WearableLink.LINK);
    public static final DataApi DataApi = WearableLink.LINK;
    public static final MessageApi MessageApi = WearableLink.LINK;
    public static final NodeApi NodeApi = WearableLink.LINK;

    private Wearable() {
    }
}
