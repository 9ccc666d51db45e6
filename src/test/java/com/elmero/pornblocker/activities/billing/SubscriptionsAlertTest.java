/*
 * Checks that the subscription alert builds its plan list from the billing products, leaves out
 * the plan already purchased, and reports a cancelled purchase. BillingClient is filled through
 * its static addProduct and addPurchase before a Billing instance is made. The result listener
 * collects each purchase result. The dialog is then found as the latest one shown, and its radio
 * buttons and purchase button are inspected.
 */
package com.elmero.pornblocker.activities.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.elmero.pornblocker.R;
import com.elmero.pornblocker.TestSupport;
import com.elmero.pornblocker.activities.storage.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsAlertTest {

    /**
     * Builds a SkuDetails from JSON with the given id, period and price. The micros amount and the
     * currency code are fixed, because the labels use only price and period.
     */
    private static SkuDetails product(String id, String period, String price) throws Exception {
        return new SkuDetails("{\"productId\":\"" + id + "\",\"subscriptionPeriod\":\"" + period
                + "\",\"price\":\"" + price + "\",\"price_amount_micros\":1,\"price_currency_code\":\"EUR\"}");
    }

    @Test
    public void plansComeFromBillingWithoutTheCurrentOneAndPurchaseCanBeCancelled() throws Exception {
        TestSupport.resetStorage();
        // Sets the app theme on the application before the alert's views are inflated.
        RuntimeEnvironment.getApplication().setTheme(R.style.AppTheme);
        BillingClient.addProduct(product("year_subscription", "P1Y", "40"));
        BillingClient.addProduct(product("main_subscription_pw", "P1M", "5"));
        BillingClient.addProduct(product("6month_subscription", "P6M", "25"));
        BillingClient.addProduct(product("3month_subscription", "P3M", "14"));
        // The purchase names the 3-month product, and the test expects that plan to be missing
        // from the list.
        BillingClient.addPurchase(new Purchase("{\"productId\":\"3month_subscription\",\"purchaseState\":2}", ""));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> results = new ArrayList<>();
        Billing billing = new Billing(activity);
        billing.setOnPurchaseUpdate(results::add);
        billing.showSubscriptionAlert(activity, activity);
        // Runs queued main-thread work so the dialog is built and shown before it is looked up.
        shadowOf(activity.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioGroup plans = dialog.findViewById(R.id.radio_group);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < plans.getChildCount(); i++) labels.add(((RadioButton) plans.getChildAt(i)).getText().toString());
        // The products were added as year, month, 6 months, 3 months. The labels come out as
        // month, 6 months, year, so they are ordered by period, not by insertion, and the 3-month
        // plan is dropped.
        assertEquals(List.of("5/month", "25/6 months", "40/year"), labels);
        assertEquals(1, plans.getCheckedRadioButtonId());

        // In this setup the purchase ends in CANCEL: the listener receives it once, the dialog
        // closes and isPaid stays false.
        dialog.findViewById(R.id.purchase_button).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(List.of(Billing.Result.CANCEL), results);
        assertFalse(dialog.isShowing());
        assertFalse(Storage.isPaid);
    }
}
