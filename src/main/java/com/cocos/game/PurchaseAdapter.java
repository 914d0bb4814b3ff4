/*
 * Connects the game's script layer to the Android in-app billing helper through one shared
 * instance, which Init binds to the host Activity. Init builds a UI handler, a script-callable
 * interface object and an SMS broadcast receiver, then starts billing setup; setup sets m_inited
 * asynchronously, and OnConnected sets m_logined. Product lookups and the check for pending
 * purchases run only once both flags are set, whichever arrives last. Every billing entry point
 * first checks m_inited and m_helper, and reports failures through SendGALogTrace, which only
 * logs. Results go back to the game as script strings evaluated on the game thread, and a finished
 * consume can call CheckPurchase again while m_continueConsume is set.
 */
package com.cocos.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.vending.billing.BillingClientHelper;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GetInstance creates the single instance and DestroyInstance tears it down. Init must run with
 * the host Activity before any billing method, because each of them bails out while m_inited or
 * m_helper is unset.
 */
public class PurchaseAdapter {

    final private static String TAG = "PurchaseAdapter";
    final private static String BASE64_ENCODED_KEY = "";
    /**
     * The PendingIntents handed to SmsManager carry these two actions, and the receiver built in
     * Init filters on exactly them, so both sides must change together.
     */
    final public static String SENT_SMS_ACTION = "PURCHASE_SENT_SMS_ACTION";
    final public static String DELIVERED_SMS_ACTION = "PURCHASE_DELIVERED_SMS_ACTION";
    /**
     * Init stores the BillingJSInterface in m_interfaces under this key, so it is the name the map
     * returned by GetInterfaces exposes.
     */
    final private static String JS_OBJ_NAME = "hippo";
    final private static int REQUEST_CODE = 10001;
    /**
     * Request code used to start PurchaseActivity; OnActivityResult returns false when it sees
     * this code.
     */
    final private static int REQUEST_FOR_RESULT_CODE = REQUEST_CODE + 1;
    /**
     * These message codes are only compared against each other inside m_handler's switch, so they
     * just need to stay distinct.
     */
    final private static int SHOW_PROGRESS_DIALOG = 55124;
    final private static int HIDE_PROGRESS_DIALOG = 55125;
    final private static int SHOW_SMS_FAIL_ALERT = 55126;
    final private static int SHOW_SMS_SUCCESS_ALERT = 55127;
    final private static int PURCHASE_CONN_TIMEOUT = 5000;
//define 一個私有列舉
    private enum PurchaseState {
        /**
         * PurchaseResponse and WebViewClosed are the only shown code that changes the static
         * m_state, moving it to READY or FAIL. Because it is static, the value outlives
         * DestroyInstance and carries over to the next instance.
         */
        NONE, WAIT_LIST, FAIL_LIST, READY, BUYING, FAIL,
    }
    //初始化狀態
    private static PurchaseState m_state = PurchaseState.NONE;
    //設定私有的變數+初始化
    //Activity物件
    private Activity m_activity = null;
    /**
     * Set through SetPurchaseActivity. While non-null, PurchaseFromNative opens no second
     * PurchaseActivity, CancelRegister finishes this one, and the SMS confirm dialog uses it as
     * its context.
     */
    private PurchaseActivity  m_pActivity = null;
    //BillingClientHelper物件
    private BillingClientHelper m_helper = null;
    /**
     * Set by OnConnected and cleared by OnDisconnected; GetItemDatas and the setup callback read
     * it before fetching products or checking pending purchases.
     */
    private boolean m_logined = false;
    /**
     * Becomes true only inside the setup callback when the response code is 0, and OnDestroy
     * clears it. It is the main gate for every billing call.
     */
    private boolean m_inited = false;
    /**
     * CheckPurchase sets this when its query returns more than one purchase; StartConsumeItem
     * reads it after each consume to decide whether to query again.
     */
    private boolean m_continueConsume = false;
    //設定預設帳號
    private String m_AccountId = "5566";
    private String m_State = "";
    private String m_Msg = "";
    //設定追蹤
    private String m_TraceUrl = "";
    //設定路徑
    private String m_PayDataUrl = "";
    private Handler m_handler = null;
    /**
     * Last answer from HasConsumeItem's query. It stays false until a query succeeds, and failed
     * queries leave it unchanged.
     */
    private boolean m_HasConsumeItem = false;
    /**
     * Written at the top of StartPurchaseV2 even when the call is then rejected, and passed to
     * launchPurchaseFlow together with m_tempLc.
     */
    private String m_orderId = "";
    private int m_appEnvironment = 0;
//單例
    private static PurchaseAdapter s_instance;
    /**
     * Init replaces this map with a new one, so a reference taken earlier through GetInterfaces
     * keeps the old map and its old interface object.
     */
    private HashMap<String, Object> m_interfaces = null;
    // Progress Dialog
    private ProgressDialog m_LoadingDialog = null;
    //BroadcastReceiver廣播接收器
    private BroadcastReceiver m_smsBroadcastReceiver = null;
    /**
     * Holds the last non-empty lc accepted by PurchaseFromNative or StartPurchaseV2; the
     * constructor and Init reset it to empty.
     */
    private String m_tempLc = null;

