/*
 * Builds the design settings screen: color pickers for active, inactive, custom, background and
 * line colors, a tint checkbox, an icon size seek bar and a table with one row of on/off icons per
 * toggle. onCreateView must run first, because it loads the static colors, size and shared editor
 * that the nested classes and addIconRows read. Each color or tint change commits its preference,
 * calls ToggleNotification.refreshAll and rebuilds the icon rows. Tapping an icon opens the
 * picture chooser with a request code that encodes the toggle id and the icon side.
 * onActivityResult then checks the image size, stores its path in the database or preferences,
 * repaints the row and reapplies the toggle's triggers.
 */
package de.prinomex.notificationToggle.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import de.prinomex.lib.colorpicker.ColorPickerDialog;
import de.prinomex.notificationToggle.AppToggle;
import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.ToggleDatabase;
import de.prinomex.notificationToggle.ToggleItem;
import de.prinomex.notificationToggle.ToggleNotification;
import de.prinomex.notificationToggle.ToggleRegistry;
import de.prinomex.picturechooser.Main;

/**
 * Most settings are static fields, so the nested listeners and callbacks read whatever values the
 * latest onCreateView or dialog stored.
 */
public class DesignSettingsFragment extends android.support.v4.app.Fragment {

  private List<ToggleItem> toggles;
  /**
   * Maps toggle id to that row's icon views; it is replaced on every addIconRows call and read by
   * ToggleClickListener and onActivityResult to repaint a single row.
   */
  private static SparseArray<ToggleIconViews> iconViews;

  /**
   * Tint colors from preferences: activeColor tints on icons, inactiveColor tints off icons, and
   * customColor tints custom app icons when customColorSet is true.
   */
  private static int activeColor, inactiveColor, customColor;
  private static int bgColor; // invisible per default
  /**
   * True only while the "color_custom" preference exists; cancelling the custom color dialog
   * clears it so custom app bitmaps get no tint.
   */
  private static boolean customColorSet;
  /**
   * When true, user-chosen bitmaps on built-in toggles get the active or inactive tint; otherwise
   * their color filter is cleared.
   */
  private static boolean tintCustomIcons;
  /**
   * Shared editor created in onCreateView; each handler puts its values and then commits.
   */
  private static SharedPreferences.Editor editor;
  /**
   * Maximum width and height of every icon view, derived from 50 dp in onCreateView.
   */
  private static int iconSizePx;

  /**
   * The on and off ImageViews of one table row; both use the background color and size limit, and
   * tapping either opens the picture chooser for that toggle.
   */
  private class ToggleIconViews {
    final ImageView onIcon;
    final ImageView offIcon;
    private final boolean isCustomApp;

