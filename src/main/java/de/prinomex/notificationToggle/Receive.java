package de.prinomex.notificationToggle;

import android.content.Intent;

import com.google.android.gms.wearable.ac;
import com.google.android.gms.wearable.s;

public class Receive extends ac {

    @Override public void a(s messageEvent) {
        super.a(messageEvent);
        // Only the path "show" enables the notification; every other path disables it. commit()
        // writes before Main reads it.
        getSharedPreferences("settings", MODE_PRIVATE).edit()
                .putBoolean("showNotification", messageEvent.a().equals("show")).commit();
        startActivity(
                new Intent(this, Main.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra
                        ("updateNotification", true));
    }
}
