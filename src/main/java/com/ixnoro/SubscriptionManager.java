/*
 * Connects the web app to in-app subscriptions through the Checkout billing library. The
 * constructor builds a Billing with the public key, starts an ActivityCheckout for the activity
 * and makes an Inventory from it; destroy stops the checkout. Each command is posted to the UI
 * thread. There it loads the inventory with a callback that keeps the request data and answers it
 * through WebAppInterface.shared. The activity must pass its onActivityResult calls here, or a
 * started purchase never reports back.
 */
package com.ixnoro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

public class SubscriptionManager implements CommandListener {

    /**
     * Returned to Billing through DefaultConfiguration, which uses it to check purchase
     * signatures.
     */
    private static final String PUBLIC_KEY = "YOUR_PLAY_LICENSE_PUBLIC_KEY";
    /**
     * Product id of the single subscription that is looked up, bought and checked under the "subs"
     * product type.
     */
    private static final String SUBSCRIPTION_ID = "com.ixnoro.staging.pro";

    private Activity mActivity;
    private ActivityCheckout mCheckout;
    private Billing mBilling;
    private Inventory mInventory;

    SubscriptionManager(Activity activity) {
        mActivity = activity;
        mBilling = new Billing(activity, new Billing.DefaultConfiguration() {
            @Override
            public String getPublicKey() {
                return PUBLIC_KEY;
            }
        });
        mCheckout = Checkout.forActivity(activity, mBilling);
        mCheckout.start();
        mInventory = mCheckout.makeInventory();
    }

    /**
     * Hands results to the checkout so the purchase flow started in InventoryCallbackForPurchase
     * can end in PurchaseListener.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCheckout.onActivityResult(requestCode, resultCode, data);
    }

    public void destroy() {
        mCheckout.stop();
    }

    public void onCommand(final String commandName, final JSONObject data) {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unknown command names fall through, and nothing is sent back.
                if (commandName.equals("getReceipt")) {
                    onGetReceipt(data);
                } else if (commandName.equals("getSubscriptionInfo")) {
                    onGetSubscriptionInfo(data);
                } else if (commandName.equals("getSubscriptionInfoInteractively")) {
                    onGetSubscriptionInfoInteractively(data);
                } else if (commandName.equals("manageSubscription")) {
                    onManageSubscription();
                } else if (commandName.equals("subscribe")) {
                    onSubscribe(data);
                }
            }
        });
    }

    private void onSubscribe(JSONObject data) {
        Log.i("DHSubscriptionManager", "Subscribing.");
        // Only SKU details for the one subscription are requested, since the callback needs just
        // that Sku to start the purchase.
        mInventory.load(Inventory.Request.create().loadSkus("subs", SUBSCRIPTION_ID),
                new InventoryCallbackForPurchase(mCheckout, data));
    }

    private void onManageSubscription() {
        Log.i("DHSubscriptionManager", "Managing subscription.");
        // Opens the store's account page with a view intent; this command gets no reply.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account"));
        mActivity.startActivity(browserIntent);
    }

    /**
     * Runs the same query as onGetSubscriptionInfo; only the log line differs.
     */
    private void onGetSubscriptionInfoInteractively(JSONObject data) {
        Log.i("DHSubscriptionManager", "Get subscription info interactively.");
        getSubscriptionInfo(data);
    }

    private void onGetSubscriptionInfo(JSONObject data) {
        Log.i("DHSubscriptionManager", "Get subscription info.");
        getSubscriptionInfo(data);
    }

    private void getSubscriptionInfo(JSONObject data) {
        // Loads all owned purchases, which the callback then checks for the subscription id with
        // isPurchased.
        mInventory.load(Inventory.Request.create().loadAllPurchases(),
                new InventoryCallbackForGetSubscriptionInfo(data));
    }

    private void onGetReceipt(JSONObject data) {
        Log.i("DHSubscriptionManager", "Getting receipt.");
        mInventory.load(Inventory.Request.create().loadAllPurchases(),
                new InventoryCallbackForGetReceipt(data));
    }

    /**
     * Holds the checkout and the request data so the purchase can start once the inventory has
     * loaded.
     */
    private class InventoryCallbackForPurchase implements Inventory.Callback {

        private ActivityCheckout mCheckout;
        private JSONObject mData;

        InventoryCallbackForPurchase(ActivityCheckout checkout, JSONObject dataArg) {
            mCheckout = checkout;
            mData = dataArg;
        }

        @Override
        public void onLoaded(Inventory.Products products) {
            Log.i("DHSubscriptionManager", "Fetched inventory for purchase.");
            Inventory.Product product = products.get("subs");
            Sku subscription = product.getSku(SUBSCRIPTION_ID);
            // The purchase flow runs with no developer payload; its outcome goes to
            // PurchaseListener along with the original request data.
            mCheckout.startPurchaseFlow(subscription, null, new PurchaseListener(mData));
        }
    }

    /**
     * Extends EmptyRequestListener so only success and error need overriding; either way the
     * pending command is settled.
     */
    private class PurchaseListener extends EmptyRequestListener<Purchase> {

        private JSONObject mData;

        PurchaseListener(JSONObject dataArg) {
            mData = dataArg;
        }

        @Override
        public void onSuccess(Purchase purchase) {
            Log.i("DHSubscriptionManager", "Purchase succeeded.");
            WebAppInterface.shared.finishCommand(mData);
        }

        @Override
        public void onError(int response, Exception e) {
            Log.i("DHSubscriptionManager", "Purchase failed: " + e.getLocalizedMessage());
            // The response code is not forwarded; the web side only gets "purchaseFailed".
            WebAppInterface.shared.failCommand(mData, "purchaseFailed");
        }
    };

    private class InventoryCallbackForGetSubscriptionInfo implements Inventory.Callback {

        private JSONObject mData;

        InventoryCallbackForGetSubscriptionInfo(JSONObject dataArg) {
            mData = dataArg;
        }

        @Override
        public void onLoaded(Inventory.Products products) {
            Log.i("DHSubscriptionManager", "Loaded purchases to get subscription info.");
            Inventory.Product product = products.get("subs");
            // Replies with an object such as {"isSubscribed": true} when the subscription id is
            // among the owned purchases.
            boolean isSubscribed = product.isPurchased(SUBSCRIPTION_ID);
            JSONObject data = new JSONObject();
            try {
                data.put("isSubscribed", isSubscribed);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            WebAppInterface.shared.finishCommand(mData, data);
        }
    };

    private class InventoryCallbackForGetReceipt implements Inventory.Callback {

        private JSONObject mData;

        InventoryCallbackForGetReceipt(JSONObject dataArg) {
            mData = dataArg;
        }

        @Override
        public void onLoaded(Inventory.Products products) {
            Log.i("DHSubscriptionManager", "Loaded purchases to get subscription info.");
            Inventory.Product product = products.get("subs");
            // Each purchase becomes one array entry. If its JSON string fails to parse, the entry
            // stays an empty object, so two purchases with one bad string reply {"purchases":
            // [{...}, {}]}.
            List<Purchase> purchases = product.getPurchases();
            JSONArray jsonPurchases = new JSONArray();
            for (Purchase purchase : purchases) {
                String jsonString = purchase.toJson(true);
                JSONObject purchaseJSON = new JSONObject();
                try {
                    purchaseJSON = new JSONObject(jsonString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonPurchases.put(purchaseJSON);
            }
            JSONObject data = new JSONObject();
            try {
                data.put("purchases", jsonPurchases);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            WebAppInterface.shared.finishCommand(mData, data);
        }
    };
}
