/*
 * Shows four power options and turns the tapped one into the "action" suffix that ShutdownDialog
 * appends to the reboot command. Each option is a TextView with a 50 dp icon, tinted black and
 * drawn at its left side.
 */
package de.prinomex.notificationToggle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import de.prinomex.notificationToggle.l.ToggleUtils;

public class ShutdownMenu extends Activity implements View.OnClickListener {

    @Override
    public void onClick(final View v) {
        // Case order does not matter in a Java switch, so default only catches ids not listed. The
        // shutdown view and any other id give " -p", reboot gives "", recovery gives " recovery"
        // and bootloader gives " bootloader".
        String action = "";
        switch (v.getId()) {
            case R.id.reboot:
                action = "";
                break;
            default:
                action = " -p";
                break;
            case R.id.recovery:
                action = " recovery";
                break;
            case R.id.bootloader:
                action = " bootloader";
                break;
        }
        // This menu stays open. ShutdownDialog runs the command and finishes at once on any suffix
        // outside its list.
        startActivity(new Intent(this, ShutdownDialog.class).putExtra("action", action));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.shutdown_menu);
        TextView reboot = (TextView) findViewById(R.id.reboot);
        TextView bootloader = (TextView) findViewById(R.id.bootloader);
        TextView recovery = (TextView) findViewById(R.id.recovery);
        TextView shutdown = (TextView) findViewById(R.id.shutdown);
        reboot.setOnClickListener(this);
        bootloader.setOnClickListener(this);
        recovery.setOnClickListener(this);
        shutdown.setOnClickListener(this);
        // setCompoundDrawables needs explicit bounds, so each icon is sized to 50 dp converted to
        // pixels before it is attached.
        int size = ToggleUtils.dpToPx(this, 50);
        Drawable img = getResources().getDrawable(R.drawable.reboot);
        img.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        img.setBounds(0, 0, size, size);
        reboot.setCompoundDrawables(img, null, null, null);
        img = getResources().getDrawable(R.drawable.shutdown);
        img.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        img.setBounds(0, 0, size, size);
        shutdown.setCompoundDrawables(img, null, null, null);
        img = getResources().getDrawable(R.drawable.flashlight);
        img.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        img.setBounds(0, 0, size, size);
        recovery.setCompoundDrawables(img, null, null, null);
        img = getResources().getDrawable(R.drawable.usb);
        img.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        img.setBounds(0, 0, size, size);
        bootloader.setCompoundDrawables(img, null, null, null);
    }
}
