// Stand-in for the native game library (the C++ game and cocos2d-x engine); not rebuilt. A
// Robolectric shadow gives each native method: callbacks are printed and recorded in NativeGame,
// getters answer from settings (system properties game.*).
package stubs.nativegame;

import org.cocos2dx.cpp.PurchaseAdapter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PurchaseAdapter.class)
public class ShadowPurchaseAdapter {
    @Implementation
    protected static void PurchaseResponse(boolean success, String itemID) {
        NativeGame.record("PurchaseResponse", success, itemID);
    }

    @Implementation
    protected static void SuccessRegister(String account) {
        NativeGame.record("SuccessRegister", account);
    }

    @Implementation
    protected static void CancelRegister() {
        NativeGame.record("CancelRegister");
    }

    @Implementation
    protected static void HasConsumeItem(boolean hasItem) {
        NativeGame.record("HasConsumeItem", hasItem);
    }

    @Implementation
    protected static void WebViewClosed() {
        NativeGame.record("WebViewClosed");
    }
}
