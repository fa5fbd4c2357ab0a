/*
 * Reacts to the item spinner of BillingActivity. Each selection stores the chosen item id in the
 * activity, where the buy listener reads it. It also sets the summary text and the button label,
 * and enables buying only while the database has no purchase for that item.
 */
package de.prinomex.notificationToggle.inapp;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.ToggleDatabase;

/**
 * Selects the item to buy: shows its summary and offers the buy button unless it is bought.
 */
public class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

    private final BillingActivity activity;
    private final View summary;
    private final Button buy;
    private final Spinner spinner;

    public ItemSelectedListener(final BillingActivity activity, final View summary,
                                final Button buy, final Spinner spinner) {
        this.activity = activity;
        this.summary = summary;
        this.buy = buy;
        this.spinner = spinner;
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
                               final long id) {
        // position indexes itemPackages, so that array needs an entry for every spinner row.
        activity.selectedItem = activity.itemPackages[position];
        ((TextView) summary).setText(position == 0 ? R.string.billing_shortcuts
                : R.string.billing_donation);
        // The label becomes the buy string, a space, then the text of the spinner's selected
        // entry.
        buy.setText(activity.getString(R.string.billing_buy) + " " + spinner.getSelectedItem());
        final ToggleDatabase db = ToggleDatabase.getInstance(activity);
        buy.setEnabled(!db.hasPurchase(activity.selectedItem));
        // The database is fetched and closed again on every selection.
        db.close();
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
        buy.setEnabled(false);
    }
}
