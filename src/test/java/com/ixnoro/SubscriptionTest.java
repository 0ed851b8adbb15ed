/*
 * Checks the subscription commands against two billing services bound through Device: the plain
 * one, with no purchases, and PaidStore, which reports one subscription whose signature does not
 * verify. The test expects both to be answered as not subscribed.
 */
package com.ixnoro;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.ixnoro.stubs.PlayBillingServiceStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    /**
     * The shared end of the expected answer line, after the command id.
     */
    private static final String NOT_SUBSCRIBED = "\"{\\\"isSubscribed\\\":false}\", null);";

    // A store that reports the subscription as bought, with a signature that no real key made.
    static class PaidStore extends PlayBillingServiceStandIn {
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Starts from the parent's bundle so its other keys stay as they are.
            Bundle bundle = super.getPurchases(apiVersion, packageName, type, continuationToken);
            // Only subscription queries report the purchase; other types keep the parent's answer.
            if ("subs".equals(type)) {
                // The three lists run in parallel: item, purchase data and signature share index
                // 0.
                bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(List.of("com.ixnoro.staging.pro")));
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(List.of(
                        "{\"orderId\":\"1\",\"packageName\":\"com.ixnoro\",\"productId\":\"com.ixnoro.staging.pro\","
                                + "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"t\",\"autoRenewing\":true}")));
                bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(List.of("c2lnbmF0dXJl")));
            }
            return bundle;
        }
    }

    @Test
    public void unpaidStoreAnswersNotSubscribedAndPurchaseFails() throws Exception {
        Device device = new Device(new PlayBillingServiceStandIn());
        device.report();
        assertEquals(List.of("javascript:NativeInterface.onCommandFinished(1, " + NOT_SUBSCRIBED),
                device.run("getSubscriptionInfo {\"commandId\":1}"));
        assertEquals(List.of("javascript:NativeInterface.onCommandFinished(2, \"{\\\"purchases\\\":[]}\", null);"),
                device.run("getReceipt {\"commandId\":2}"));
        // With no purchase to make, subscribing fails with purchaseFailed.
        assertEquals(List.of("javascript:NativeInterface.onCommandFinished(3, null, \"\\\"purchaseFailed\\\"\");"),
                device.run("subscribe {\"commandId\":3}"));
        // Managing the subscription starts a VIEW activity on the store's account page.
        assertEquals(List.of("activity started: android.intent.action.VIEW https://play.google.com/store/account"),
                device.run("manageSubscription {\"commandId\":4}"));
    }

    @Test
    public void purchaseWithoutAValidSignatureDoesNotSubscribe() throws Exception {
        Device device = new Device(new PaidStore());
        device.report();
        assertEquals(List.of("javascript:NativeInterface.onCommandFinished(1, " + NOT_SUBSCRIBED),
                device.run("getSubscriptionInfo {\"commandId\":1}"));
    }
}
