/*
 * Main settings screen, built around a four-page view pager whose layout comes in two forms. If
 * the layout contains the list view, swiping is disabled and the list navigates between pages,
 * sub-sections, the Preferences screen and the FAQ. Otherwise a circle indicator follows swipes
 * and sets the toolbar title. The current page lives in a static field, saved in onPause and
 * restored in onResume, so it survives recreation of the activity. Creation also prepares
 * notification channels, purges unpinned toggles and, when a stored purchase is missing, binds the
 * in-app billing service once to re-check purchases.
 */
package de.prinomex.notificationToggle.settings;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.viewpagerindicator.CirclePageIndicator;

import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.ToggleDatabase;
import de.prinomex.notificationToggle.ToggleNotification;
import de.prinomex.notificationToggle.ToggleReceiverService;
import de.prinomex.notificationToggle.billing.BillingFragment;
import de.prinomex.notificationToggle.m.CompatHelper;
import de.prinomex.notificationToggle.m.DeviceSettings;
import de.prinomex.notificationToggle.m.NotificationChannelHelper;
import de.prinomex.notificationToggle.l.ToggleUtils;

@SuppressWarnings("CanBeFinal")
public class Main extends AppCompatActivity {

    public final static boolean DEBUG = false;
    /**
     * Package-visible and static; set to the "NotificationToggle" file by each onCreate.
     */
    static SharedPreferences prefs;
    /**
     * Static, so the selected page outlives the activity instance; written in onPause and
     * openSection, applied in onResume.
     */
    private static int currentSection = 0;
    /**
     * Static reference, replaced by every onCreate.
     */
    private static SwipeableViewPager viewPager;
    /**
     * True when the current layout includes the navigation list; decides between switching pages
     * in place and starting SectionContainer.
     */
    static boolean hasListView;
    /**
     * Non-null only while onServiceConnected runs, or afterwards if unbinding there failed.
     */
    private com.android.vending.billing.IInAppBillingService billingService = null;

    /**
     * Receives the results of request code 42 through onActivityResult.
     */
    public static Fragment resultHandler;

