/*
 * Wraps the billing client for the purchase module and turns its callbacks into the module's own
 * listener interfaces. Init must run first, because every other method dereferences
 * m_billingClient, and startSetup then opens the connection. A purchase takes two steps:
 * launchPurchaseFlow parks its listener in m_purchaseListener, and the single purchases-updated
 * listener registered in Init hands the outcome to it. GetItemDatas is the only path that answers
 * the game directly, through PurchaseAdapter; the setup, query and consume calls only relay the
 * client's results. dispose ends the connection and clears the client, so Init is needed again
 * before any further use.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.cocos.game.PurchaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

// The purchase module's wrapper around the billing client.
public class BillingClientHelper {

    final private static String TAG = "BillingClientHelper";

    public interface OnBillingSetupFinishedListener {
        void onBillingSetupFinished(@NonNull BillingResult result);
    }

    /**
     * result is the client's raw response code, and inv is the purchase list exactly as the client
     * gave it.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(int result, List<Purchase> inv);
    }

    public interface OnBillingPurchaseFinishedListener {
        void onBillingPurchaseFinished(BillingResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    private Activity m_activity = null;
    /**
     * Null until Init runs, and null again after dispose.
     */
    private BillingClient m_billingClient = null;
    // the listener of the purchase under way
    private OnBillingPurchaseFinishedListener m_purchaseListener = null;

    public BillingClientHelper(Activity _activity) {
        m_activity = _activity;
    }

    public void Init() {
        // The one listener for every purchase update this client reports, including updates that
        // no launch asked for.
        m_billingClient = new BillingClient(m_activity, new BillingClient.PurchasesUpdatedListener() {
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                // The slot is read and cleared before the callback runs. This answers each launch
                // at most once and drops an update with no pending launch. It also means a
                // callback that starts a new purchase keeps that purchase's new listener.
                OnBillingPurchaseFinishedListener listener = m_purchaseListener;
                m_purchaseListener = null;
                if (listener != null) {
                    // A null or empty list, as on a cancel, gives a null Purchase; when there are
                    // several purchases, only the first is passed on.
                    listener.onBillingPurchaseFinished(result, (purchases == null || purchases.isEmpty()) ? null : purchases.get(0));
                }
            }
        });
    }

    public void startSetup(final OnBillingSetupFinishedListener listener) {
        m_billingClient.startConnection(new BillingClient.BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult result) {
                listener.onBillingSetupFinished(result);
            }
        });
    }

    // the products that the store knows go to the game as a JSON array of {productId, price}
    public void GetItemDatas(List<String> productIds) {
        m_billingClient.queryProductDetailsAsync(productIds, new BillingClient.ProductDetailsResponseListener() {
            public void onProductDetailsResponse(BillingResult result, Map<String, String> prices) {
                // Any code other than OK (0) is only logged, so the game gets no SendItemDatas for
                // this request.
                if (result.getResponseCode() != 0) {
                    Log.i(TAG, "GetItemDatas failed: " + result.getResponseCode() + " " + result.getDebugMessage());
                    return;
                }
                JSONArray items = new JSONArray();
                try {
                    // Only products the store returned are listed, in the map's order; for
                    // coin,unknown with coin priced NT$30 this builds
                    // [{"productId":"coin","price":"NT$30"}].
                    for (Map.Entry<String, String> entry : prices.entrySet()) {
                        items.put(new JSONObject().put("productId", entry.getKey()).put("price", entry.getValue()));
                    }
                } catch (JSONException e) {
                    Log.i(TAG, "GetItemDatas fail " + e.getMessage());
                    return;
                }
                // escaped to stand as one string inside the script's double quotes
                String quoted = JSONObject.quote(items.toString());
                // quote adds outer double quotes and backslash-escapes the inner ones, and the
                // substring drops the outer pair, so [{"productId":"coin"}] is sent as
                // [{\"productId\":\"coin\"}].
                PurchaseAdapter.GetInstance().SendItemDatas(quoted.substring(1, quoted.length() - 1));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        m_billingClient.queryPurchasesAsync(new BillingClient.PurchasesResponseListener() {
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                listener.onQueryInventoryFinished(result.getResponseCode(), purchases);
            }
        });
    }

    public void launchPurchaseFlow(Activity _activity, String productId, OnBillingPurchaseFinishedListener listener, String lc, String orderId) {
        // Set before launching because the client may report through onPurchasesUpdated before
        // launchBillingFlow returns; a second launch made before the first is answered replaces
        // this listener.
        m_purchaseListener = listener;
        BillingResult result = m_billingClient.launchBillingFlow(_activity, productId, lc, orderId);
        // A refused launch clears the slot and answers the listener here with no purchase, so the
        // listener is not left waiting for an update.
        if (result.getResponseCode() != 0) {
            m_purchaseListener = null;
            listener.onBillingPurchaseFinished(result, null);
        }
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Consumes by purchase token; the Purchase is handed back together with the result so the
        // listener knows which one finished.
        m_billingClient.consumeAsync(purchase.getPurchaseToken(), new BillingClient.ConsumeResponseListener() {
            public void onConsumeResponse(BillingResult result) {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    public void dispose() {
        // A second call does nothing; after dispose, Init must run again before any other method
        // is used.
        if (m_billingClient != null) {
            m_billingClient.endConnection();
            m_billingClient = null;
        }
    }
}
