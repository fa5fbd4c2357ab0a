/*
 * Supplies the pages of the settings screen to a view pager. getItem builds a new fragment for
 * each page index, and getCount sets how many pages exist from Main.hasListView.
 */
package de.prinomex.notificationToggle.settings;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import de.prinomex.notificationToggle.billing.BillingFragment;

class SettingsPagerAdapter extends FragmentPagerAdapter {

    public SettingsPagerAdapter(final FragmentManager fm, final String[] titles) {
        super(fm);
    }

    @Override
    public android.support.v4.app.Fragment getItem(final int position) {
        switch (position) {
            // The default label shares the body of case 0, so any index outside 0–8 gets the start
            // page.
            default:
            case 0:
                return new StartFragment();
            case 1:
                return new TogglesFragment();
            case 2:
                return new CustomFragment();
            case 3:
                return new OptionsFragment();
            case 4:
                return new WearFragment();
            case 5:
                return new DesignSettingsFragment();
            case 6:
                return new OrderFragment();
            case 7:
                return new StatusTextsFragment();
            case 8:
                return new BillingFragment();
        }
    }

    @Override
    public int getCount() {
        // With Main.hasListView false, only indices 0–3 can be reached: the start, toggles, custom
        // and options pages.
        return Main.hasListView ? 9 : 4;
    }
}