    /**
     * With the list layout, the pager jumps to the page without animation; otherwise a
     * SectionContainer activity is started with the number in its "section" extra.
     */
    public void openSection(int section) {
        if (hasListView) {
            currentSection = section;
            viewPager.setCurrentItem(currentSection, false);
        } else {
            startActivity(new Intent(this, SectionContainer.class).putExtra("section", section));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 42 skips super and goes only to resultHandler, if one is set.
        if (requestCode == 42) {
            if (resultHandler != null) {
                resultHandler.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Notification channels exist only from Android O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper.createNotificationChannels(this);
        }
        prefs = getSharedPreferences("NotificationToggle", Context.MODE_PRIVATE);
        setContentView(R.layout.swipe_settings);

        ToggleDatabase db = ToggleDatabase.getInstance(this);
        db.deleteUnpinnedToggles();
        // The billing check runs only when this purchase is not yet stored locally.
        if (!db.hasPurchase("com.example.notificationtoggle.billing.shortcuts")) {
            Intent serviceIntent =
                    new Intent(getString(R.string.iap_intent));
            serviceIntent.setPackage(getString(R.string.iap_pack));
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Closing the database does not affect the binding, whose callback arrives asynchronously.
        db.close();

        final ListView listView = (ListView) findViewById(R.id.listView1);
        // Whether the layout variant has the list decides the navigation mode.
        hasListView = listView != null;

        // Titles of the four pager pages, in page order.
        final String[] headlines =
                {getString(R.string.headline_1), "Toggles", getString(R.string.headline_3),
                        getString(R.string.headline_4)};
        SettingsPagerAdapter adapter = new SettingsPagerAdapter(getSupportFragmentManager(), headlines);
        viewPager = ((SwipeableViewPager) findViewById(R.id.viewpager));
        viewPager.setAdapter(adapter);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (hasListView) {
            // In this mode pages change only through the list.
            viewPager.disableSwipe();

            // List entries 0-3 are the pages, 4-8 indented sub-sections, 9 Preferences and 10 FAQ.
            String[] newHeadlines = {headlines[0], headlines[1], headlines[2], headlines[3],
                    "    - " + getString(R.string.wear),
                    "    - " + getString(R.string.icons_colors),
                    "    - " + getString(R.string.order_title),
                    "    - " + getString(R.string.status_text),
                    "    - " + getString(R.string.premium_features),
                    "    - " + getString(R.string.preferences), "FAQ"};

            listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout
                    .simple_list_item_activated_1, newHeadlines));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int pos,
                                        final long itemId) {
                    // Cases 4-8 behave like the default. Cases 9 and 10 open another activity and
                    // re-check currentSection, so the highlight stays on the page still shown.
                    switch (pos) {
                        case 4:
                            openSection(4);
                            break;
                        case 5:
                            openSection(5);
                            break;
                        case 6:
                            openSection(6);
                            break;
                        case 7:
                            openSection(7);
                            break;
                        case 8:
                            openSection(8);
                            break;
                        case 9:
                            startActivity(new Intent(Main.this, Preferences.class));
                            listView.setItemChecked(currentSection, true);
                            break;
                        case 10:
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                        "https://app-vendor.example/faq/index.php?app=nt"))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(Main.this, "No webbrowser found",
                                        Toast.LENGTH_LONG).show();
                            }
                            listView.setItemChecked(currentSection, true);
                            break;
                        default:
                            openSection(pos);
                            break;
                    }
                }
            });
            // Highlights the page restored from currentSection.
            listView.setItemChecked(currentSection, true);
        } else {
            // Without the list, the pager is swiped and the indicator tracks the page.
            CirclePageIndicator indic = (CirclePageIndicator) findViewById(R.id.indicator);
            indic.setViewPager(viewPager);
            indic.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Sets the toolbar title to the selected page's headline.
                    DeviceSettings.setActionBarTitle(Main.this, headlines[position]);
                    if (listView != null) {
                        listView.setItemChecked(position, true);
                    }
                }
            });
            indic.setStrokeColor(Color.BLACK);
            indic.setFillColor(Color.BLACK);
        }
        // Rebuilds every notification each time the screen is created.
        ToggleNotification.refreshAll(this);
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // Only the swipe layout gets a FAQ menu entry; the list layout has its own.
        if (!hasListView) {
            menu.add("FAQ");
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only when onServiceConnected left the service set; any failure is ignored.
        if (billingService != null) {
            try {
                unbindService(serviceConnection);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The FAQ item is added without an id, so it is matched by its title.
        if (item.getTitle().equals("FAQ")) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://app-vendor.example/faq/index.php?app=nt"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "No webbrowser found", Toast.LENGTH_LONG).show();
            }
            return true;
        }
        switch (item.getItemId()) {
            case R.id.contact:
                try {
                    // Passes the SDK level and the value returned by
                    // ToggleUtils.scheduleUpdateAlarm as query parameters.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-vendor.example" +
                            "/contact.php?app=nt&sys=" + Build.VERSION.SDK_INT + "&v=" +
                            ToggleUtils.scheduleUpdateAlarm(this)))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "No webbrowser found", Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.donate:
                // Section 8 is the premium features entry.
                openSection(8);
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, Preferences.class));
                return true;
            case R.id.translate:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-vendor.example" +
                            "/translations/index.php?app=nt")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "No webbrowser found", Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the current page before the screen is left.
        currentSection = viewPager.getCurrentItem();
        try {
            // A null installer name makes hashCode throw, and the catch keeps onPause going.
            Log.d("NotificationToggle",
                    String.valueOf(getPackageManager().getInstallerPackageName(getPackageName()).hashCode()));
        } catch (Exception e) {
            // ignore
        }

        // Runs on every pause, so the services are started again after each visit to the settings.
        ToggleReceiverService.startToggleServices(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the saved page without animation.
        viewPager.setCurrentItem(currentSection, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            CompatHelper.applyCompat(this);
        }
    }

    /**
     * One-shot connection: purchases are checked, then the service is unbound at once.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);
            BillingFragment.checkPurchases(Main.this, billingService, false, false);
            try {
                unbindService(serviceConnection);
                // Cleared after a successful unbind, so onDestroy does not unbind a second time.
                billingService = null;
            } catch (Exception e) {
                // ignore
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Clears the reference if the service goes away before it is unbound.
            billingService = null;
        }
    };
}
