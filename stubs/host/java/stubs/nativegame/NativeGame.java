// Stand-in for the native game library (the C++ game and cocos2d-x engine); not rebuilt. A
// Robolectric shadow gives each native method: callbacks are printed and recorded in NativeGame,
// getters answer from settings (system properties game.*).
package stubs.nativegame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class NativeGame {
    /** Every callback the game received, as name(arg, arg), in order. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private NativeGame() {
    }

    static void record(String name, Object... args) {
        String args_ = Arrays.toString(args);
        String call = name + "(" + args_.substring(1, args_.length() - 1) + ")";
        calls.add(call);
        System.out.println("[native] " + call);
    }

    /** A URL setting; by default a plain-http host that the JVM's proxy setting sends to this machine. */
    static String url(String name) {
        return System.getProperty("game." + name, "http://game.irichph.example/" + name);
    }

    public static boolean received(String call) {
        return calls.contains(call);
    }
}
