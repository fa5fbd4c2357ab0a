package de.prinomex.notificationToggle.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.prinomex.notificationToggle.R;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void launcherShowsFourPages() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0);
        assertEquals(Main.class.getName(), info.activityInfo.name);

        Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
        SwipeableViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        Class<?>[] pages = {StartFragment.class, TogglesFragment.class, CustomFragment.class,
                OptionsFragment.class};
        for (int i = 0; i < pages.length; i++) {
            pager.setCurrentItem(i, false);
            Fragment page = main.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
            assertEquals(pages[i], page.getClass());
            assertNotNull(page.getView());
        }
    }
}
