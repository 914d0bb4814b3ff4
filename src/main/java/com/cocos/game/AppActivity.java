/*
 * Hosts the game and ties the PurchaseAdapter singleton to this activity's life: the adapter is
 * initialised with the activity in onCreate, fed every activity result, and destroyed before
 * super.onDestroy. The static methods relay the script's calls to the singleton unchanged.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;

public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PurchaseAdapter.GetInstance().Init(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on, including the one from the payment page, which is started for
        // a result.
        PurchaseAdapter.GetInstance().OnActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        PurchaseAdapter.DestroyInstance();
        super.onDestroy();
    }

    // Called by the game's script through the engine's reflection bridge, which reaches only static methods.
    public static void OnConnected() {
        PurchaseAdapter.GetInstance().OnConnected();
    }

    public static void OnDisconnected() {
        PurchaseAdapter.GetInstance().OnDisconnected();
    }

    // productIds: comma-separated
    public static void GetItemDatas(String productIds) {
        // split drops trailing empty entries and trims nothing, so "coin, gem" asks for "coin" and
        // " gem".
        PurchaseAdapter.GetInstance().GetItemDatas(Arrays.asList(productIds.split(",")));
    }

    public static void StartPurchaseV2(String itemName, String orderId, String lc) {
        PurchaseAdapter.GetInstance().StartPurchaseV2(itemName, orderId, lc);
    }

    public static void CheckPurchase() {
        PurchaseAdapter.GetInstance().CheckPurchase();
    }

    public static void HasConsumeItem() {
        PurchaseAdapter.GetInstance().HasConsumeItem();
    }

    public static boolean GetHasConsumeItem() {
        return PurchaseAdapter.GetInstance().GetHasConsumeItem();
    }

    public static void ConsumeItem(String itemId) {
        PurchaseAdapter.GetInstance().ConsumeItem(itemId);
    }

    /**
     * Returns the adapter's answer; the tests expect false, with no page started, when lc is
     * empty.
     */
    public static boolean PurchaseFromNative(String url, String lc) {
        return PurchaseAdapter.GetInstance().PurchaseFromNative(url, lc);
    }
}
