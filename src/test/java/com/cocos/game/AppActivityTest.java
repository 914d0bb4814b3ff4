/*
 * Drives the purchase module the way its callers do: the game through AppActivity's static
 * methods, and the payment page through the hippo object bound to its WebView, against the
 * in-memory store of the BillingClient under stubs. The bridge there logs each script instead of
 * running it, so Scripts and Last read what the game was told from the log under the bridge's tag.
 * setUp resets the store's static state and stocks two products before building AppActivity, whose
 * onCreate starts the adapter. tearDown destroys whatever a test left alive, the page first.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

// The module's jobs, run as the game and the payment page reach them: through AppActivity.
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    private ActivityController<AppActivity> m_controller;
    /**
     * Set only by OpenPage, so it stays null in tests that never open the payment page.
     */
    private ActivityController<PurchaseActivity> m_page;

    @Before
    public void setUp() {
        // The store keeps its catalog, owned purchases and paid flag in statics that outlive a
        // test, so they are cleared first.
        BillingClient.reset();
        BillingClient.putProduct("coin", "NT$30");
        BillingClient.putProduct("gem", "NT$90");
        // setup runs onCreate through onResume, so PurchaseAdapter.Init has already run when a
        // test starts.
        m_controller = Robolectric.buildActivity(AppActivity.class).setup();
    }

    @After
    public void tearDown() {
        // The page goes first so that its onDestroy, which calls back into the adapter, runs
        // before AppActivity's onDestroy destroys the adapter instance.
        if (m_page != null && !m_page.get().isDestroyed()) {
            m_page.destroy();
        }
        if (!m_controller.get().isDestroyed()) {
            m_controller.destroy();
        }
    }

    // what the game has been told so far
    private static List<String> Scripts() {
        // Each logged message is one script, in the order it was sent.
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CocosJavascriptJavaBridge")) {
            scripts.add(item.msg);
        }
        return scripts;
    }

    /**
     * Returns the latest script with this prefix, or null if there is none; after PurchaseResult
     * for order-1 and then order-2, it returns the order-2 script.
     */
    private static String Last(String prefix) {
        String found = null;
        for (String script : Scripts()) {
            if (script.startsWith(prefix)) {
                found = script;
            }
        }
        return found;
    }

    private static JSONObject PurchaseInfo() throws Exception {
        String script = Last("window.Java2TypeScript.SendPurchaseInfo(`");
        // The JSON lies between the opening backtick and the first backtick-comma-backtick, so for
        // SendPurchaseInfo(`{"aid":"lc-1"}`,`...`) this parses {"aid":"lc-1"}; a SendPurchaseInfo
        // must already have been sent, or this throws.
        return new JSONObject(script.substring(script.indexOf('`') + 1, script.indexOf("`,`")));
    }

    /**
     * Matches the whole message exactly, under the one tag given.
     */
    private static boolean Logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(msg)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startSetsUpBillingAndSignInAsksForUnconsumedItems() {
        // The adapter's Init must have bound a hippo interface and registered exactly one
        // broadcast receiver with the application.
        assertNotNull(PurchaseAdapter.GetInstance().GetInterfaces().get("hippo"));
        assertEquals(1, shadowOf((Application) RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());

        AppActivity.OnConnected();
        // With nothing owned in the store, signing in reports HasConsumeItem(false).
        assertEquals("window.Java2TypeScript.HasConsumeItem(false);", Last("window.Java2TypeScript.HasConsumeItem("));
        assertFalse(AppActivity.GetHasConsumeItem());

        // activity results: the payment page's request code answers false
        assertFalse(PurchaseAdapter.GetInstance().OnActivityResult(10002, 0, null));
        // Any other request code is expected to be handled and to return true.
        assertTrue(PurchaseAdapter.GetInstance().OnActivityResult(1, 0, null));
    }

    @Test
    public void destroyEndsTheInstance() {
        m_controller.destroy();
        // Destroying AppActivity must also unregister the receiver.
        assertTrue(shadowOf((Application) RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());

        AppActivity.CheckPurchase();
        // With the instance gone, CheckPurchase is expected only to log rather than reach the
        // store.
        assertTrue(Logged("PurchaseAdapter", "CheckPurchase (0) app 可能已關閉"));
    }

    @Test
    public void productDetailsAreHeldUntilSignedIn() {
        AppActivity.GetItemDatas("coin,unknown");
        // Before sign-in the request is held, not answered.
        assertNull(Last("window.Java2TypeScript.SendItemDatas("));

        AppActivity.OnConnected();
        // On sign-in the held request is answered with known products only: unknown is dropped,
        // and the JSON arrives escaped inside the script's double quotes.
        assertEquals("window.Java2TypeScript.SendItemDatas(\"[{\\\"productId\\\":\\\"coin\\\",\\\"price\\\":\\\"NT$30\\\"}]\")",
                Last("window.Java2TypeScript.SendItemDatas("));

        AppActivity.OnDisconnected();
        AppActivity.GetItemDatas("gem");
        // After sign-out a new request is held again, so the last SendItemDatas is still the coin
        // one.
        assertFalse(Last("window.Java2TypeScript.SendItemDatas(").contains("gem"));
    }

    @Test
    public void paidPurchaseIsReportedThenOwned() throws Exception {
        // With payment on, the store completes a purchase at once, so its scripts are already
        // logged when StartPurchaseV2 returns.
        BillingClient.setPaid(true);
        AppActivity.OnConnected();
        AppActivity.StartPurchaseV2("coin", "order-1", "lc-1");

        JSONObject info = PurchaseInfo();
        // The purchase info carries lc as aid, the order id, and the product as paymentProgramID,
        // and the result repeats the purchase token.
        assertEquals("lc-1", info.getString("aid"));
        assertEquals("order-1", info.getString("orderId"));
        assertEquals("coin", info.getString("paymentProgramID"));
        assertEquals("window.Java2TypeScript.PurchaseResult(`coin`,4,`" + info.getString("purchaseToken") + "`);",
                Last("window.Java2TypeScript.PurchaseResult("));

        AppActivity.StartPurchaseV2("coin", "order-2", "lc-1");
        // coin is now owned, so the store refuses the second launch as already owned; the game
        // gets result 3 and a HasConsumeItem call with no argument.
        assertEquals("window.Java2TypeScript.PurchaseResult(`coin`,3);", Last("window.Java2TypeScript.PurchaseResult("));
        assertEquals("window.Java2TypeScript.HasConsumeItem();", Last("window.Java2TypeScript.HasConsumeItem("));
    }

    @Test
    public void unpaidUnknownAndEmptyLcPurchasesFail() {
        AppActivity.OnConnected();
        AppActivity.StartPurchaseV2("coin", "order-1", "lc-1");
        // Without payment the store reports a user cancel, which is answered with result 1 and the
        // cancel message.
        assertEquals("window.Java2TypeScript.PurchaseResult(`coin`,1);", Last("window.Java2TypeScript.PurchaseResult("));
        assertEquals("window.Java2TypeScript.ShowMessage(\"MR_PURCHASE_CANCEL\");", Last("window.Java2TypeScript.ShowMessage("));

        AppActivity.StartPurchaseV2("unknown", "order-2", "lc-1");
        // A product missing from the catalog is refused at launch and answered with result 2 and
        // the fail message.
        assertEquals("window.Java2TypeScript.PurchaseResult(`unknown`,2);", Last("window.Java2TypeScript.PurchaseResult("));
        assertEquals("window.Java2TypeScript.ShowMessage(\"MR_PURCHASE_FAIL\");", Last("window.Java2TypeScript.ShowMessage("));

        BillingClient.setPaid(true);
        int told = Scripts().size();
        AppActivity.StartPurchaseV2("coin", "order-3", "");
        // An empty lc sends the game nothing, and even with payment on, nothing ends up owned.
        assertEquals(told, Scripts().size());
        AppActivity.HasConsumeItem();
        assertFalse(AppActivity.GetHasConsumeItem());
    }

    @Test
    public void checkPurchaseGoesOnAfterEachConsume() throws Exception {
        BillingClient.setPaid(true);
        AppActivity.OnConnected();
        AppActivity.StartPurchaseV2("coin", "order-1", "lc-1");
        AppActivity.StartPurchaseV2("gem", "order-2", "lc-1");
        // Both purchases stay owned until they are consumed, so HasConsumeItem reports true.
        AppActivity.HasConsumeItem();
        assertTrue(AppActivity.GetHasConsumeItem());
        assertEquals("window.Java2TypeScript.HasConsumeItem(true);", Last("window.Java2TypeScript.HasConsumeItem("));

        AppActivity.CheckPurchase();
        // CheckPurchase reports the first owned purchase; the store keeps purchases in the order
        // they were bought.
        assertEquals("coin", PurchaseInfo().getString("paymentProgramID"));
        AppActivity.ConsumeItem("coin");
        // Consuming it sends the next owned purchase on without another CheckPurchase.
        assertEquals("gem", PurchaseInfo().getString("paymentProgramID"));

        int told = Scripts().size();
        AppActivity.ConsumeItem("gem");
        // Consuming the last owned purchase sends nothing.
        assertEquals(told, Scripts().size());
        AppActivity.HasConsumeItem();
        assertFalse(AppActivity.GetHasConsumeItem());

        AppActivity.ConsumeItem("coin");
        // An id with no owned purchase is only logged.
        assertTrue(Logged("PurchaseAdapter", "ConsumeItem 沒有該品項"));
        told = Scripts().size();
        AppActivity.CheckPurchase();
        // With nothing owned, CheckPurchase sends nothing.
        assertEquals(told, Scripts().size());
    }

    // PurchaseFromNative opens the page on its url; its lc must not be empty
    private WebView OpenPage() {
        assertFalse(AppActivity.PurchaseFromNative("https://pay.test/page", ""));
        // An empty lc starts no activity.
        assertNull(shadowOf(m_controller.get()).peekNextStartedActivityForResult());

        assertTrue(AppActivity.PurchaseFromNative("https://pay.test/page", "lc-1"));
        // Robolectric records the started activity without launching it, so the page is built from
        // the recorded intent.
        Intent intent = shadowOf(m_controller.get()).getNextStartedActivityForResult().intent;
        m_page = Robolectric.buildActivity(PurchaseActivity.class, intent).setup();
        // The page's WebView is the only child of the content frame, placed there by
        // setContentView.
        return (WebView) ((ViewGroup) m_page.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private PurchaseAdapter.BillingJSInterface Hippo() {
        // Opens a new page on each call.
        return (PurchaseAdapter.BillingJSInterface) shadowOf(OpenPage()).getJavascriptInterface("hippo");
    }

    @Test
    public void paymentPageLoadsWithHippoAndClosesOnRequest() {
        WebView webView = OpenPage();
        assertEquals("https://pay.test/page", shadowOf(webView).getLastLoadedUrl());
        PurchaseAdapter.BillingJSInterface hippo = (PurchaseAdapter.BillingJSInterface) shadowOf(webView).getJavascriptInterface("hippo");

        hippo.invisibleWebViewByJavaScript();
        // The page must finish itself when this is called.
        assertTrue(m_page.get().isFinishing());
        m_page.destroy();
        // Destroying the page must make the adapter log that the web view closed.
        assertTrue(Logged("PurchaseAdapter", "PurchaseAdapter WebViewClosed"));
    }

    @Test
    public void pageShowsProgressAndSendsSms() throws Exception {
        PurchaseAdapter.BillingJSInterface hippo = Hippo();
        hippo.reloadPayWebViewByJavaScript();
        // The looper is idled so that work the call queued on the main thread has run before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        hippo.bevisiblePayWebViewByJavaScript();
        shadowOf(Looper.getMainLooper()).idle();
        // Showing the page dismisses the progress dialog.
        assertFalse(progress.isShowing());

        hippo.sentSMSByJavaScript("0912345678", "coin-30");
        shadowOf(Looper.getMainLooper()).idle();
        // No SMS goes out until the confirm dialog's positive button is pressed.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("0912345678", sms.getDestinationAddress());
        assertEquals("coin-30", sms.getText());
        // The sent message must also be inserted into the SMS content provider with its address.
        ShadowContentResolver.InsertStatement logged = shadowOf(m_controller.get().getContentResolver()).getInsertStatements().get(0);
        assertEquals("content://sms", logged.getUri().toString());
        assertEquals("0912345678", logged.getContentValues().getAsString("address"));
        // Firing the sent PendingIntent, as the system would after sending, must make the adapter
        // log the outcome.
        sms.getSentIntent().send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Logged("PurchaseAdapter", "簡訊是否發送成功"));

        hippo.sentSMSByJavaScript("", "coin-30");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // An empty number still gets an alert shown.
        assertTrue(alert != null && alert.isShowing());
    }

    @Test
    public void pagePurchaseStateSuccessConsumes() {
        BillingClient.setPaid(true);
        AppActivity.OnConnected();
        AppActivity.StartPurchaseV2("coin", "order-1", "lc-1");

        // State 1 for coin from the page is expected to consume it, so nothing is owned
        // afterwards.
        Hippo().igsCallBackPurchaseStateChanged(1, "coin");
        AppActivity.HasConsumeItem();
        assertFalse(AppActivity.GetHasConsumeItem());
    }
}