    /**
     * Product ids queued by GetItemDatas while billing is not ready or not logged in. Both the
     * setup callback and OnConnected fetch this list and then null it, so it is fetched only once.
     */
    private List<String> m_productIds = null;

    /**
     * Private so that only GetInstance creates the adapter; m_activity, m_helper and m_handler
     * stay null until Init runs.
     */
    private PurchaseAdapter() {
        m_logined = false;
        m_continueConsume = false;
        m_tempLc = "";
        m_interfaces = new HashMap<>();
    }

    /**
     * WebViewClosed turns any state other than READY into FAIL. Its boolean result is discarded
     * here, so this call only updates m_state.
     */
    public void Closed() {
        Log.i(TAG, "PurchaseAdapter WebViewClosed");
        WebViewClosed();
    }


    /**
     * Double-checked creation: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each building an instance.
     */
    public static PurchaseAdapter GetInstance() {
        if (s_instance == null) {
            //當有兩個以上的執行緒來產生物件，就會造成物件實体有兩個以上的存在
            synchronized (PurchaseAdapter.class) {
                if (s_instance == null) {
                    s_instance = new PurchaseAdapter();
                }
            }
        }

        return s_instance;
    }
//銷毀
    public static void DestroyInstance() {
        // OnDestroy releases the helper and the receiver before the reference is cleared, so the
        // next GetInstance returns a fresh adapter that needs Init again.
        if (s_instance != null) {
            synchronized (PurchaseAdapter.class) {
                s_instance.OnDestroy();
                s_instance = null;
            }
        }

    }

    /**
     * The helper is disposed only if setup succeeded. Nulling m_helper and m_activity and clearing
     * m_inited makes any billing callback that arrives later take its closed-app branch instead of
     * touching a dead Activity.
     */
    private void OnDestroy() {
        if (m_inited) {
            if (m_helper != null) {
                m_helper.dispose();
            }
        }
        if (m_activity != null ){
            m_activity.unregisterReceiver(m_smsBroadcastReceiver);
        }
        m_helper = null;
        m_smsBroadcastReceiver = null;
        m_activity = null;
        m_inited = false;
    }

    /**
     * Lines are joined without any separator, so the line breaks are lost: input "a\nb" returns
     * "ab". The stream is closed only after reading reaches its end.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;
    }

    private static void CancelRegister() {
        // Does nothing when no instance exists or no PurchaseActivity has been registered through
        // SetPurchaseActivity.
        if (s_instance != null && s_instance.m_pActivity != null) s_instance.m_pActivity.finish();
    }

    private static void SuccessRegister(String sAccountId) {
    }

    private static void HasConsumeItem(final boolean _HasConsumeItem) {
    }
//接收到購買回應
    private static boolean PurchaseResponse(boolean isSuccess, String productId) {
        // The result depends only on isSuccess: true sets READY and returns true, false sets FAIL
        // and returns false.
        if (isSuccess) {
            m_state = PurchaseState.READY;
            return true;
        }

        m_state = PurchaseState.FAIL;
        return false;
    }

    private static boolean WebViewClosed() {
        // Success requires that a purchase already set READY; NONE, BUYING or any other state is
        // overwritten with FAIL.
        boolean bSuccess = m_state == PurchaseState.READY;
        if (!bSuccess) {
            m_state = PurchaseState.FAIL;
        }

        return bSuccess;
    }

    public HashMap<String, Object> GetInterfaces() {
        // Returns the map the adapter holds, so later changes to it are visible to the caller.
        return m_interfaces;
    }

    class BillingJSInterface {
        public BillingJSInterface() {

        }


        /**
         * State 1 consumes the purchase whose first product equals strStartID, by way of
         * ConsumeItem; state 2 is only logged and traced; any other value is just logged.
         */
        @JavascriptInterface
        public void igsCallBackPurchaseStateChanged(int iState, String strStartID) {
            Log.d("BillingJSInterface", "igsCallBackPurchaseStateChanged pState: " + iState + ", strStartID: " + strStartID);

            if (iState == 1) {
                Log.i("BillingJSInterface", "igsCallBackPurchaseStateChanged pState success" + strStartID);
                SendGALogTrace("igsCallBackPurchaseStateChanged pState success", strStartID);
                ConsumeItem(strStartID);
            } else if (iState == 2) {
                Log.i("BillingJSInterface", "igsCallBackPurchaseStateChanged pState failed" + strStartID);
                SendGALogTrace("igsCallBackPurchaseStateChanged pState failed", strStartID);
            }
        }


        @JavascriptInterface
        public void registerSuccessByJavaScript(String sAccountId) {
            Log.d("BillingJSInterface", "registerSuccessByJavaScript Account: " + sAccountId);
            SuccessRegister(sAccountId);
        }

        @JavascriptInterface
        public void invisibleWebViewByJavaScript() {
            Log.d("BillingJSInterface", "invisibleWebViewByJavaScript");
            CancelRegister();
        }

