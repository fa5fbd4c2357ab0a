package de.prinomex.notificationToggle;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

/**
 * Screen light for devices without a usable camera flash: a white screen at full brightness that
 * closes on a tap.
 */
public class Flashlight extends Activity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = 1f;
        getWindow().setAttributes(params);

        final View light = new View(this);
        light.setBackgroundColor(Color.WHITE);
        light.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });
        setContentView(light);
    }

    @Override
    protected void onDestroy() {
        // The light is off again, so the flashlight toggle shows off.
        if (isFinishing()) {
            final ToggleItem toggle = ToggleRegistry.getToggle(9, this);
            if (toggle != null) {
                toggle.setState(this, false);
                toggle.applyTriggers(this);
            }
        }
        super.onDestroy();
    }
}
