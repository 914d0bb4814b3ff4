// Stand-in for the Cocos Creator engine's CocosJavascriptJavaBridge (the engine is not rebuilt here):
// there is no script engine, so the script the game would evaluate is logged.
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {
    final private static String TAG = "CocosJavascriptJavaBridge";

    public static void evalString(final String script) {
        Log.i(TAG, script);
    }
}
