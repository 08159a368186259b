/*
 * Writes the given display-cutout layout mode straight into the window layout parameters.
 */
package com.fensaria.ark;

import android.view.WindowManager;

public final class LayoutParamsHelper {
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams lp, int value) {
        lp.layoutInDisplayCutoutMode = value;
    }
}
