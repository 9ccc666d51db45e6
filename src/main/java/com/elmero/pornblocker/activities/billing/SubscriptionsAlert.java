/*
 * Shows a subscription-plan picker dialog and reports the user's choice through an onResult
 * callback. The constructor builds the dialog from layouts. Its views are looked up, and its two
 * buttons wired, only when the dialog is shown, so loadSkus and setLoading must run after
 * showDialog. loadSkus turns each subscription into a Plan and sorts the plans by month count. It
 * then adds one radio button per plan the user is not already on, and remembers the current plan's
 * SKU. Each radio button's id is its plan's month count, which is how the purchase click maps the
 * checked button back to a SKU.
 */
package com.elmero.pornblocker.activities.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.material.button.MaterialButton;
import com.elmero.pornblocker.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SubscriptionsAlert {

    String Tag = "PureWeb_SubscriptionAlert";
    AlertDialog.Builder dialogBuilder;
    AlertDialog alert;
    LinearLayout loadedHeader;
    LinearLayout loadingHeader;
    LinearLayout loadedBody;
    LinearLayout loadingBody;
    MaterialButton purchaseButton;
    MaterialButton cancelButton;
    PeriodsDescription periodsDescription;
    RadioGroup radioGroup;
    /**
     * Set through setOnSubscribeResult; both button clicks check it for null, so leaving it unset
     * only skips the callback and the dialog still closes.
     */
    private onResult onSubscribeResult;
    /**
     * Stays null unless loadSkus meets a plan flagged as current; it is passed as the second
     * argument of Subscribe on every purchase click.
     */
    String currentSku =   null;
    /**
     * Holds every plan that loadSkus accepts, including the current one, so getSku can search all
     * of them; loadSkus appends to it.
     */
    List<Plan> plans = new ArrayList<>();
    private static DecimalFormat df = new DecimalFormat("0.00");

    public void setOnSubscribeResult(onResult onSubscribe) {
        this.onSubscribeResult = onSubscribe;
    }

    public void showDialog(){
        alert.show();
    }

    public interface onResult {
        void Subscribe(String sku, String currentSku);

        void Cancel();
    }

    public SubscriptionsAlert(Context context) {
        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setView(R.layout.subscriptions_dialog);
        View dialogTitleView = View.inflate(context, R.layout.subscriptions_dialog_header, null);
        dialogBuilder.setCustomTitle(dialogTitleView);

        periodsDescription = new PeriodsDescription(context);

        alert = dialogBuilder.create();
        // Taps outside the dialog do not close it, which leaves the two buttons as the way to
        // reach a callback.
        alert.setCanceledOnTouchOutside(false);
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // These views exist only once the dialog is shown, so they are looked up here
                // rather than in the constructor; until the first show these fields are null.
                radioGroup = (RadioGroup) alert.findViewById(R.id.radio_group);
                loadedHeader = (LinearLayout) alert.findViewById(R.id.loaded_header_container);
                loadingHeader = (LinearLayout) alert.findViewById(R.id.loading_header_container);
                loadedBody = (LinearLayout) alert.findViewById(R.id.loaded_body_container);
                loadingBody = (LinearLayout) alert.findViewById(R.id.loading_body_container);
                purchaseButton = (MaterialButton) alert.findViewById(R.id.purchase_button);
                cancelButton = (MaterialButton) alert.findViewById(R.id.cancel_button);
                purchaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onSubscribeResult != null) {
                            // The checked button's id is a month count, which getSku turns back
                            // into a SKU; the dialog is cancelled after the callback whether or
                            // not one is set.
                            onSubscribeResult.Subscribe(getSku(radioGroup.getCheckedRadioButtonId()), currentSku);
                        }
                        alert.cancel();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onSubscribeResult != null) {
                            onSubscribeResult.Cancel();
                        }
                        alert.cancel();
                    }
                });
            }
        });
    }

    /**
     * Example: plans of 12, 1 and 6 months sort to 1, 6, 12. If the 1-month plan is current, its
     * SKU goes to currentSku and it gets no button, so the 6-month button is the first one added
     * and starts checked.
     */
    public void loadSkus(List<Billing.Subscription> skuList) {
        setLoading(false);
        for (Billing.Subscription sku : skuList) {
            Plan plan = getPlan(sku.getCurrencyCode(), sku.getNumPrice(), sku.getPeriod(), sku.getPrice(), sku.isCurrent(), sku.getId());
            // Subscriptions whose period PeriodsDescription does not recognise come back null from
            // getPlan and are dropped here.
            if (plan!=null) plans.add(plan);
        }

        Collections.sort(plans, new PlanSorter());
        boolean isFirst = true;

        for (Plan plan : plans) {
            if (!plan.isCurrent()) {
                RadioButton radioButton = getRadioButton(plan.getDescription(), plan.getMonths() );
                if (isFirst) {
                    radioButton.setChecked(true);
                    isFirst = false;
                }
                radioGroup.addView(radioButton);
            } else {
                currentSku = plan.getSku();
            }
        }
    }


    /**
     * Switches the header and the body together between their loading and loaded containers; the
     * fields are set in the show listener, so this needs the dialog to have been shown.
     */
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            loadingBody.setVisibility(View.VISIBLE);
            loadedBody.setVisibility(View.GONE);
            loadingHeader.setVisibility(View.VISIBLE);
            loadedHeader.setVisibility(View.GONE);
        } else {
            loadingBody.setVisibility(View.GONE);
            loadedBody.setVisibility(View.VISIBLE);
            loadingHeader.setVisibility(View.GONE);
            loadedHeader.setVisibility(View.VISIBLE);
        }
    }

    // Radio button ids are the plan's month count
    private String getSku(int months){
        // Returns the SKU of the first plan with that month count, or the empty string when none
        // matches.
        for (Plan plan: plans){
            if (plan.getMonths()==months){
                return plan.getSku();
            }
        }

        return "";
    }

    /**
     * The label is the formatted price with the period's description text appended, and the month
     * count comes from the period description rather than from the subscription.
     */
    private Plan getPlan(String currencyCode, Long numPrice,String period, String price, boolean isCurrent, String sku) {
        PeriodsDescription.Period periodDescription = periodsDescription.getPeriodDescription(period);
        if (periodDescription==null) return null;

        String priceString;
        priceString = price + periodDescription.getDescription();
        return new Plan(priceString, periodDescription.getMonths(), isCurrent, sku);
    }

    private RadioButton getRadioButton(String periodDescription, int periodMonths){
    RadioButton radioButton = new RadioButton(alert.getContext());
    // Using the month count as the view id lets getSku map the checked button back to its plan.
    radioButton.setId(periodMonths);
    // Padding is given in pixels: 30 above and 30 below the label.
    radioButton.setPadding(0, 30, 0, 30);
    // The label is wrapped in bold markup and parsed, so the whole price-and-period text shows in
    // bold.
    radioButton.setText(Html.fromHtml("<b>" + periodDescription + "</b>"));
       return radioButton;
}

    /**
     * One selectable plan: its label text, its length in months, whether the user already has it,
     * and its SKU.
     */
    class Plan {
        String description;
        int months;
        boolean isCurrent;
        String sku;

        Plan(String description, int months, boolean isCurrent, String sku) {
            this.description = description;
            this.months = months;
            this.isCurrent = isCurrent;
            this.sku = sku;
        }

        public String getSku() {
            return sku;
        }

        public int getMonths() {
            return months;
        }

        public String getDescription() {
            return description;
        }

        public boolean isCurrent() {
            return isCurrent;
        }
    }

    /**
     * Orders plans by ascending month count, so shorter plans get their radio buttons first.
     */
    class PlanSorter implements Comparator<Plan> {

        @Override
        public int compare(Plan o1, Plan o2) {
            return Integer.compare(o1.getMonths(), o2.getMonths());
        }
    }

}