    ToggleIconViews(Context context, final int toggleId) {
      onIcon = new ImageView(context);
      offIcon = new ImageView(context);
      onIcon.setBackgroundColor(bgColor);
      offIcon.setBackgroundColor(bgColor);
      onIcon.setMaxWidth(iconSizePx);
      offIcon.setMaxWidth(iconSizePx);
      onIcon.setMaxHeight(iconSizePx);
      offIcon.setMaxHeight(iconSizePx);
      onIcon.setAdjustViewBounds(true);
      offIcon.setAdjustViewBounds(true);
      // Ids above 48 are treated as custom app toggles when choosing a tint.
      isCustomApp = toggleId > 48;

      onIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The toggle id itself is the request code, so onActivityResult knows which row the
          // picked image belongs to.
          startActivityForResult(new Intent(getActivity(), Main.class), toggleId);
        }
      });
      // Example: toggle 12 sends 1012 for its off icon, and onActivityResult subtracts 1000 to get
      // 12 back.
      offIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // request codes >= 1000 mark the off icon
          startActivityForResult(new Intent(getActivity(), Main.class), toggleId + 1000);
        }
      });
    }

    /**
     * Drawable resources are always tinted, with activeColor for the on icon and inactiveColor for
     * the off icon.
     */
    void setIconResource(final int resId, final boolean on) {
      if (on) {
        onIcon.setImageResource(resId);
        onIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_ATOP);
      } else {
        offIcon.setImageResource(resId);
        offIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_ATOP);
      }
    }

    /**
     * Bitmaps are tinted by case: custom app toggles get customColor when one is set, built-in
     * toggles get the on/off tint only when tintCustomIcons is true, and any other case clears the
     * filter so the bitmap keeps its own colors.
     */
    void setIconBitmap(final Bitmap b, final boolean on) {
      if (on)
        onIcon.setImageBitmap(b);
      else
        offIcon.setImageBitmap(b);

      if (isCustomApp && customColorSet) { // custom app icon
        offIcon.setColorFilter(customColor, PorterDuff.Mode.SRC_ATOP);
      } else if (!isCustomApp && tintCustomIcons) {
        if (on)
          onIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_ATOP);
        else
          offIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_ATOP);
      } else {
        if (on)
          onIcon.setColorFilter(null);
        else
          offIcon.setColorFilter(null);
      }
    }
  }

  /**
   * Click handler for a row's "default" view: clears the stored icon paths of its toggle, repaints
   * the row with the default icons, then reapplies the toggle's triggers.
   */
  private class ToggleClickListener implements View.OnClickListener {

    private final ToggleItem toggle;

    ToggleClickListener(final ToggleItem t) {
      toggle = t;
    }

    @Override
    public void onClick(View view) {
      if (toggle == null) return;
      ToggleIconViews icons = iconViews.get(toggle.id);
      if (toggle instanceof AppToggle) {
        // Custom app toggles store their icon path in the database under the toggle id minus 48;
        // clearing it and reloading the app's own icon restores the default, with the unknown-app
        // drawable used if getIconBitmap throws NullPointerException.
        ToggleDatabase db = ToggleDatabase.getInstance(getActivity());
        db.updateIcon(toggle.id - 48, null);
        db.close();
        try {
          Bitmap b = ((AppToggle) toggle).getIconBitmap();
          icons.setIconBitmap(b, false);
        } catch (NullPointerException npe) {
          icons.setIconResource(R.drawable.unknown_app, false);
        }
      } else {
        // Built-in toggles keep paths in preferences as "icon_<id>" for on and "icon_off_<id>" for
        // off; putting null removes the key.
        editor.putString("icon_off_" + toggle.id, null);
        icons.setIconResource(toggle.getIconRes(false), false);
        if (toggle.id != 3 || toggle.triggerZero || toggle.triggerMinusOne) { // the sound/vibration toggle without triggers has no on icon
          toggle.setIconPath(null, true);
          editor.putString("icon_" + toggle.id, null);
          // The on icon is repainted under the same condition addIconRows uses to show it, since
          // the two tests are equivalent.
          if (!toggle.labelOnly || toggle.getIconRes(true) != toggle.getIconRes(false))
            icons.setIconResource(toggle.getIconRes(true), true);
        } else {
          // For toggle 3 without triggers, the method commits and returns here, so the in-memory
          // off path reset and applyTriggers below are skipped.
          editor.commit();
          return;
        }
        editor.commit();
      }
      // Clears the in-memory off path for either kind of toggle before the triggers are reapplied.
      toggle.setIconPath(null, false);
      toggle.applyTriggers(getActivity());
    }
  }

  // creates the "default" view which resets an icon
  private View createDefaultView(final Drawable d) {
    TextView tv = new TextView(getActivity());
    tv.setText("default");
    tv.setBackgroundResource(R.drawable.cardborder);
    tv.setPadding(10, 10, 10, 10);
    tv.setCompoundDrawablePadding(10);
    // Every row receives the same undo Drawable from addIconRows, so these bounds, one text line
    // high, apply to all of them.
    d.setBounds(0, 0, tv.getLineHeight(), tv.getLineHeight());
    tv.setCompoundDrawables(d, null, null, null);
    return tv;
  }

  // add the rows for the toggle icons
  private void addIconRows(final View view) {
    // Emptying the table first lets color handlers call this again to rebuild every row with the
    // current colors instead of appending.
    TableLayout tl = (TableLayout) view.findViewById(R.id.icons);
    tl.removeAllViews();

    final Drawable undoIcon =
        getResources().getDrawable(R.drawable.ic_action_undo);
    // A new map replaces the old one, dropping entries for the views removed above.
    iconViews = new SparseArray<ToggleIconViews>(toggles.size());

    for (ToggleItem item : toggles) {
      // Toggles with none of the three trigger flags set get no row.
      if (item.triggerZero || item.triggerMinusOne || item.triggerOne) {

        TextView label = new TextView(getActivity());
        label.setPadding(0, 10, 0, 0);
        boolean isCustomApp = item instanceof AppToggle;
        if (isCustomApp)
          label.setText(((AppToggle) item).appName);
        else
          label.setText(getString(item.labelRes));
        tl.addView(label);
        final TableRow row = new TableRow(getActivity());
        ToggleIconViews icons = new ToggleIconViews(getActivity(), item.id);
        View defaultView = createDefaultView(undoIcon);
        defaultView.setOnClickListener(new ToggleClickListener(item));

        final String pathOn = item.getIconPath(true);
        final String pathOff = item.getIconPath(false);
        // The off icon comes from a stored file path if there is one, otherwise for custom apps
        // from the app itself (with the toggle's default resource on NullPointerException),
        // otherwise from the toggle's off resource.
        if (pathOff != null)
          icons.setIconBitmap(BitmapFactory.decodeFile(pathOff), false);
        else if (isCustomApp) // load icon right from app
          try {
            icons.setIconBitmap(((AppToggle) item).getIconBitmap(), false);
          } catch (NullPointerException npe) {
            icons.setIconResource(item.getIconRes(), false);
          }
        else
          icons.setIconResource(item.getIconRes(false), false);

        // The on icon is loaded only for built-in toggles that are not label-only with identical
        // on and off drawables; in other cases the on ImageView is still added to the row, empty.
        if (!(item.labelOnly && item.getIconRes(true) == item.getIconRes(false)) &&
            !isCustomApp) {
          if (pathOn != null)
            icons.setIconBitmap(BitmapFactory.decodeFile(pathOn), true);
          else
            icons.setIconResource(item.getIconRes(true), true);
        }
        row.addView(icons.onIcon);
        row.addView(icons.offIcon);
        row.addView(defaultView);
        tl.addView(row);
        // Registered under the toggle id so the click and activity-result handlers can find these
        // views.
        iconViews.put(item.id, icons);

        // The sound/vibration toggle has id 3 and is not in the list; its row is added after the
        // row of toggle 39 or 16 when the registry has no toggle 3 and the table no row for it yet.
        if ((item.id == 39 || item.id == 16) &&
            ToggleRegistry.getToggle(3, getActivity()) == null && iconViews.get(3) == null) {
          // add new SOUND/VIBRATION toggle

          ToggleItem svToggle = createSoundVibrationToggle();

          TableRow svTableRow = new TableRow(getActivity());
          ToggleIconViews svIcons = new ToggleIconViews(getActivity(), svToggle.id);
          View svDefaultView = createDefaultView(undoIcon);
          svDefaultView.setOnClickListener(new ToggleClickListener(svToggle));

          // Only the off icon is loaded here; the on ImageView of this row stays empty until the
          // user picks an image for it.
          final String svPathOff = svToggle.getIconPath(false);
          if (svPathOff != null)
            svIcons.setIconBitmap(BitmapFactory.decodeFile(svPathOff), false);
          else
            svIcons.setIconResource(svToggle.getIconRes(false), false);

          svTableRow.addView(svIcons.onIcon);
          svTableRow.addView(svIcons.offIcon);
          svTableRow.addView(svDefaultView);
          tl.addView(svTableRow);
          // Registering id 3 makes iconViews.get(3) non-null, so the later of toggles 39 and 16
          // does not add a second sound/vibration row.
          iconViews.put(svToggle.id, svIcons);
        }
      }
    }
  }

  /**
   * Builds an id 3 ToggleItem from the "toggle_3", "toggle2_3", "togglewear_3" and "order_3"
   * preferences (order defaulting to 6) and attaches its stored on and off icon paths.
   */
  private ToggleItem createSoundVibrationToggle() {
    SharedPreferences p = getActivity().getSharedPreferences("NotificationToggle", Context.MODE_PRIVATE);
    ToggleItem svToggle = new ToggleItem((byte) 3, R.string.sound_vibration, R.drawable.sound,
        R.drawable.vibrate, false,
        p.getBoolean("toggle_3", false), p.getBoolean("toggle2_3", false),
        p.getBoolean("togglewear_3", false),
        (byte) p.getInt("order_3", 6));
    svToggle.setIconPath(p.getString("icon_3", null), true);
    svToggle.setIconPath(p.getString("icon_off_3", null), false);
    return svToggle;
  }

  /**
   * Loads every static setting before addIconRows runs at the end, since building the rows reads
   * iconSizePx, bgColor and the tint fields.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    final View v = inflater.inflate(R.layout.fragment_design, container, false);

    toggles = ToggleRegistry.getToggles(getActivity());

    final SharedPreferences prefs =
        getActivity().getSharedPreferences("NotificationToggle", Context.MODE_PRIVATE);
    editor = prefs.edit();

    // convert dp to px
    iconSizePx = (int) (50.0f * getResources().getDisplayMetrics().density + 0.5);

    // The size above rounds to the nearest pixel: density 1.5 gives 75.5, cast to 75. The default
    // active color depends on the API level, Color.BLACK from Lollipop on.
    activeColor = prefs.getInt("color_on", android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP ? 0xff33b5e5 : Color.BLACK);
    // Default inactive color: black below Honeycomb, white below Lollipop, light gray from
    // Lollipop on.
    inactiveColor = prefs.getInt("color_off",
        android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Color.BLACK :
            android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP ? Color.WHITE :
                Color.LTGRAY);
    // customColor is 0 when unset, but customColorSet below decides whether it is used at all.
    customColor = prefs.getInt("color_custom", 0);
    bgColor = prefs.getInt("bgColor", 0);

    final View bgPreview = v.findViewById(R.id.bgpreview);
    final View linePreview = v.findViewById(R.id.linepreview);
    bgPreview.setBackgroundColor(bgColor);
    linePreview.setBackgroundColor(prefs.getInt("color_line",
        Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Color.BLACK : Color.WHITE));
    v.findViewById(R.id.activepreview).setBackgroundColor(activeColor);
    v.findViewById(R.id.inactivepreview).setBackgroundColor(inactiveColor);
    // Testing for the key rather than the value means a chosen color of 0 still counts as set.
    if (prefs.contains("color_custom")) {
      v.findViewById(R.id.custompreview).setBackgroundColor(customColor);
      customColorSet = true;
    } else
      customColorSet = false;

    tintCustomIcons = prefs.getBoolean("tint_customicons", false);
    CheckBox tintCustomIconsCB = (CheckBox) v.findViewById(R.id.tintcustomicons);
    tintCustomIconsCB.setChecked(tintCustomIcons);
    // Like the color handlers, this commits first, then refreshes notifications and rebuilds the
    // rows so their previews use the new setting.
    tintCustomIconsCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        tintCustomIcons = isChecked;
        editor.putBoolean("tint_customicons", isChecked).commit();
        ToggleNotification.refreshAll(getActivity());
        addIconRows(getView());
      }
    });

    v.findViewById(R.id.bgcolor).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The dialog opens with the saved background, or a version-dependent default that differs
        // from the 0 loaded into bgColor when nothing is stored.
        ColorPickerDialog colorChooserDialog =
            new ColorPickerDialog(getActivity(),
                prefs.getInt("bgColor", android.os.Build.VERSION.SDK_INT <
                    android.os.Build.VERSION_CODES.HONEYCOMB ? Color.WHITE : Color.BLACK));
        colorChooserDialog.setDialogButtonsVisible(true);
        colorChooserDialog.setAlphaSliderVisible(true);// use AlphaBar
        colorChooserDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
          @Override
          public void onColorChanged(int color) {
            editor.putInt("bgColor", color);
            bgPreview.setBackgroundColor(color);
            bgColor = color;
            editor.commit();
            ToggleNotification.refreshAll(getActivity());
            addIconRows(getView());
          }
        });
        colorChooserDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Removing the key returns the background to 0, the same value onCreateView uses when
            // the key is missing.
            editor.remove("bgColor");
            bgColor = 0;
            bgPreview.setBackgroundColor(bgColor);
            editor.commit();
            ToggleNotification.refreshAll(getActivity());
            addIconRows(getView());
          }
        });
        colorChooserDialog.show();
      }
    });

    v.findViewById(R.id.line).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The line color has no alpha slider and does not rebuild the icon rows, since no icon
        // view here uses it; choosing one also writes "nostatus" as false.
        ColorPickerDialog colorChooserDialog =
            new ColorPickerDialog(getActivity(),
                prefs.getInt("color_line",
                    Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Color.BLACK :
                        Color.WHITE));
        colorChooserDialog.setDialogButtonsVisible(true);
        colorChooserDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
          @Override
          public void onColorChanged(int color) {
            editor.putInt("color_line", color);
            editor.putBoolean("nostatus", false);
            linePreview.setBackgroundColor(color);
            editor.commit();
            ToggleNotification.refreshAll(getActivity());
          }
        });
        colorChooserDialog.show();
      }
    });

    v.findViewById(R.id.custom).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Starts from the stored custom color, or from customColor when unset, which is 0 after a
        // cancel.
        ColorPickerDialog colorChooserDialog = new ColorPickerDialog(getActivity(), prefs.getInt("color_custom", customColor));
        colorChooserDialog.setDialogButtonsVisible(true);
        colorChooserDialog.setAlphaSliderVisible(true); // use AlphaBar
        colorChooserDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
          @Override
          public void onColorChanged(int color) {
            editor.putInt("color_custom", color);
            v.findViewById(R.id.custompreview).setBackgroundColor(color);
            customColor = color;
            customColorSet = true;
            editor.commit();
            ToggleNotification.refreshAll(getActivity());
            addIconRows(getView());
          }
        });
        colorChooserDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            editor.remove("color_custom"); // unset this -> no tinting
            v.findViewById(R.id.custompreview).setBackgroundColor(Color.TRANSPARENT);
            customColor = 0;
            customColorSet = false;
            editor.commit();
            ToggleNotification.refreshAll(getActivity());
            addIconRows(getView());
          }
        });
        Toast.makeText(getActivity(), R.string.press_cancel_to_not_tint_custom_apps, Toast.LENGTH_SHORT)
            .show();
        colorChooserDialog.show();
      }
    });

    v.findViewById(R.id.active).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Starts from the static activeColor instead of re-reading preferences; the handler below
        // updates both together.
        ColorPickerDialog colorChooserDialog = new ColorPickerDialog(getActivity(), activeColor);
        colorChooserDialog.setDialogButtonsVisible(true);
        colorChooserDialog.setAlphaSliderVisible(true); // use AlphaBar
        colorChooserDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
          @Override
          public void onColorChanged(int color) {
            editor.putInt("color_on", color);
            editor.commit();
            ToggleNotification.refreshAll(getActivity());
            v.findViewById(R.id.activepreview).setBackgroundColor(color);
            activeColor = color;
            addIconRows(getView());
          }
        });
        colorChooserDialog.show();
      }
    });

    v.findViewById(R.id.inactive).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ColorPickerDialog colorChooserDialog = new ColorPickerDialog(getActivity(), inactiveColor);
        colorChooserDialog.setDialogButtonsVisible(true);
        colorChooserDialog.setAlphaSliderVisible(true); // use AlphaBar
        colorChooserDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
          @Override
          public void onColorChanged(int color) {
            editor.putInt("color_off", color);
            editor.commit();
            ToggleNotification.refreshAll(getActivity());
            v.findViewById(R.id.inactivepreview).setBackgroundColor(color);
            inactiveColor = color;
            addIconRows(getView());
          }
        });
        colorChooserDialog.show();
      }
    });

    SeekBar iconSizeSeek = (SeekBar) v.findViewById(R.id.iconsize);
    iconSizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) { }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // The stored size is progress minus 2, and loading adds 2 back: progress 0 stores -2, and
        // a stored 0 shows as progress 2.
        editor.putInt("toggle_size", seekBar.getProgress() - 2).commit();
        ToggleNotification.refreshAll(getActivity());
      }
    });

    // onStopTrackingTouch only fires on touch, so setting the saved progress here writes nothing.
    iconSizeSeek.setProgress(prefs.getInt("toggle_size", 0) + 2);

    addIconRows(v);
    return v;
  }

  /**
   * Handles images returned by the picture chooser; results other than RESULT_OK are ignored.
   */
  @Override
  public void onActivityResult(final int requestCode, int responseCode, Intent data) {
    if (responseCode == Activity.RESULT_OK) {
      // Codes below 1000 are on icons and the code is the id; otherwise the id is the code minus
      // 1000, e.g. 1005 gives toggle 5, off icon.
      final int id = requestCode < 1000 ? requestCode : requestCode - 1000;
      final String imgPath = data.getStringExtra("imgPath");

      // inJustDecodeBounds reads only the dimensions, so an oversized image is rejected before its
      // pixels are decoded.
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(imgPath, options);

      // Each side is checked on its own: 300×300 is accepted, 300×301 is rejected with a toast.
      if (options.outHeight > 300 || options.outWidth > 300) {
        Toast.makeText(getActivity(), R.string.icon_is_too_big_max_300x300_px_allowed, Toast.LENGTH_LONG)
            .show();
      } else {

        Bitmap newIcon = BitmapFactory.decodeFile(imgPath);
        if (imgPath != null && newIcon != null) {

          // requestCode below 1000 selects the on ImageView, otherwise the off one.
          iconViews.get(id).setIconBitmap(newIcon, requestCode < 1000);

          // Custom app toggles store the path in the database row id minus 48; built-in ones store
          // it in preferences.
          if (id > 48) { // custom app toggle
            ToggleDatabase db = ToggleDatabase.getInstance(getActivity());
            db.updateIcon(id - 48, imgPath);
            db.close();
          } else {
            // Key example: code 7 writes "icon_7", code 1007 writes "icon_off_7".
            getActivity().getSharedPreferences("NotificationToggle", Context.MODE_PRIVATE).edit()
                .putString("icon_" + (requestCode < 1000 ? id : "off_" + id), imgPath).commit();
          }
          // When the registry has no toggle for this id, only the row and the stored path are
          // updated, and no triggers are applied.
          final ToggleItem toggle = ToggleRegistry.getToggle(id, getActivity());
          if (toggle != null) {
            toggle.setIconPath(imgPath, requestCode < 1000);
            toggle.applyTriggers(getActivity());
          }
        } else
          Toast.makeText(getActivity(), imgPath + " could not be found or is not an image", Toast.LENGTH_LONG)
              .show();
      }
    }
  }
}
