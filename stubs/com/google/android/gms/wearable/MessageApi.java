// Stand-in for Google Play services' Wearable MessageApi: messages to a node and their listeners.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * WearableLink drops sendMessage's data; listeners receive only its path and source.
 */
public interface MessageApi {

    PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path,
            byte[] data);

    PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener);

    PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener);

    interface MessageListener {

        void onMessageReceived(MessageEvent messageEvent);
    }

    interface SendMessageResult extends Result {
    }
}
