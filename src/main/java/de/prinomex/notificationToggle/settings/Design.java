/*
 * Settings screen for toggle colors and icons. onCreate reads the saved colors from the
 * "NotificationToggle" preferences into static fields, which other classes in the package can
 * reach, colors the previews, and attaches listeners to each color control. It then calls
 * loadIcons, which builds a table with one row of icon views and a "default" reset button for each
 * qualifying toggle. A picked image comes back through onActivityResult, whose request code
 * encodes the toggle id and whether the on or off icon was picked. The image is size-checked,
 * stored in ToggleDatabase or the preferences, and applied to the live ToggleItem.
 */
package de.prinomex.notificationToggle.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import de.prinomex.notificationToggle.AppToggle;
import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.ToggleItem;
import de.prinomex.notificationToggle.ToggleDatabase;
import de.prinomex.notificationToggle.ToggleRegistry;

import java.util.List;

public class Design extends Activity {

    /**
     * Reassigned on every onCreate from the current preferences.
     */
    static SharedPreferences.Editor editor;
    /**
     * Maps toggle id to its ToggleIconView. loadIcons rebuilds it, and onActivityResult looks up
     * the row to update here.
     */
    static SparseArray iconViews;
    static int colorOn, colorOff, colorCustom, bgColor, iconSizePx;
    static boolean hasCustomColor, tintCustomIcons;
    /**
     * Raw list from ToggleRegistry; loadIcons casts it to List<ToggleItem>.
     */
    private List toggles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.design);

        toggles = ToggleRegistry.getToggles(this);

        SharedPreferences p = getSharedPreferences("NotificationToggle", MODE_MULTI_PROCESS);
        editor = p.edit();

        final float scale = getResources().getDisplayMetrics().density;
        // Converts 50 dp to pixels and rounds to nearest: density 2.0 gives (int) 100.5 = 100,
        // density 1.5 gives (int) 75.5 = 75.
        iconSizePx = (int) (50f * scale + 0.5);

        // load the colors
        colorOn = p.getInt("color_on", 0xFF33B5E5);
        // The default off color is white on API 11 and up, and black below that.
        colorOff = p.getInt("color_off",
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? Color.WHITE :
                                   Color.BLACK);
        // Defaults to 0, which is fully transparent.
        colorCustom = p.getInt("color_custom", 0x00000000);
        // Defaults to alpha 1 of 255 over black, so it is almost fully transparent.
        bgColor = p.getInt("bgColor", Color.argb(1, 0, 0, 0));

        final View bgPreview = findViewById(R.id.bgpreview);
        final View linePreview = findViewById(R.id.linepreview);
        bgPreview.setBackgroundColor(bgColor);
        linePreview.setBackgroundColor(
                p.getInt("color_line", android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? Color.WHITE : Color.BLACK));

        if (p.getBoolean("nostatus", false)) linePreview.setVisibility(View.INVISIBLE);
        // The background preview is shown only when a bgColor has actually been saved; the default
        // above alone keeps it hidden.
        if (!p.contains("bgColor")) bgPreview.setVisibility(View.INVISIBLE);

        findViewById(R.id.activepreview).setBackgroundColor(colorOn);
        findViewById(R.id.inactivepreview).setBackgroundColor(colorOff);

        // hasCustomColor depends on whether the key is present, not on its value, so a saved 0
        // still counts as a custom color.
        if (p.contains("color_custom")) {
            findViewById(R.id.custompreview).setBackgroundColor(colorCustom);
            hasCustomColor = true;
        } else hasCustomColor = false;

        tintCustomIcons = p.getBoolean("tint_customicons", false);

        final CheckBox cb = (CheckBox) findViewById(R.id.tintcustomicons);
        cb.setChecked(tintCustomIcons);
        cb.setOnCheckedChangeListener(new TintCheckListener(this, p));

        findViewById(R.id.bgcolor).setOnClickListener(
                new BgColorClickListener(this, p, bgPreview));

        findViewById(R.id.line).setOnClickListener(
                new LineColorClickListener(this, p, linePreview));

        findViewById(R.id.custom).setOnClickListener(new CustomColorClickListener(this, p));

        findViewById(R.id.active).setOnClickListener(new ActiveColorClickListener(this));

        findViewById(R.id.inactive).setOnClickListener(new InactiveColorClickListener(this));

        loadIcons();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Request codes below 1000 are a toggle id and pick its on icon, codes from 1000 up the off
            // icon of toggle requestCode - 1000; e.g. 1005 is the off icon of toggle 5.
            int toggleId = requestCode < 1000 ? requestCode : requestCode - 1000;
            String path = data.getStringExtra("imgPath");
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds, decodeFile only fills outWidth and outHeight and loads no
            // pixels. That lets oversized images be rejected cheaply.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // Either side over 300 rejects the image; for example, 301x10 is refused.
            if (options.outHeight > 300 || options.outWidth > 300) {
                Toast.makeText(this, R.string.icon_is_too_big_max_300x300_px_allowed,
                        Toast.LENGTH_LONG).show();
            } else {
                Bitmap b = BitmapFactory.decodeFile(path);
                // decodeFile returns null for a missing or undecodable file.
                if (b == null) {
                    Toast.makeText(this, path + " could not be found or is not an image",
                            Toast.LENGTH_LONG).show();
                } else {
                    ((ToggleIconView) iconViews.get(toggleId)).setBitmap(b, requestCode < 1000);
                    // Ids above 48 store their path in ToggleDatabase under id - 48 (id 50 becomes
                    // 2); lower ids use the preference key icon_<id> or icon_off_<id>.
                    if (toggleId > 48) {
                        // The database is opened for this single update and closed right after.
                        ToggleDatabase db = ToggleDatabase.getInstance(this);
                        db.updateIcon(toggleId - 48, path);
                        db.close();
                    } else
                        getSharedPreferences("NotificationToggle", MODE_MULTI_PROCESS).edit()
                                .putString("icon_" +
                                        ((requestCode < 1000) ? toggleId : ("off_" + toggleId)), path).commit();
                    // Can be null for toggle 3 when its row was built by
                    // createSoundVibrationToggle rather than taken from the registry. The preview
                    // and the stored path then change, but no live toggle does.
                    ToggleItem t = ToggleRegistry.getToggle(toggleId, this);
                    if (t != null) {
                        // The in-memory path is updated as well, and applyTriggers acts on the
                        // changed toggle right away.
                        t.setIconPath(path, requestCode < 1000);
                        t.applyTriggers(this);
                    }
                }

            }
        }
    }

    /**
     * Builds the "default" reset button: padded text on a cardborder background with the undo icon
     * on its left.
     */
    private View createDefaultView(Drawable undoIcon) {
        TextView tv = new TextView(this);
        tv.setText("default");
        tv.setBackgroundResource(R.drawable.cardborder);
        tv.setPadding(10, 10, 10, 10);
        tv.setCompoundDrawablePadding(10);
        // The icon is sized to a square one line high. Bounds must be set first because
        // setCompoundDrawables uses the drawable's existing bounds. The same Drawable instance is
        // shared by every row.
        undoIcon.setBounds(0, 0, tv.getLineHeight(), tv.getLineHeight());
        tv.setCompoundDrawables(undoIcon, null, null, null);
        return tv;
    }

    final void loadIcons() {
        /* Icons */
        final TableLayout icons = (TableLayout) findViewById(R.id.icons);
        // Clearing first means a repeat call rebuilds the table instead of appending duplicate
        // rows.
        icons.removeAllViews();
        final Drawable undoIcon = getResources().getDrawable(R.drawable.ic_action_undo);

        // A fresh map replaces the old one, so ids of removed rows do not linger.
        iconViews = new SparseArray<ToggleIconView>(toggles.size());

        for (ToggleItem t : (List<ToggleItem>) toggles) {
            // Only toggles with triggerZero or triggerMinusOne get a row; all others are skipped.
            if (t.triggerZero || t.triggerMinusOne) {
                TextView title = new TextView(this);
                title.setPadding(0, 10, 0, 0);
                if (t instanceof AppToggle)
                    title.setText(((AppToggle) t).appName);
                else
                    title.setText((getString(t.labelRes)));
                icons.addView(title);

                TableRow tr = new TableRow(this);

                ToggleIconView iconView = new ToggleIconView(this, this, t.id);

                View defaultView = createDefaultView(undoIcon);
                // The reset button's listener receives the toggle the row belongs to.
                defaultView.setOnClickListener(new DefaultIconClickListener(this, t));

                String onIconPath = t.getIconPath(true);
                String offIconPath = t.getIconPath(false);

                // Off icon precedence: saved file, then the custom toggle's own drawable, then the
                // resource icon if that throws, else the built-in resource.
                if (offIconPath != null)
                    iconView.setBitmap(BitmapFactory.decodeFile(offIconPath), false);
                else if (t instanceof AppToggle) try {
                    iconView
                            .setBitmap(((AppToggle) t).getIconBitmap(), false);
                } catch (NullPointerException e) {
                    iconView.setIconRes(t.getIconRes(), false);
                } else
                    iconView.setIconRes(t.getIconRes(false), false);
                // The on icon is set unless the toggle is an AppToggle, or is labelOnly with the
                // same on and off resource. Those rows show only the off icon.
                if (!(t.labelOnly && t.getIconRes(true) == t.getIconRes(false)) &&
                        !(t instanceof AppToggle)) {
                    if (onIconPath != null)
                        iconView.setBitmap(BitmapFactory.decodeFile(onIconPath), true);
                    else iconView.setIconRes(t.getIconRes(true), true);
                }

                // Each ToggleIconView adds two child views to the row, followed by the reset
                // button.
                tr.addView(iconView.leftView);
                tr.addView(iconView.rightView);

                tr.addView(defaultView);

                icons.addView(tr);

                // Registered by id so onActivityResult can find this row when an image is picked
                // for it.
                iconViews.put(t.id, iconView);

                // Rows for toggle 39 or 16 get an extra row for toggle 3 when the store has no
                // toggle 3 and the table no row for it yet; only its off icon is set.
                if ((t.id == 39 || t.id == 16) &&
                        ToggleRegistry.getToggle(3, this) == null && iconViews.get(3) == null) {
                    // Builds toggle 3 from the preferences, because the registry does not hold it.
                    ToggleItem st = createSoundVibrationToggle();
                    tr = new TableRow(this);

                    iconView = new ToggleIconView(this, this, st.id);

                    defaultView = createDefaultView(undoIcon);
                    defaultView.setOnClickListener(new DefaultIconClickListener(this, st));

                    offIconPath = st.getIconPath(false);

                    if (offIconPath != null)
                        iconView.setBitmap(BitmapFactory.decodeFile(offIconPath), false);
                    else
                        iconView.setIconRes(st.getIconRes(false), false);

                    tr.addView(iconView.leftView);
                    tr.addView(iconView.rightView);
                    tr.addView(defaultView);

                    icons.addView(tr);

                    // Adding id 3 here also stops a second extra row when both toggle 16 and
                    // toggle 39 are present.
                    iconViews.put(st.id, iconView);
                }
            }
        }
    }

    /**
     * Builds ToggleItem 3 from keys toggle_3, toggle2_3, togglewear_3 and order_3 (default 6). It
     * also reads icon_3 and icon_off_3, the same icon keys onActivityResult writes for ids up to
     * 48.
     */
    private ToggleItem createSoundVibrationToggle() {
        SharedPreferences p = getSharedPreferences("NotificationToggle", MODE_MULTI_PROCESS);
        final ToggleItem sound = new ToggleItem((byte) 3, R.string.sound_vibration, R.drawable.sound,
                R.drawable.vibrate, false,
                p.getBoolean("toggle_" + 3, false),
                p.getBoolean("toggle2_" + 3, false),
                p.getBoolean("togglewear_" + 3, false),
                (byte) p.getInt("order_" + 3, 6));
        sound.setIconPath(p.getString("icon_" + 3, null), true);
        sound.setIconPath(p.getString("icon_off_" + 3, null), false);
        return sound;
    }
}
