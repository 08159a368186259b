// Stand-in for the cocos2d-x engine's helper (org.cocos2dx.lib): there is no GL thread here, so a
// task meant for it runs at once on the calling thread.
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    public static void runOnGLThread(Runnable task) {
        task.run();
    }
}
