/*
 * Hosts one settings fragment, picked by the integer "section" extra of the intent, below a
 * toolbar with an up button. Values 4 to 8 each choose a fragment and its title, and any other
 * value closes the activity.
 */
package de.prinomex.notificationToggle.settings;

import android.support.v4.app.FragmentTransaction;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.billing.BillingFragment;

public class SectionContainer extends android.support.v7.app.AppCompatActivity {

    /**
     * Static and set from outside, so it is shared by every instance. It receives the results of
     * requests made with code 42.
     */
    public static android.support.v4.app.Fragment activeFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for code 42 go to activeFragment by hand; all other codes use the default
        // dispatch. A null activeFragment drops the result.
        if (requestCode == 42) {
            if (activeFragment != null) {
                activeFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final android.support.v4.app.Fragment fragment;
        setContentView(R.layout.section_container);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Back button

        // When the activity is recreated, the fragment manager has already restored the fragment,
        // so adding it again would put in a second copy.
        if (savedInstanceState == null) switch (getIntent().getIntExtra("section", 0)) {
            case 4:
                fragment = new WearFragment();
                setTitle(getString(R.string.wear));
                break;
            case 5:
                fragment = new DesignSettingsFragment();
                setTitle(getString(R.string.icons_colors));
                break;
            case 6:
                fragment = new OrderFragment();
                setTitle(getString(R.string.order_title));
                break;
            case 7:
                fragment = new StatusTextsFragment();
                setTitle(getString(R.string.status_text));
                break;
            case 8:
                fragment = new BillingFragment();
                setTitle(getString(R.string.premium_features));
                break;
            default:
                finish();
                return;
        }
        else {
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment, fragment);
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so items other than home are treated as handled and do
        // nothing.
        return true;
    }
}
