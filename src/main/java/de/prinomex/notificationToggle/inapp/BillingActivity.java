/*
 * Lets the user pick one of two in-app items from a spinner and buy it, or run a purchase check.
 * onCreate starts BillingService, which binds to the billing service, and hands BillingHelper a
 * callback that holds this activity. It then wires the buy button, the summary view, the spinner
 * and the check button to their listener classes. onActivityResult starts whatever shortcut intent
 * an activity returns, and shows InfoScreen if that fails.
 */
package de.prinomex.notificationToggle.inapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import de.prinomex.notificationToggle.InfoScreen;
import de.prinomex.notificationToggle.R;

public class BillingActivity extends Activity {

    /**
     * Display labels for the spinner, listed in the same order as itemPackages.
     */
    private final String[] itemNames = new String[] {"Shortcuts", "Donation"};
    final String[] itemPackages = {"de.prinomex.notificationtoggle.billing.shortcuts",
            "de.prinomex.notificationtoggle.billing.donation"};
    String selectedItem;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.billing);

        // On API 11 and up the layout's own title view is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) findViewById(R.id.title).setVisibility(View.GONE);

        startService(new Intent(this, BillingService.class));

        BillingHelper.setCallback(new BillingCallback(this));

        final Button buy = (Button) findViewById(R.id.buy);
        buy.setOnClickListener(new BuyClickListener(this));

        final View summary = findViewById(R.id.summary);

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, itemNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final Spinner spinner = (Spinner) findViewById(R.id.items);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new ItemSelectedListener(this, summary, buy, spinner));
        // Selects the first entry, "Shortcuts", when the screen opens.
        spinner.setSelection(0);

        summary.setOnClickListener(new SummaryClickListener(this, spinner));
        findViewById(R.id.check).setOnClickListener(new CheckClickListener(this));
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Only a completed result that carries data launches the
        // returned shortcut intent.
        if (resultCode == RESULT_OK && intent != null) {
            // If the extra is missing, i is null and addFlags throws a NullPointerException, which
            // the catch below handles.
            Intent i = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            try {
                startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ex) {
                // Any failure opens InfoScreen with "screen" 4 and a message such as "null
                // (java.lang.NullPointerException)".
                startActivity(new Intent(this, InfoScreen.class).putExtra("screen", 4)
                        .putExtra("msg", ex.getMessage() + " (" + ex.getClass().getName() + ")"));
            }
        }
    }
}
