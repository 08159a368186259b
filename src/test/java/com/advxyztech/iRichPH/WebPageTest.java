/*
 * Exercises WebGameActivity, the web page the game opens with openWeb(tag, orientationID, url,
 * json). open() builds the activity from the intent openWeb started, always with encryptId E-7. It
 * keeps the controller and WebView in fields that the tests and alertAfter share. Tests feed links
 * straight into the page's WebViewClient and WebChromeClient instead of loading pages. Checks
 * cover orientation, the encryptId label, scheme links forwarded with the page's tag, psmd links
 * that fail with an alert, file chooser results, and closing on back.
 */
package com.advxyztech.iRichPH;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import org.cocos2dx.cpp.WebGameActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.nativegame.NativeGame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebPageTest extends AppTestCase {
    private ActivityController<WebGameActivity> page;
    private WebView view;

    /**
     * Each call replaces page and view, so a test that opens a second page must destroy the first
     * one itself.
     */
    private void open(int tag, int orientationID, String url) throws Exception {
        WebGameActivity.openWeb(tag, orientationID, url, "{\"encryptId\":\"E-7\"}");
        page = Robolectric.buildActivity(WebGameActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        view = page.get().findViewById(R.id.wb_view);
    }

    /**
     * Returns the message of the latest alert dialog. A link that shows no new dialog would return
     * the previous message, so consecutive expected texts in a test must differ.
     */
    private String alertAfter(String link) {
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void pageOpensHandsSchemesToTheGameAndClosesOnBack() throws Exception {
        launch(null);
        open(3, 0, "http://game.irichph.example/event");
        assertTrue(WebGameActivity.isWebExist());
        // Orientation id 0 gives landscape, while id 1 (the second page below) leaves the
        // orientation unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.get().getRequestedOrientation());
        assertEquals("E-7", ((TextView) page.get().findViewById(R.id.encryptId)).getText().toString());
        assertEquals("http://game.irichph.example/event", shadowOf(view).getLastLoadedUrl());

        WebGameActivity.SetInterfaceScheme("irichph-cb");
        // A link in the registered scheme is handled by the page (true) and passed to the game
        // together with tag 3.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "irichph-cb://reward?id=5"));
        assertTrue(NativeGame.received("NotifySchemeCallback(3, irichph-cb://reward?id=5)"));
        // An ordinary http link is loaded into the same WebView.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://game.irichph.example/next");
        assertEquals("http://game.irichph.example/next", shadowOf(view).getLastLoadedUrl());

        assertTrue(WebGameActivity.isJNIFunctionAvailable("closeWeb"));
        assertFalse(WebGameActivity.isJNIFunctionAvailable("noSuchFunction"));
        // Back closes the page and tells the game its tag 3 and orientation 0.
        page.get().onBackPressed();
        assertTrue(NativeGame.received("NotifyClientWebClose(3, 0)"));
        assertFalse(WebGameActivity.isWebExist());
        page.destroy();

        open(6, 1, "http://game.irichph.example/news");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, page.get().getRequestedOrientation());
        page.destroy();
    }

    @Test
    public void brokenPsmdLinksShowTransactionFail() throws Exception {
        launch(null);
        open(4, 0, "http://game.irichph.example/shop");
        // Each link fails at a different check: an opaque uri cannot be parsed, an empty host,
        // purchase without ProductName, and a ProductName on a page url with no lc parameter. Then
        // purchaseresult without StartID, State 3, and an unknown host.
        assertEquals("Failed to create URI from url", alertAfter("psmd:?x=1"));
        assertEquals("Transaction fail. \nHost is null", alertAfter("psmd:///?x=1"));
        assertEquals("Transaction fail. \nGooglePlayItemID is null or empty", alertAfter("psmd://purchase"));
        assertEquals("Transaction fail. \nLC is null or empty", alertAfter("psmd://purchase?ProductName=gem_1"));
        assertEquals("Transaction fail. \nStartID is null", alertAfter("psmd://purchaseresult?State=1"));
        assertEquals("Transaction fail. \nUnKnow State", alertAfter("psmd://purchaseresult?State=3"));
        assertEquals("Transaction fail. \nUnknow protocol : psmd://refund", alertAfter("psmd://refund"));
        page.destroy();
    }

    @Test
    public void chosenFileIsHandedBackToThePage() throws Exception {
        launch(null);
        open(5, 0, "http://game.irichph.example/upload");
        // A one-slot array, because the lambda can only write into an effectively final variable.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> received[0] = uris;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // The page accepts the chooser request and starts the chooser for a result on itself.
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, params));
        Intent chooser = shadowOf(page.get()).getNextStartedActivityForResult().intent;
        // An OK result whose data is one content uri must reach the page callback as a one-element
        // array.
        shadowOf(page.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/3")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/external/images/media/3")}, received[0]);
        page.destroy();
    }
}
