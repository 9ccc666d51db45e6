/*
 * Wraps the Play Billing client for the app's subscriptions. Each public operation starts a fresh
 * connection through Connect and continues in its callback. checkPurchased queries owned
 * subscriptions and acknowledges them, getSubscriptions builds the price list for the known ids,
 * and showSubscriptionAlert or Purchase open the store's purchase flow. The outcome of a purchase
 * flow arrives later in purchasesUpdatedListener and goes to the single onPurchaseUpdate callback.
 * That callback is cleared after one result, so callers must set it before each purchase attempt.
 * Results are the integer codes in Result.
 */
package com.elmero.pornblocker.activities.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.elmero.pornblocker.activities.storage.Storage;

import java.util.ArrayList;
import java.util.List;

public class Billing {
    private static String Tag = "PureWeb_Billing";

    private BillingClient mBillingClient;
    /**
     * One-shot receiver of purchase outcomes. Several paths send ERROR or CANCEL through it, and
     * the purchase listener sets it back to null after reporting.
     */
    private onResult onPurchaseUpdate;

    /**
     * The only product ids this class queries or accepts as a valid subscription; isPurchased
     * ignores purchases of any other id.
     */
    private static List<String> subscriptionIds = new java.util.ArrayList<String>() {{
        add("main_subscription_pw");
        add("3month_subscription");
        add("6month_subscription");
        add("year_subscription");
    }};

    public void setOnPurchaseUpdate(onResult onPurchaseUpdate) {
        this.onPurchaseUpdate = onPurchaseUpdate;
    }

