// Stand-in for Google Play Billing's result of a call, under the shrunk name `g` that the project uses
// (the billing service is not rebuilt here): b() the response code, a() the debug message.
package com.android.billingclient.api;

public class g {
    private final int m_responseCode;
    private final String m_debugMessage;

    public g(int responseCode, String debugMessage) {
        m_responseCode = responseCode;
        m_debugMessage = debugMessage;
    }

    public String a() {
        return m_debugMessage;
    }

    public int b() {
        return m_responseCode;
    }
}
