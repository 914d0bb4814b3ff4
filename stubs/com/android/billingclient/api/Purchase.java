// Stand-in for Google Play Billing's Purchase, with the shrunk member names that the project uses
// (the billing service is not rebuilt here). Its fields are read from the original JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String m_originalJson;
    private final String m_signature;
    private final JSONObject m_json;

    public Purchase(String originalJson, String signature) throws JSONException {
        m_originalJson = originalJson;
        m_signature = signature;
        m_json = new JSONObject(originalJson);
    }

    // the account identifiers given at purchase
    public AccountIdentifiers a() {
        return new AccountIdentifiers(m_json.optString("obfuscatedAccountId"), m_json.optString("obfuscatedProfileId"));
    }

    public String b() {
        return m_originalJson;
    }

    // the product ids
    public List<String> c() {
        return Collections.singletonList(m_json.optString("productId"));
    }

    // the purchase token
    public String d() {
        return m_json.optString("purchaseToken");
    }

    public String e() {
        return m_signature;
    }

    public static class AccountIdentifiers {
        private final String m_accountId;
        private final String m_profileId;

        AccountIdentifiers(String accountId, String profileId) {
            m_accountId = accountId;
            m_profileId = profileId;
        }

        // the obfuscated account id
        public String a() {
            return m_accountId;
        }

        // the obfuscated profile id
        public String b() {
            return m_profileId;
        }
    }
}
