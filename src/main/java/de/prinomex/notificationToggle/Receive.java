package de.prinomex.notificationToggle;

import android.content.Intent;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class Receive extends WearableListenerService {

    @Override public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        // Only the path "/nt/show" enables the notification; every other path disables it. commit()
        // writes before Main reads it.
        getSharedPreferences("settings", MODE_PRIVATE).edit()
                .putBoolean("showNotification", messageEvent.getPath().equals("/nt/show")).commit();
        startActivity(
                new Intent(this, Main.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra
                        ("updateNotification", true));
    }
}
