// Stand-in for Google Play Billing's client (the billing service is not rebuilt here): a store kept in
// memory. It sells only what a test's own call puts in its catalog, and a purchase is paid only after a
// test's own call says so; otherwise the buyer cancels. A paid purchase stays owned until it is consumed.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public interface BillingClientStateListener {
        void onBillingSetupFinished(BillingResult result);
    }

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult result, Map<String, String> prices);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
    }

    public interface ConsumeResponseListener {
        void onConsumeResponse(BillingResult result);
    }

    // the store's side: product id to price, the purchases owned and not consumed, its signing key
    private static final Map<String, String> s_catalog = new LinkedHashMap<>();
    private static final List<Purchase> s_owned = new ArrayList<>();
    private static boolean s_paid = false;
    private static KeyPair s_keyPair = null;

    private final PurchasesUpdatedListener m_listener;

    /**
     * The context is ignored; Play Billing has no public constructor and builds clients through
     * newBuilder, where the listener is set.
     */
    public BillingClient(Context context, PurchasesUpdatedListener listener) {
        m_listener = listener;
    }

    public static void putProduct(String productId, String price) {
        s_catalog.put(productId, price);
    }

    public static void setPaid(boolean paid) {
        s_paid = paid;
    }

    public static void reset() {
        s_catalog.clear();
        s_owned.clear();
        s_paid = false;
    }

    /**
     * Always succeeds at once on the caller's thread, whereas Play Billing binds to the Play Store
     * service and reports setup later.
     */
    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(Result(0, ""));
    }

    public void endConnection() {
        // the store is in this process: there is no connection to close
    }

    public void queryProductDetailsAsync(List<String> productIds, ProductDetailsResponseListener listener) {
        Map<String, String> prices = new LinkedHashMap<>();
        for (String productId : productIds) {
            if (s_catalog.containsKey(productId)) {
                prices.put(productId, s_catalog.get(productId));
            }
        }
        listener.onProductDetailsResponse(Result(0, ""), prices);
    }

    // answers at once when the store refuses; else the outcome goes to the PurchasesUpdatedListener
    public BillingResult launchBillingFlow(Activity activity, String productId, String obfuscatedAccountId, String obfuscatedProfileId) {
        if (!s_catalog.containsKey(productId)) {
            return Result(4, "Item unavailable");
        }
        for (Purchase owned : s_owned) {
            if (owned.getProducts().contains(productId)) {
                return Result(7, "Item already owned");
            }
        }
        // There is no purchase screen: the cancel reaches the listener before this method returns,
        // whereas Play Billing reports the user's choice only after its UI closes.
        if (!s_paid) {
            m_listener.onPurchasesUpdated(Result(1, "User canceled"), null);
            return Result(0, "");
        }
        Purchase purchase;
        try {
            String json = new JSONObject()
                    .put("productId", productId)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("obfuscatedAccountId", obfuscatedAccountId)
                    .put("obfuscatedProfileId", obfuscatedProfileId)
                    .toString();
            purchase = new Purchase(json, Sign(json));
        } catch (JSONException | GeneralSecurityException e) {
            return Result(6, e.toString());
        }
        s_owned.add(purchase);
        m_listener.onPurchasesUpdated(Result(0, ""), Collections.singletonList(purchase));
        return Result(0, "");
    }

    public void queryPurchasesAsync(PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(Result(0, ""), new ArrayList<>(s_owned));
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
        for (Purchase owned : s_owned) {
            if (owned.getPurchaseToken().equals(purchaseToken)) {
                s_owned.remove(owned);
                listener.onConsumeResponse(Result(0, ""));
                return;
            }
        }
        listener.onConsumeResponse(Result(8, "Item not owned"));
    }

    private static BillingResult Result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    private static String Sign(String data) throws GeneralSecurityException {
        if (s_keyPair == null) {
            // Signs with a key made in this process, not with a Play license key.
            s_keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(s_keyPair.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }
}
