/*
 * Stand-in for the Play Store's in-app billing service (IInAppBillingService, the service that
 * Checkout binds to), which these machines lack and which is not rebuilt. It answers as a store
 * where the user owns nothing and buys nothing: billing is supported for "inapp" and "subs", no
 * purchases are owned, each product asked for is listed from this stand-in's own catalogue, and a
 * purchase does not complete. The start registers it with Robolectric as the bound service.
 */
package com.ixnoro.stubs;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingServiceStandIn extends IInAppBillingService.Stub {
    public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ERROR = 6;

    private static boolean isKnownType(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    // The catalogue: one title and price a product type.
    private static JSONObject listing(String productId, String type) throws JSONException {
        boolean subscription = "subs".equals(type);
        long micros = subscription ? 4990000 : 990000;
        return new JSONObject()
                .put("productId", productId)
                .put("type", type)
                .put("title", subscription ? "Monthly subscription" : "Item")
                .put("description", productId)
                .put("price", subscription ? "$4.99" : "$0.99")
                .put("price_amount_micros", micros)
                .put("price_currency_code", "USD")
                .put("subscriptionPeriod", subscription ? "P1M" : "");
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return isKnownType(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        if (!isKnownType(type)) {
            return response(RESULT_BILLING_UNAVAILABLE);
        }
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                details.add(listing(productId, type).toString());
            }
        } catch (JSONException e) {
            return response(RESULT_ERROR);
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    // The user never completes a purchase here.
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(RESULT_USER_CANCELED);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ERROR;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return RESULT_ERROR;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return response(RESULT_ERROR);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return response(RESULT_ERROR);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return response(RESULT_ERROR);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return RESULT_ERROR;
    }
}
