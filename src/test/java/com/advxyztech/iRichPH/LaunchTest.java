/*
 * Checks what launching AppActivity sets up. The first native call must carry the window size, and
 * a deep link reaches the game only when one is given. The media and notification permissions are
 * asked for in one request, and every plugin class must hold the activity as its context. The test
 * then sends low memory and tears the activity down through the same controller.
 */
package com.advxyztech.iRichPH;

import android.Manifest;

import com.fensaria.ark.ArkUtil;
import com.fensaria.ark.DeviceInfoUtil;
import com.fensaria.ark.DialogBox;
import com.fensaria.ark.LocalNotification;
import com.fensaria.ark.NetworkTools;
import com.fensaria.ark.PaymentUtil;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;

import java.util.Arrays;

import stubs.nativegame.NativeGame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestCase {
    @Test
    public void launchTellsTheGameItsWindowAndLinkAndSetsUpThePlugin() throws Exception {
        launch("irichph://open/lobby");

        // The size is parsed back from its recorded text: "nativeSetWindowSize(1920, 1080)" loses
        // its prefix and closing parenthesis and splits into ["1920", "1080"].
        String size = NativeGame.calls.get(0);
        String[] sides = size.substring("nativeSetWindowSize(".length(), size.length() - 1).split(", ");
        // Width must be at least height, so a portrait size fails here.
        assertTrue(size, Integer.parseInt(sides[0]) >= Integer.parseInt(sides[1]));
        assertTrue(NativeGame.received("setAppLinkUrl(irichph://open/lobby)"));
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.POST_NOTIFICATIONS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertSame(activity, ArkUtil.getContext());
        for (Object context : Arrays.asList(DeviceInfoUtil.m_context, PaymentUtil.m_context, LocalNotification.m_context, DialogBox.m_context)) {
            assertSame(activity, context);
        }

        activity.onLowMemory();
        assertTrue(NativeGame.received("OnLowMemery()"));
        controller.pause().stop().destroy();
        // After destroy the static instance must be cleared, or a later launch would see the old
        // activity.
        assertNull(AppActivity.s_instance);
    }

    @Test
    public void launchWithoutLinkSendsNoLink() throws Exception {
        launch(null);
        // With no link, the window-size call is the only native call, so setAppLinkUrl is never
        // sent.
        assertEquals(1, NativeGame.calls.size());
    }
}
