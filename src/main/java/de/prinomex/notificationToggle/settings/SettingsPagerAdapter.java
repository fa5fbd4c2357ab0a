package de.prinomex.notificationToggle.settings;

import a.b.c.a.n;
import a.b.c.a.r;

import de.prinomex.notificationToggle.billing.BillingFragment;

class SettingsPagerAdapter extends r {

    public SettingsPagerAdapter(final n fm, final String[] titles) {
        super(fm);
    }

    @Override
    public a.b.c.a.i b(final int position) {
        switch (position) {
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
    public int a() {
        return Main.hasListView ? 9 : 4;
    }
}