        @JavascriptInterface
        public void reloadPayWebViewByJavaScript() {
            Log.d("BillingJSInterface", "reloadPayWebViewByJavaScript");
            // The SHOW handler case skips creating a dialog while one is already showing, so
            // repeated reloads never stack dialogs.
            m_handler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);
        }

        @JavascriptInterface
        public void bevisiblePayWebViewByJavaScript() {
            Log.d("BillingJSInterface", "bevisiblePayWebViewByJavaScript");
            // Both visibility callbacks send the same hide message; the handler ignores it when no
            // dialog is showing.
            m_handler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
        }

        @JavascriptInterface
        public void bevisibleWebViewByJavaScript() {
            Log.d("BillingJSInterface", "bevisibleWebViewByJavaScript");
            m_handler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
        }

        //簡訊 說明
        @JavascriptInterface
        public void sentSMSByJavaScript(String sNumber, String sBuyiCoinID) {
            Log.d("BillingJSInterface", "sentSMSByJavaScript sNumber: " + sNumber + ", sBuyiCoinID: " + sBuyiCoinID);

            // m_activity is null before Init and after OnDestroy. Returning here keeps the intents
            // and the dialog below from being built without a Context.
            if (m_activity == null) {
                Log.d("BillingJSInterface", "app 已關閉");
                return;
            }
            // Both the number and the text must be non-empty; otherwise m_handler shows the
            // check-phone alert and no SMS is attempted.
            if (!"".equals(sNumber) && !"".equals(sBuyiCoinID)) {
                // the user sees the number and text, and confirms, before the SMS goes out
                m_handler.post(new Runnable() {
                    // Runs on m_handler's thread, the thread Init created it on, so the dialog is
                    // built outside the script callback thread.
                    public void run() {
                        // The purchase activity is preferred as the dialog's context while it is
                        // registered, so the dialog appears over it rather than over the game
                        // Activity.
                        AlertDialog.Builder confirm = new AlertDialog.Builder(m_pActivity != null ? m_pActivity : m_activity);
                        confirm.setTitle("發送簡訊");
                        confirm.setMessage(sNumber + "\n" + sBuyiCoinID);
                        confirm.setNegativeButton("取消", null);
                        confirm.setPositiveButton("發送", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                int messageType = 2;
                                Intent sentIntent = new Intent(SENT_SMS_ACTION);
                                // Both PendingIntents use request code 0 and flags 0; their
                                // different actions keep them distinct. The results come back to
                                // the receiver registered in Init.
                                PendingIntent sentPI = PendingIntent.getBroadcast(m_activity.getApplicationContext(), 0, sentIntent, 0);
                                Intent deliveryIntent = new Intent(DELIVERED_SMS_ACTION);
                                PendingIntent deliverPI = PendingIntent.getBroadcast(m_activity.getApplicationContext(), 0, deliveryIntent, 0);

                                SmsManager smsManager = SmsManager.getDefault();
                                // The message body is sBuyiCoinID itself, and the sent and
                                // delivery reports go out as broadcasts with the two action
                                // strings.
                                smsManager.sendTextMessage(sNumber, null, sBuyiCoinID, sentPI, deliverPI);

                                // After sending, a copy of the message is written to the SMS
                                // content provider with the current time, marked unread, using the
                                // type code from the inline comment.
                                ContentValues values = new ContentValues();
                                values.put("date", System.currentTimeMillis());
                                values.put("read", 0);
                                values.put("type", messageType); // 1 收到 2發送出去
                                values.put("address", sNumber);
                                values.put("body", sBuyiCoinID);

                                m_activity.getContentResolver().insert(Uri.parse("content://sms"),values);
                            }
                        });
                        confirm.create().show();
                    }
                });
            } else {
                m_handler.sendEmptyMessage(SHOW_SMS_FAIL_ALERT);
            }
        }
    }

    /**
     * Resets login, pending-consume and lc state, then builds the handler, the interface map and
     * the SMS receiver before creating the billing helper. Setup finishes in a callback, so
     * m_inited is still false when Init returns.
     */
    @SuppressLint({"SetJavaScriptEnabled", "InflateParams", "HandlerLeak"})
    public void Init(final Activity _activity) {
        m_activity = _activity;
        m_logined = false;
        m_continueConsume = false;
        m_tempLc = "";
        m_pActivity = null;
//new Handler()，包含 handleMessage(Message msg) 方法：用來接收，處理來自工作執行緒傳送進來的訊息。
        m_handler = new Handler() {
            // m_handler turns message codes into dialogs with m_activity as their context, which
            // is why it is built after m_activity is assigned above.
            @Override
            //收到訊息後，接收訊息
            public void handleMessage(Message msg) {
                super.handleMessage(msg);


                switch (msg.what) {
                    case SHOW_SMS_FAIL_ALERT:
                        AlertDialog.Builder fail = new AlertDialog.Builder(m_activity);
                        fail.setTitle("請確認手機功能是否正常");
                        fail.setMessage("請確認手機功能是否正常");
                        fail.setNeutralButton("Comfirm", null);
                        fail.create().show();
                        break;
                    case SHOW_SMS_SUCCESS_ALERT:

                        break;
                    case SHOW_PROGRESS_DIALOG:
                        // An existing visible dialog is left alone. A new one is made
                        // non-cancelable, so only HIDE_PROGRESS_DIALOG removes it.
                        if (m_LoadingDialog != null && m_LoadingDialog.isShowing()) {

                        } else {
                            m_LoadingDialog = ProgressDialog.show(m_activity, "訊息", "資料處理中...");
                            m_LoadingDialog.setCancelable(false);
                        }
                        break;
                    case HIDE_PROGRESS_DIALOG:
                        if (m_LoadingDialog != null && m_LoadingDialog.isShowing()) {
                            m_LoadingDialog.dismiss();
                        }
                        break;

                }
            }
        };
//生改一個新的 BillingJSInterface物件
        m_interfaces = new HashMap<>();
        // Each Init creates a new interface object, bound to this adapter, under JS_OBJ_NAME.
        m_interfaces.put(JS_OBJ_NAME, new BillingJSInterface());

        m_smsBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String sMsg = "";
                // Only the two SMS actions produce a message; any other action returns without
                // logging. The receiver just logs and changes no state.
                if (SENT_SMS_ACTION.equals(intent.getAction())) {
                    sMsg = "簡訊是否發送成功";
                } else if (DELIVERED_SMS_ACTION.equals(intent.getAction())) {
                    sMsg = "對方成功收到簡訊";
                } else {
                    return;
                }

                Log.d(TAG, sMsg);

            }
        };
        //建立一個新的 IntentFilter物件
        IntentFilter smsSentIntentFilter = new IntentFilter();
        smsSentIntentFilter.addAction(SENT_SMS_ACTION);
        smsSentIntentFilter.addAction(DELIVERED_SMS_ACTION);
        //註冊廣播接收器
        m_activity.registerReceiver(m_smsBroadcastReceiver, smsSentIntentFilter);

        // Creating and starting the helper happens inside try, so an exception is logged and
        // traced instead of escaping Init.
        try {
            //建立一個新的 BillingClientHelper物件
            m_helper = new BillingClientHelper(m_activity);
            //初始化billingClient服務
            m_helper.Init();

            m_helper.startSetup(new BillingClientHelper.OnBillingSetupFinishedListener() {
                //設定完成以後
                public void onBillingSetupFinished(@NonNull BillingResult result) {
                    String sMsg = "success";
                    // Any non-zero response code counts as failure (0 is the billing library's OK
                    // code); m_inited stays false and only the trace below runs.
                    if (result.getResponseCode() != 0) {
                        Log.d(TAG, "Problem setting up in-app billing: " + result.getResponseCode());
                        sMsg = "failed";
                    } else if (m_helper != null){
                        // Reached only if m_helper is still set, meaning OnDestroy has not run
                        // before setup finished.
                        m_inited = true;
                        // Products requested through GetItemDatas before setup finished are
                        // fetched now, and the queue is cleared so OnConnected does not fetch them
                        // again.
                        if(m_productIds != null) {
                            m_helper.GetItemDatas(m_productIds);
                            m_productIds = null;
                        }
                        // If OnConnected already ran, it returned early because m_inited was false
                        // and skipped the pending-purchase check, so the check is run here
                        // instead.
                        if(m_logined) {
                            //RunOnUIThread
                            m_activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.e("Init", "Init - 準備開始確認是否有未消耗品項");
                                    HasConsumeItem();
                                }
                            });
                        }

                        // Returning on success keeps SendGALogTrace for the failure and closed-app
                        // cases.
                        return;
                    } else {
                        sMsg = "app 可能已關閉";
                    }

                    // Reached for a non-zero setup code or when m_helper was cleared during setup.
                    SendGALogTrace("BillingClientHelper 初始化交易原件", sMsg);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            SendGALogTrace("BillingClientHelper 初始化交易原件", "trace catch error");
        }
    }

    /**
     * Only writes to the debug log; nothing is sent anywhere.
     */
    private void SendGALogTrace(String sEvent, String sMsg) {
        Log.d(TAG, "SendGALogTrace state: " + sEvent + " msg: " + sMsg);
    }

    public boolean OnActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for the PurchaseActivity request code, and also when there is no helper
        // (before Init or after OnDestroy); returns true for any other code. The Intent data is
        // never read.
        if (requestCode == REQUEST_FOR_RESULT_CODE) {
            return false;
        }

        if (m_helper == null) {
            return false;
        }

        return true;
    }

    /**
     * Runs the helper's inventory query on the UI thread. On success it sends the first returned
     * purchase to the game through SendPayData and records whether more remain; closed-app,
     * non-zero and null-list outcomes are only traced.
     */
    protected void CheckPurchase() {
        if (m_inited == false || m_helper == null) {
            Log.i(TAG, "CheckPurchase (0) app 可能已關閉");
            SendGALogTrace("CheckPurchase", "app 可能已關閉");
            return;
        }

        Log.d(TAG, "CheckPurchase");

        // The try catches only exceptions from posting to the UI thread; exceptions inside the
        // posted Runnable happen later and are not caught here.
        try {
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BillingClientHelper.QueryInventoryFinishedListener lp = new BillingClientHelper.QueryInventoryFinishedListener() {
                        public void onQueryInventoryFinished(int result, List<Purchase> inv) {
                            String sMsg = "";
                            // Checked again inside the callback because the query can finish after
                            // OnDestroy has cleared the helper.
                            if (m_inited == false || m_helper == null) {
                                Log.i(TAG, "CheckPurchase (2) app 可能已關閉");
                                sMsg = "app 可能已關閉";
                            } else {
                                // Is it a failure?
                                if (result != 0) {
                                    Log.i(TAG, "CheckPurchase (3) Failed to query inventory " + result);
                                    sMsg = "要求已購買的產品失敗";
                                } else {
                                    if (inv == null){
                                        Log.i(TAG, "CheckPurchase (4) Inventory null ");
                                        sMsg = "Inventory null";
                                    } else {
                                        Log.e("CheckPurchase", "CheckPurchase5");
                                        // The loop stops after the first element, so at most one
                                        // purchase is sent per query. With 3 purchases, only the
                                        // first is sent and m_continueConsume becomes true; with
                                        // 0, nothing is sent and the flag becomes false.
                                        for (final Purchase p : inv) {
                                            Log.d(TAG, "CheckPurchase unconsume sku:" + p);
                                            SendPayData(p);
                                            break;
                                        }

                                        m_continueConsume = (inv.size() > 1);
                                        return;
                                    }
                                }
                            }

                            SendGALogTrace("CheckPurchase", sMsg);
                        }
                    };
                    m_helper.queryInventoryAsync(lp);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "CheckPurchase try catch error " + e.getMessage());
            SendGALogTrace("CheckPurchase try carch error", "try carch error");
        }
    }

    //原生啟用購買結帳畫面
    public boolean PurchaseFromNative(final String urlStr,String lc) {
        // Returns true once opening PurchaseActivity is scheduled, not once it is open. Returns
        // false, with a trace, if setup has not finished or lc is null or empty.
        String sMsg = "";
        if (m_inited == false || m_helper == null) {
            Log.i(TAG, "PurchaseFromNative app 可能已關閉");
            sMsg = "app 可能已關閉";
        } else if (lc == null || lc.length() == 0) {
            Log.i(TAG, "PurchaseFromNative lc 錯誤");
            sMsg = "lc 錯誤";
        } else {
            m_tempLc=lc;
            // The outer runOnUiThread posts to the UI thread, and the inner one then runs at once
            // because it is already on that thread.
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // run in Main Thread
                    m_activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // The check runs at execution time, so a PurchaseActivity already
                            // registered through SetPurchaseActivity keeps a second one from
                            // opening, and the url is then not used.
                            if(m_pActivity==null) {
                                Intent myIntent = new Intent();
                                myIntent.setClass(m_activity, PurchaseActivity.class);
                                Bundle b = new Bundle();
                                b.putString("url", urlStr);
                                myIntent.putExtras(b);

                                // in activity
                                m_activity.startActivityForResult(myIntent, REQUEST_FOR_RESULT_CODE);
                            }
                        }
                    });
                }
            });

            return true;
        }

        SendGALogTrace("PurchaseFromNative", sMsg);
        return false;
    }

    /**
     * PurchaseFromNative opens a new PurchaseActivity only while this field is null, and
     * CancelRegister finishes whatever activity is stored here.
     */
    public void SetPurchaseActivity(final PurchaseActivity _PActivity) {
        m_pActivity = _PActivity;
    }


    /**
     * The login flag is set before the readiness check, so if setup is still pending, the setup
     * callback sees m_logined and runs HasConsumeItem itself. If setup is done, queued product ids
     * are fetched and the pending-purchase check is posted to the UI thread.
     */
    public void OnConnected() {
        Log.i(TAG, "OnConnected m_logined true");
        m_logined = true;

        if (m_inited == false || m_helper == null)
            return;
        if(m_productIds != null) {
            m_helper.GetItemDatas(m_productIds);
            m_productIds = null;
        }
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                Log.e("OnConnected", "OnConnected - 準備開始確認是否有未消耗品項");
                HasConsumeItem();
            }
        });
    }
    /**
     * Only the flag changes; GetItemDatas calls made after this are queued instead of sent.
     */
    public void OnDisconnected() {
        Log.i(TAG, "OnDisconnected m_logined false");
        m_logined = false;
    }

    public void GetItemDatas(final List<String> productIds) {
        // When setup, the helper or login is missing, the list replaces any earlier queued list,
        // so only the last one is fetched. For example, [a] then [b] before login leads to a
        // single fetch of [b].
        if (m_inited == false || m_helper == null || m_logined == false) {
            m_productIds = productIds;
            return;
        }
        m_helper.GetItemDatas(productIds);
    }

    public void SendItemDatas(final String data) {
        // The data goes into a double-quoted argument unchanged: data x gives
        // window.Java2TypeScript.SendItemDatas("x").
        final String strJson = "window.Java2TypeScript.SendItemDatas(\"" + data + "\")";

        // The bridge evaluates scripts on the game thread, so the call is posted there instead of
        // running on the caller's thread.
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                CocosJavascriptJavaBridge.evalString(strJson);
            }
        });
    }
