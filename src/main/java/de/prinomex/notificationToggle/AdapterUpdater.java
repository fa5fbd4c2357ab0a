package de.prinomex.notificationToggle;

/**
 * Posted to the handler of {@link Main}: refreshes the pager after the toggles changed.
 */
class AdapterUpdater implements Runnable {

    private final Main main;

    AdapterUpdater(final Main main) {
        this.main = main;
    }

    @Override
    public void run() {
        main.pagerAdapter.notifyDataSetChanged();
    }
}
