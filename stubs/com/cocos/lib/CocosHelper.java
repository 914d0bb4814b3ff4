// Stand-in for the Cocos Creator engine's CocosHelper (the engine is not rebuilt here):
// there is no separate game thread, so the Runnable runs at once.
package com.cocos.lib;

public class CocosHelper {
    public static void runOnGameThread(final Runnable runnable) {
        runnable.run();
    }
}