//開啟購買流程
    protected void StartPurchaseV2(final String strItemName,final String orderId,String lc) {
        // Launches the helper's purchase flow and reports the outcome through PurchaseResult
        // codes: 4 with the purchase token on success, 3 when already owned, 1 when cancelled, 2
        // for error and every other failure.
        m_orderId = orderId;

        Log.e("StartPurchaseV2", "Start");

        String sMsg = "";
        if (m_inited == false || m_helper == null) {
            Log.i(TAG, "StartPurchaseV2 app 可能已關閉");
            sMsg = "app 可能已關閉";
        } else if (lc == null || lc.length() == 0) {
            Log.i(TAG, "StartPurchaseV2 lc 錯誤");
            sMsg = "lc 錯誤";
        } else {
            m_tempLc = lc;
            Log.d(TAG, "PurchaseAdapterV2 StartPurchaseV2, ItemID: " + strItemName);
            try {
                m_helper.launchPurchaseFlow(m_activity, strItemName, new BillingClientHelper.OnBillingPurchaseFinishedListener() {
                    //完成購買流程
                    public void onBillingPurchaseFinished(BillingResult result, Purchase info) {
                        // The flow can finish after OnDestroy; then nothing is reported to the
                        // game, and the outcome is only traced.
                        if (m_inited == false || m_helper == null) {
                            Log.i(TAG, "onIabPurchaseFinishedV2 app 可能已關閉");
                            SendGALogTrace("onIabPurchaseFinishedV2", "app 可能已關閉");
                            return;
                        }

                        // Success needs a non-null result with code 0 and a non-null Purchase. A
                        // missing login is only traced, and the purchase is still reported and
                        // sent.
                        if (result != null && result.getResponseCode() == 0 && info != null) {
                            if (m_logined == false) {
                                Log.i(TAG, "onIabPurchaseFinishedV2 not logined");
                                SendGALogTrace("onIabPurchaseFinishedV2", "not logined");
                            }

                            // Reads the first product of the purchase, so the Purchase must list
                            // at least one product.
                            Log.i(TAG, "PurchaseResponseV2 success" + info.getProducts().get(0));
                            if(info != null){
                                // Backtick template literals hold the item name and token, so
                                // double quotes in them do not end the script strings.
                                final String strJson1 = "window.Java2TypeScript.PurchaseResult(`" + strItemName + "`,4,`" + info.getPurchaseToken() + "`);";
                                CocosHelper.runOnGameThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "PurchaseResult, OK ");
                                        CocosJavascriptJavaBridge.evalString(strJson1);
                                    }

                                });
                            }
                            // SendPayData is posted to the UI thread, and from there posts its own
                            // script to the game thread.
                            m_activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SendPayData(info);
                                }
                            });
                            return;
                        }else if (result != null) {
                            // Non-zero codes 7, 1 and 6 each send their own script and return; any
                            // other non-zero code falls through to the generic failure below.
                            Log.i(TAG, "StartPurchaseV2 fail result ResponseCode:" + result.getResponseCode());
                            Log.i(TAG, "StartPurchaseV2 fail result DebugMessage:" + result.getDebugMessage());

                            SendGALogTrace("StartPurchaseV2 fail result", result.getDebugMessage());

                            // For an already-owned item, the game also gets HasConsumeItem() with
                            // no argument, on top of the PurchaseResult and the mask hide.
                            if (result.getResponseCode() == 7) // ITEM_ALREADY_OWNED
                            {
                                Log.e("PurchaseAdapter", "StartPurchaseV2 ITEM_ALREADY_OWNED");
                                CocosHelper.runOnGameThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //items already owned
                                        final String strJson = "window.Java2TypeScript.PurchaseResult(`" + strItemName + "`,3);";
                                        final String strJson2 = "window.Java2TypeScript.HidePurchaseMask();";
                                        final String strJson3 = "window.Java2TypeScript.HasConsumeItem();";
                                        CocosJavascriptJavaBridge.evalString(strJson);
                                        CocosJavascriptJavaBridge.evalString(strJson2);
                                        CocosJavascriptJavaBridge.evalString(strJson3);
                                    }
                                });
                                return;
                            } else if (result.getResponseCode() == 1) { // USER_CANCELED
                                Log.e("PurchaseAdapter", "StartPurchaseV2 IABHELPER_USER_CANCELLED");

                                CocosHelper.runOnGameThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final String strJson = "window.Java2TypeScript.PurchaseResult(`" + strItemName + "`,1);";
                                        final String strJson2 = "window.Java2TypeScript.HidePurchaseMask();";
                                        final String strJson3 = "window.Java2TypeScript.ShowMessage(\"MR_PURCHASE_CANCEL\");";
                                        CocosJavascriptJavaBridge.evalString(strJson);
                                        CocosJavascriptJavaBridge.evalString(strJson2);
                                        CocosJavascriptJavaBridge.evalString(strJson3);
                                    }
                                });
                                return;
                            } else if (result.getResponseCode() == 6) { // ERROR
                                Log.e("PurchaseAdapter", "StartPurchaseV2 ERROR");
                                CocosHelper.runOnGameThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final String strJson = "window.Java2TypeScript.PurchaseResult(`" + strItemName + "`,2);";
                                        final String strJson2 = "window.Java2TypeScript.HidePurchaseMask();";
                                        final String strJson3 = "window.Java2TypeScript.ShowMessage(\"MR_PURCHASE_FAIL\");";
                                        CocosJavascriptJavaBridge.evalString(strJson);
                                        CocosJavascriptJavaBridge.evalString(strJson2);
                                        CocosJavascriptJavaBridge.evalString(strJson3);
                                    }
                                });
                                return;
                            }
                        }

                        // Reached when result is null, when the code is 0 but info is null, or for
                        // a non-zero code other than 1, 6 or 7. For example, code 0 with a null
                        // Purchase ends here with PurchaseResult 2.
                        if (info != null) {
                            Log.i(TAG, "PurchaseResponseV2 false" + info.getProducts().get(0));
                        } else {
                            Log.i(TAG, "PurchaseResponseV2 false");
                        }
                        SendGALogTrace("PurchaseResponseV2 false", "購買失敗");
                        CocosHelper.runOnGameThread(new Runnable() {
                            @Override
                            public void run() {
                                final String strJson = "window.Java2TypeScript.PurchaseResult(`" + strItemName + "`,2);";
                                final String strJson2 = "window.Java2TypeScript.HidePurchaseMask();";
                                final String strJson3 = "window.Java2TypeScript.ShowMessage(\"MR_PURCHASE_FAIL\");";
                                CocosJavascriptJavaBridge.evalString(strJson);
                                CocosJavascriptJavaBridge.evalString(strJson2);
                                CocosJavascriptJavaBridge.evalString(strJson3);
                                // Runs on the game thread after the three scripts; this generic
                                // failure path is the only place StartPurchaseV2 sets m_state, and
                                // it sets it to FAIL.
                                PurchaseResponse(false, "");
                            }
                        });
                    }
                }, m_tempLc, m_orderId);
            } catch (Exception e) {
                // An exception from launchPurchaseFlow is logged and traced only; no
                // PurchaseResult reaches the game for this attempt.
                e.printStackTrace();

                Log.i(TAG, "StartPurchaseV2 try catch error" + e.getMessage());
                SendGALogTrace("StartPurchaseV2 try catch error", "try catch error");
            }
            return;
        }

        SendGALogTrace("StartPurchaseV2", sMsg);
    }

    /**
     * Builds a JSON object from the Purchase: aid and orderId come from its account identifiers,
     * paymentProgramID from its first product, plus the signature and token. It then passes the
     * object together with the raw purchase JSON to SendPurchaseInfo.
     */
    protected void SendPayData(final Purchase purchase) {
        Log.d(TAG, "SendPayData, Purchase info: " + purchase);
        // 購買成功後傳遞資料進去給cocosCreater
        JSONObject obj = new JSONObject();

        // Only JSONException is caught here; it is logged, and nothing is sent to the game.
        try {
            obj.put("aid", purchase.getAccountIdentifiers().getObfuscatedAccountId());
            obj.put("orderId", purchase.getAccountIdentifiers().getObfuscatedProfileId());
            obj.put("transactionSignature", purchase.getSignature());
            obj.put("purchaseToken", purchase.getPurchaseToken());
            obj.put("paymentProgramID", purchase.getProducts().get(0));

            // Both arguments are backtick literals: the built JSON string first, then the
            // purchase's original JSON.
            CocosHelper.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "SendPayData, Purchase obj.toString(): " + obj.toString());
                    final String strJson = "window.Java2TypeScript.SendPurchaseInfo(`" + obj.toString() + "`,`"+purchase.getOriginalJson()+"`)";
                    CocosJavascriptJavaBridge.evalString(strJson);

                }
            });
        } catch (JSONException e) {
            Log.i(TAG, "SendPayData fail");
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached flag from the last successful HasConsumeItem query and starts no query.
     */
    protected boolean GetHasConsumeItem() { return m_HasConsumeItem; }

    /**
     * Runs the inventory query on the UI thread. A successful query caches whether the list is
     * non-empty and tells the game HasConsumeItem(true) or HasConsumeItem(false); failures are
     * only traced and leave the cached value alone.
     */
    protected void HasConsumeItem() {
        if (m_inited == false || m_helper == null) {
            Log.i(TAG, "HasConsumeItem (0) app 可能已關閉");
            SendGALogTrace("HasConsumeItem", "app 可能已關閉");
            return;
        }
        Log.d(TAG, "HasConsumeItem");
        try {
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BillingClientHelper.QueryInventoryFinishedListener lp = new BillingClientHelper.QueryInventoryFinishedListener() {
                        public void onQueryInventoryFinished(int result, List<Purchase> inv) {
                            String sMsg = "";

                            Log.d(TAG, "Query inventory finished.");

                            // Checked again inside the callback because the query can finish after
                            // OnDestroy.
                            if (m_inited == false || m_helper == null) {
                                Log.i(TAG, "HasConsumeItem (2) app 可能已關閉");
                                sMsg = "app 可能已關閉";
                            } else {
                                // Is it a failure?
                                if (result != 0) {
                                    Log.i(TAG, "HasConsumeItem (3) Failed to query inventory" + result);
                                    sMsg = "要求已購買的產品失敗";
                                } else {
                                    if (inv == null){
                                        Log.i(TAG, "HasConsumeItem (4) Inventory null");
                                        sMsg = "Inventory null";
                                    } else {
                                        // Only the size matters: any non-empty list, whatever its
                                        // products, reports true.
                                        if (inv.isEmpty()) {
                                            Log.e("HasConsumeItem", "HasConsumeItem - 沒有要消耗的品項");
                                            m_HasConsumeItem = false;
                                            CocosHelper.runOnGameThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    CocosJavascriptJavaBridge.evalString("window.Java2TypeScript.HasConsumeItem(false);");
                                                }
                                            });
                                            return;
                                        }

                                        Log.e("HasConsumeItem", "HasConsumeItem - 有要消耗的品項");
                                        m_HasConsumeItem = true;
                                        CocosHelper.runOnGameThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                CocosJavascriptJavaBridge.evalString("window.Java2TypeScript.HasConsumeItem(true);");
                                            }
                                        });
                                        return;
                                    }
                                }
                            }

                            SendGALogTrace("HasConsumeItem", sMsg);

                        }
                    };

                    m_helper.queryInventoryAsync(lp);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "HasConsumeItemtry catch error" + e.getMessage());
            SendGALogTrace("HasConsumeItem try carch error", "try carch error");
        }
    }

    //消耗項目
    protected void ConsumeItem(final String itemId) {
        // Runs a fresh inventory query and consumes the first returned purchase whose first
        // product equals itemId. When setup is not done, it is only traced.
        Log.i(TAG, "ConsumeItem" + itemId);
        String sMsg = "";
        if (m_inited == false || m_helper == null) {
            Log.i(TAG, "ConsumeItem app 可能已關閉");
            sMsg = "app 可能已關閉";
        } else {
            try {
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BillingClientHelper.QueryInventoryFinishedListener lp = new BillingClientHelper.QueryInventoryFinishedListener() {
                            public void onQueryInventoryFinished(int result, List<Purchase> inv) {
                                // The progress dialog is hidden as soon as the query returns,
                                // before any check, so it closes whatever the outcome.
                                m_handler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                                Log.i(TAG, "ConsumeItem onQueryInventoryFinished" + itemId);

                                // Checked again because the query can finish after OnDestroy.
                                if (m_inited == false || m_helper == null) {
                                    Log.i(TAG, "ConsumeItem app 可能已關閉");
                                    SendGALogTrace("ConsumeItem", "app 可能已關閉");
                                    return;
                                }

                                if (result != 0) {
                                    Log.i(TAG, "Failed to query inventory: " + result);
                                    SendGALogTrace("ConsumeItem", "Failed to query inventory");
                                    return;
                                }

                                if (inv == null) {
                                    Log.i(TAG, "ConsumeItem Inventory null");
                                    SendGALogTrace("ConsumeItem", "Inventory null");
                                    return;
                                }


                                Purchase itemToConsume = null;

                                //從商城資料裡面找要消耗的項目
                                for (final Purchase p : inv) {
                                    // Only the first product of each purchase is compared, with
                                    // exact case-sensitive equality. If nothing matches, the trace
                                    // below runs and nothing is consumed.
                                    if (p.getProducts().get(0).equals(itemId)) {
                                        itemToConsume = p;
                                        break;
                                    }
                                }

                                if (itemToConsume == null) {
                                    Log.i(TAG, "ConsumeItem 沒有該品項");
                                    SendGALogTrace("ConsumeItem", "沒有該品項");
                                    return;
                                }

                                // Hands the matched Purchase from this query to the asynchronous
                                // consume call.
                                StartConsumeItem(itemToConsume);
                            }
                        };
                        m_helper.queryInventoryAsync(lp);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "ConsumeItem try catch error" + e.getMessage());
                SendGALogTrace("ConsumeItem try carch error", "try carch error");
            }
            return;
        }

        SendGALogTrace("ConsumeItem", sMsg);
    }

    /**
     * Consumes the given purchase through the helper when setup has finished. Success and failure
     * are both only logged; in either case, if m_continueConsume is set, CheckPurchase runs again
     * for the next purchase.
     */
    private void StartConsumeItem(Purchase purchaseSku) {
        Log.i(TAG, "StartConsumeItem purchaseSku " + purchaseSku.getProducts().get(0));

        if (m_inited)
        {
            if (m_helper != null) {
                try {
                    m_helper.consumeAsync(purchaseSku, new BillingClientHelper.OnConsumeFinishedListener() {
                        public void onConsumeFinished(Purchase purchase, BillingResult result) {
                            // The progress dialog is hidden on every consume outcome, success or
                            // failure.
                            m_handler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                            if (result != null && result.getResponseCode() == 0) {
                                Log.i(TAG, "onConsumeFinished success!! sku: " + purchase.getProducts().get(0));
                            } else {
                                Log.i(TAG, "onConsumeFinished failed!! sku: " + purchase.getProducts().get(0));
                            }

                            // m_continueConsume is read here but set by CheckPurchase, so the
                            // repeat continues only while CheckPurchase keeps finding more than
                            // one purchase.
                            if (m_continueConsume)
                                CheckPurchase();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "StartConsumeItem try catch error" + e.getMessage());
                    SendGALogTrace("StartConsumeItem try carch error", "try carch error");

                }


                // Returns after the consume request or its caught exception, so the closed-app
                // trace below runs only when m_inited or m_helper is missing.
                return;
            }
        }

        Log.i(TAG, "StartConsumeItem app 可能已關閉 ");
        SendGALogTrace("StartConsumeItem", "app 可能已關閉");
    }
}