    public Billing(Context context) {
        // Pending purchases are enabled on the builder. A pending purchase is not in the PURCHASED
        // state, so isPurchased does not count it.
        mBillingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener())
                .enablePendingPurchases().build();
    }

    private PurchasesUpdatedListener purchasesUpdatedListener(){
        return new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
                if(onPurchaseUpdate != null) {
                    // A cancel by the user gives CANCEL. OK counts as success only when the update
                    // includes a completed purchase of a known id. Any other case gives ERROR,
                    // including OK with only a pending purchase.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        onPurchaseUpdate.isSuccess(Result.CANCEL);
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && isPurchased(purchases)) {
                        onPurchaseUpdate.isSuccess(Result.OK);
                    } else {
                        onPurchaseUpdate.isSuccess(Result.ERROR);
                    }
                    // Cleared so that a later update, such as one from another flow, is not
                    // delivered to a caller that has already had its answer.
                    onPurchaseUpdate = null;
                }
            }
        };
    }

    /**
     * Starts a connection and reports OK or ERROR to the given callback. A later disconnect calls
     * the same callback again with ERROR, so a callback may see a second result after OK.
     */
    private void Connect(onResult onResult){
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    onResult.isSuccess(Result.OK);
                } else {
                    onResult.isSuccess(Result.ERROR);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                onResult.isSuccess(Result.ERROR);
            }
        });
    }

    /**
     * Both arguments must be non-null, or nothing happens. The alert is shown at once, before the
     * connection is ready, and its list is filled when the subscription details arrive. Subscribe
     * and Cancel only act while onPurchaseUpdate is set.
     */
    public void showSubscriptionAlert(Activity act, Context context){
        if(act != null && context != null) {
            final SubscriptionsAlert alert = new SubscriptionsAlert(context);

            Connect(new onResult() {
                @Override
                public void isSuccess(int result) {
                    if (result == Result.OK) {
                        alert.setOnSubscribeResult(new SubscriptionsAlert.onResult() {
                            @Override
                            public void Subscribe(String sku, String oldSku) {
                                // PurchaseFromAlert does not connect on its own; it relies on the
                                // connection opened above.
                                if (onPurchaseUpdate != null)
                                    PurchaseFromAlert(act, sku, oldSku);
                            }

                            @Override
                            public void Cancel() {
                                if (onPurchaseUpdate != null)
                                    onPurchaseUpdate.isSuccess(Result.CANCEL);
                            }
                        });

                        // getSubscriptions starts a further connection of its own before it
                        // queries.
                        getSubscriptions(new onSubs() {
                            @Override
                            public void onResult(List<Subscription> subscriptions) {
                                alert.loadSkus(subscriptions);
                            }
                        });

                    }else{
                        if (onPurchaseUpdate != null)
                            onPurchaseUpdate.isSuccess(Result.ERROR);
                    }
                }
            });

            alert.showDialog();
        }
    }

    /**
     * Hands onsubs a list of the known subscriptions with their prices and marks the one the user
     * owns as current. If the query fails or returns no details, the list is empty. If the
     * connection fails, onsubs is not called and ERROR goes to onPurchaseUpdate instead.
     */
    public void getSubscriptions(onSubs onsubs){
        Connect(new onResult() {
            @Override
            public void isSuccess(int result) {
                if(result == Result.OK) {
                    SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
                    skuDetailsParamsBuilder.setSkusList(subscriptionIds).setType(BillingClient.SkuType.SUBS);

                    mBillingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                                    List<Subscription> Subscriptions = new ArrayList<>();

                                    // queryPurchases returns synchronously, which is why it can be
                                    // called directly inside this callback.
                                    Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

                                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                            && purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                            && skuDetailsList.size() != 0) {

                                        String purchased = "";
                                        // Only the first owned purchase is compared, so at most
                                        // one entry is marked current.
                                        if(purchasesResult.getPurchasesList().size() > 0)
                                            purchased = purchasesResult.getPurchasesList().get(0).getSku();

                                        for (SkuDetails skuDetails : skuDetailsList) {
                                            // getPriceAmountMicros gives the price in millionths
                                            // of the currency unit, e.g. 2990000 for 2.99. The
                                            // period is an ISO 8601 duration such as P3M, which
                                            // PeriodsDescription maps to text.
                                            Subscription s = new Subscription(skuDetails.getSku(), skuDetails.getPriceAmountMicros(), skuDetails.getSubscriptionPeriod(),
                                                    skuDetails.getPrice(), skuDetails.getPriceCurrencyCode());

                                            if(skuDetails.getSku().equals(purchased)) s.setCurrent(true);

                                            Subscriptions.add(s);
                                        }
                                        onsubs.onResult(Subscriptions);
                                    }else onsubs.onResult(Subscriptions);
                                }
                            });
                }else{
                    if (onPurchaseUpdate != null)
                        onPurchaseUpdate.isSuccess(Result.ERROR);
                }
            }
        });
    }

    /**
     * Looks up the chosen product and launches the store flow. A non-null skuUpgrade is passed as
     * the old SKU so that the store replaces that subscription instead of adding a second one. The
     * outcome arrives in purchasesUpdatedListener.
     */
    public void PurchaseFromAlert(Activity act, String skuToBuy, String skuUpgrade) {
        List<String> skuList = new ArrayList<String>() {{
            add(skuToBuy);
        }};

        getSkuDetails(mBillingClient, skuList, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList.size() != 0) {
                    BillingFlowParams billingFlowParams;
                    if(skuUpgrade != null){
                        billingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetailsList.get(0))
                                .setOldSku(skuUpgrade)
                                .build();
                    }else{
                        billingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetailsList.get(0))
                                .build();
                    }

                    mBillingClient.launchBillingFlow(act, billingFlowParams);

                } else {
                    onPurchaseUpdate.isSuccess(Result.ERROR);
                }
            }
        });
    }

    /**
     * Same flow as PurchaseFromAlert, but for the main subscription id only and without an
     * upgrade, after opening its own connection.
     */
    public void Purchase(Activity act) {
        Connect(new onResult() {
            @Override
            public void isSuccess(int result) {
                if (result == Result.OK) {

                    getSkuDetails(mBillingClient, new ArrayList<String>(){{add("main_subscription_pw");}}, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList.size() != 0) {
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetailsList.get(0))
                                        .build();

                                mBillingClient.launchBillingFlow(act, billingFlowParams);

                            } else {
                                onPurchaseUpdate.isSuccess(Result.ERROR);
                            }
                        }
                    });
                } else {
                    if (onPurchaseUpdate != null)
                        onPurchaseUpdate.isSuccess(Result.ERROR);
                }
            }
        });
    }

    /**
     * Reports OK when the user owns a completed purchase of a known id, CANCEL when they do not,
     * and ERROR when the connection or the query fails. On OK it also starts acknowledging those
     * purchases, and the answer is given without waiting for that to finish.
     */
    public void checkPurchased(onResult isPurchased){
        Connect(new onResult() {
            @Override
            public void isSuccess(int result) {
                if (result == Result.OK) {
                    Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

                        if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (purchasesResult.getPurchasesList() != null && isPurchased(purchasesResult.getPurchasesList())) {

                                acknowledgePurchase(mBillingClient, purchasesResult.getPurchasesList());

                                isPurchased.isSuccess(Result.OK);
                            } else {
                                isPurchased.isSuccess(Result.CANCEL);
                            }
                        }else{
                            isPurchased.isSuccess(Result.ERROR);
                        }
                }else {
                    isPurchased.isSuccess(Result.ERROR);
                }
            }
        });
    }


    /**
     * The parameter shadows the field of the same name; both calls in this class pass the field.
     */
    private void getSkuDetails(BillingClient mBillingClient, List<String> ids, SkuDetailsResponseListener skuDetailsResponseListener){

        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        skuDetailsParamsBuilder.setSkusList(ids).setType(BillingClient.SkuType.SUBS);

        mBillingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), skuDetailsResponseListener);
    }

    public void Close(){
        if(mBillingClient != null)
            mBillingClient.endConnection();
    }

    private void acknowledgePurchase(BillingClient mBillingClient, List<Purchase> purchases){
        for (Purchase purchase : purchases) {

            // Only completed purchases that are not yet acknowledged are sent; pending or already
            // acknowledged ones are skipped.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .setDeveloperPayload(Storage.Email + "_PureWeb")
                                .build();

                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                    }
                });
            }
        }
    }


    /**
     * True if any purchase is complete and has one of the ids in subscriptionIds, e.g. a PURCHASED
     * year_subscription. Pending purchases and unknown ids do not count, and an empty list gives
     * false.
     */
    private static boolean isPurchased(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                continue;

            String sku = purchase.getSku();

            if (subscriptionIds.contains(sku))
                return true;
        }
        return false;
    }

    /**
     * One row of the subscription list built by getSubscriptions, where isCurrent marks the one
     * the user already owns. It is an inner class, so each instance needs an enclosing Billing.
     */
    public class Subscription{
        String id;
        String period;
        String price;
        String currencyCode;
        /**
         * Price in micro-units from getPriceAmountMicros, unlike price, which holds the store's
         * formatted text.
         */
        long numPrice;
        boolean isCurrent = false;

        public Subscription(String id, long numPrice, String period, String price, String currencyCode){
            this.id = id;
            this.numPrice = numPrice;
            this.period = period;
            this.price = price;
            this.currencyCode = currencyCode;
        }

        public void setCurrent(boolean current) {
            isCurrent = current;
        }

        public String getId() {
            return id;
        }

        public String getPeriod() {
            return period;
        }

        public long getNumPrice() {
            return numPrice;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }

        public String getPrice() {
            return price;
        }

        public boolean isCurrent() {
            return isCurrent;
        }
    }

    /**
     * Status codes passed to onResult callbacks.
     */
    public static class Result {
        public static int OK = 0;
        public static int CANCEL = 1;
        public static int ERROR = 2;
    }

    public interface onResult{
        void isSuccess(int result);
    }

    public interface onSubs{
        void onResult(List<Subscription> subs);
    }
}
