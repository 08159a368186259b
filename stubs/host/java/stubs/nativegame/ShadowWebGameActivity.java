// Stand-in for the native game library (the C++ game and cocos2d-x engine); not rebuilt. A
// Robolectric shadow gives each native method: callbacks are printed and recorded in NativeGame,
// getters answer from settings (system properties game.*).
package stubs.nativegame;

import org.cocos2dx.cpp.WebGameActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(WebGameActivity.class)
public class ShadowWebGameActivity extends ShadowActivity {
    @Implementation
    protected static void NotifyClientWebClose(int viewTag, int state) {
        NativeGame.record("NotifyClientWebClose", viewTag, state);
    }

    @Implementation
    protected static void NotifySchemeCallback(int viewTag, String url) {
        NativeGame.record("NotifySchemeCallback", viewTag, url);
    }
}
