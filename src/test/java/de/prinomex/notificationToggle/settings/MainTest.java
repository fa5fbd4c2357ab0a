/*
 * Checks the settings Main as the launcher starts it. On normal screens it shows a four-page pager
 * with each page's title in the toolbar. On large screens it shows a side list of nine sections
 * plus Preferences and FAQ. The toolbar menu and the start page lead out to web pages, the store,
 * Preferences and section 8 of SectionContainer. launch first verifies that the app's launcher
 * intent resolves to Main, then builds Main with that intent and idles the main looper.
 */
package de.prinomex.notificationToggle.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.TestSupport;
import de.prinomex.notificationToggle.billing.BillingFragment;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends TestSupport {

    private Main launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // the phone's launcher beside the watch app's
        List<String> launchers = new ArrayList<String>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            launchers.add(info.activityInfo.name);
        }
        // Only membership is checked, because more than one activity answers the query.
        assertTrue(launchers.contains(Main.class.getName()));
        Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void launcherShowsFourPagesWithTheirTitles() {
        Main main = launch();
        SwipeableViewPager pager = main.findViewById(R.id.viewpager);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(4, pager.getAdapter().getCount());
        Class<?>[] pages = {StartFragment.class, TogglesFragment.class, CustomFragment.class,
                OptionsFragment.class};
        String[] titles = {main.getString(R.string.headline_1), "Toggles",
                main.getString(R.string.headline_3), main.getString(R.string.headline_4)};
        // Walks from the last page down to the first. For each page it checks the fragment class,
        // that the fragment's view exists, and the toolbar title set for it.
        for (int i = pages.length - 1; i >= 0; i--) {
            pager.setCurrentItem(i, false);
            assertEquals(pages[i], page(main, i).getClass());
            assertNotNull(page(main, i).getView());
            assertEquals(titles[i], toolbar.getTitle().toString());
        }
    }

    @Test
    public void menuOpensContactDonatePreferencesTranslateAndFaq() {
        Main main = launch();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        String[] pages = {"/contact.php", "/translations/index.php", "/faq/index.php"};
        // The FAQ item is taken by its position, last in the menu.
        int[] items = {R.id.contact, R.id.translate, menu.getItem(menu.size() - 1).getItemId()};
        for (int i = 0; i < items.length; i++) {
            // Each of the three opens an ACTION_VIEW intent, told apart by its path.
            menu.performIdentifierAction(items[i], 0);
            Intent web = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            assertEquals(pages[i], web.getData().getPath());
        }
        menu.performIdentifierAction(R.id.preferences, 0);
        assertEquals(Preferences.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.donate, 0);
        Intent donate = shadowOf(main).getNextStartedActivity();
        assertEquals(SectionContainer.class.getName(), donate.getComponent().getClassName());
        // Donating goes to section 8 of SectionContainer.
        assertEquals(8, donate.getIntExtra("section", 0));
    }

    @Test
    public void startPageOffersMoreAppsRatingAndTheSwipeHint() {
        View start = page(launch(), 0).getView();
        // On a normal screen the swipe hint shows.
        assertEquals(View.VISIBLE, start.findViewById(R.id.swipeleft).getVisibility());
        start.findViewById(R.id.more).performClick();
        Intent more = shadowOf(app).getNextStartedActivity();
        assertEquals("market://search?q=pub:ExampleDeveloper", more.getDataString());
        start.findViewById(R.id.rate).performClick();
        Intent rate = shadowOf(app).getNextStartedActivity();
        // The rating link is checked by its host only.
        assertEquals("details", rate.getData().getHost());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenSideListOpensNineSectionsPreferencesAndFaq() {
        Main main = launch();
        ListView list = main.findViewById(R.id.listView1);
        SwipeableViewPager pager = main.findViewById(R.id.viewpager);
        // 11 rows: nine sections, then Preferences at 9 and FAQ at 10.
        assertEquals(11, list.getAdapter().getCount());
        assertEquals(9, pager.getAdapter().getCount());
        Class<?>[] sections = {StartFragment.class, TogglesFragment.class, CustomFragment.class,
                OptionsFragment.class, WearFragment.class, DesignSettingsFragment.class,
                OrderFragment.class, StatusTextsFragment.class, BillingFragment.class};
        for (int i = sections.length - 1; i >= 0; i--) {
            // Clicking row i selects pager page i.
            list.performItemClick(null, i, i);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            assertEquals(sections[i], page(main, i).getClass());
        }
        list.performItemClick(null, 9, 9);
        assertEquals(Preferences.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(null, 10, 10);
        assertEquals("/faq/index.php", shadowOf(main).getNextStartedActivity().getData().getPath());
        // The last section clicked, row 0, stays checked after the Preferences and FAQ rows are
        // clicked.
        assertTrue(list.isItemChecked(0));
        // On large screens the swipe hint is hidden.
        assertEquals(View.GONE, page(main, 0).getView().findViewById(R.id.swipeleft).getVisibility());
    }
}
