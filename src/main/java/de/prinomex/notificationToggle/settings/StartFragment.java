/*
 * Builds the start screen. It has two rows that open store pages, one listing more apps and one
 * for rating this app, and below KitKat an optional hidden view that a background check may
 * reveal. The check runs off the UI thread and posts back through a Handler created in
 * onCreateView, so the view change happens on the UI thread. Clicks on the two rows reach onClick,
 * which tries a store app link first, falls back to a web page, and shows a toast if neither can
 * be opened.
 */
package de.prinomex.notificationToggle.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.prinomex.notificationToggle.R;

import java.io.File;

public class StartFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final
    Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_start, container, false);
        // The check runs only on versions before KitKat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Created here on the UI thread so that runnables posted from the worker thread run on
            // it.
            final Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Returns without showing anything if the given system APK file is absent
                        // or if the fixed package name carries the system flag, which the mask
                        // tests as a single bit. A package lookup that fails throws, and the catch
                        // below prints it.
                        if (!new File("/system/app/Superuser.apk").exists() || (getActivity()
                                .getPackageManager()
                                .getApplicationInfo("com.example.notificationToggle", 0).flags &
                                ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)
                            return;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Made visible and clickable only after the check passes; a tap
                                // opens a download page in a browser, or shows a toast when no
                                // activity can handle the link.
                                final View rootView = root.findViewById(R.id.root);
                                rootView.setVisibility(View.VISIBLE);
                                rootView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            startActivity(new Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse("http://downloads.example/dl-root.php?app=nt"))
                                                    .addFlags(
                                                            Intent.FLAG_ACTIVITY_NEW_TASK));
                                        } catch (final ActivityNotFoundException err) {
                                            Toast.makeText(getActivity(),
                                                    "No web browser found!",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    } catch (final Exception e) {
                        // Any failure in the check is only printed, leaving the view unchanged.
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        // Both rows get an icon on their left, two line heights square (e.g. 60 px for a 30 px
        // line), and both use this fragment as click listener.
        final TextView tvMore = (TextView) root.findViewById(R.id.more);
        Drawable d = getResources()
                .getDrawable(R.drawable.ic_action_google_play);
        d.setBounds(0, 0, tvMore.getLineHeight() * 2, tvMore.getLineHeight() * 2);
        tvMore.setCompoundDrawables(d, null, null, null);
        tvMore.setOnClickListener(this);

        final TextView tvRate = (TextView) root.findViewById(R.id.rate);
        d = getResources().getDrawable(R.drawable.ic_action_star_10);
        d.setBounds(0, 0, tvRate.getLineHeight() * 2, tvRate.getLineHeight() * 2);
        tvRate.setCompoundDrawables(d, null, null, null);
        tvRate.setOnClickListener(this);

        if (Main.hasListView) root.findViewById(R.id.swipeleft).setVisibility(View.GONE);
        return root;
    }

    @Override
    public void onClick(final View v) {
        try {
            // Each case tries an app URI scheme first; if no activity handles it, the
            // ActivityNotFoundException is caught and the same page is opened as a web URL.
            switch (v.getId()) {
                case R.id.more:
                    // Main.DEBUG selects the alternative store's links over the default store's;
                    // the rate case below makes the same choice.
                    if (Main.DEBUG) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("amzn://apps/android?p=" + getActivity()
                                            .getPackageName() + "&showAll=1"))
                                    .addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (final ActivityNotFoundException e) {
                            // A failure of this web fallback is not caught here and reaches the
                            // outer catch.
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getActivity()
                                            .getPackageName() + "&showAll=1"))
                                    .addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    } else {
                        try {
                            // Lists the publisher's apps in the store app.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://search?q=pub:ExampleDeveloper"))
                                    .addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (final ActivityNotFoundException anf) {
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"))
                                    .addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    }
                    break;
                case R.id.rate:
                    if (Main.DEBUG) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("amzn://apps/android?p=" + getActivity()
                                            .getPackageName()))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (final ActivityNotFoundException e) {
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getActivity()
                                            .getPackageName()))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    } else {
                        try {
                            // Opens the details page for a fixed package name, where the app can
                            // be rated.
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.example.notificationToggle"))
                                    .addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (final ActivityNotFoundException anf) {
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.example.notificationToggle"))
                                    .addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    }
                    break;
            }
        } catch (final ActivityNotFoundException err) {
            // Reached when even the web fallback has no handler, meaning no browser can open it.
            Toast.makeText(getActivity(), "No web browser found!", Toast.LENGTH_SHORT).show();
        }
    }
}
