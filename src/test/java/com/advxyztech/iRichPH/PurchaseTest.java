/*
 * Drives the in-app purchase paths of AppActivity, PurchaseActivity, PurchaseAdapter and
 * WebGameActivity under Robolectric. PlayStoreStandIn is seeded before launch(null). Each test
 * opens a page through a static AppActivity call and builds it from the intent the shadow
 * recorded. It then plays the web page's part by calling the JavaScript interface "hippo" or the
 * WebViewClient directly. Results are read from NativeGame.received, from the next started
 * pay-data intent, from the latest alert dialog, and from owned(), which asks the billing layer
 * whether an item waits to be consumed.
 */
package com.advxyztech.iRichPH;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.webkit.WebView;

import com.android.billingclient.api.PlayStoreStandIn;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.PurchaseActivity;
import org.cocos2dx.cpp.PurchaseAdapter;
import org.cocos2dx.cpp.WebGameActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

import stubs.nativegame.NativeGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseTest extends AppTestCase {
    /**
     * Controller of the PurchaseActivity opened by openPurchasePage, so hippo only works after
     * that call in the same test.
     */
    private ActivityController<PurchaseActivity> page;

    /**
     * Purchase must answer true and start PurchaseActivity, and the page is built from that exact
     * intent so it sees the url and order id extras; setup() takes it through create, start and
     * resume.
     */
    private PurchaseActivity openPurchasePage(String url, String orderId) throws Exception {
        assertTrue(AppActivity.Purchase(url, orderId));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), started.getComponent().getClassName());
        page = Robolectric.buildActivity(PurchaseActivity.class, started).setup();
        return page.get();
    }

    /**
     * Every public method with this name is invoked with the same arguments, so overloads all run
     * and a name that matches nothing does nothing at all; wrong argument counts make
     * Method.invoke throw IllegalArgumentException.
     */
    private void hippo(String method, Object... args) throws Exception {
        Object hippo = shadowOf((WebView) page.get().findViewById(R.id.wb_view)).getJavascriptInterface("hippo");
        for (Method candidate : hippo.getClass().getMethods()) {
            if (candidate.getName().equals(method)) {
                // Needed when the interface object's class is not public, since its public methods
                // still can't be invoked reflectively from this package otherwise.
                candidate.setAccessible(true);
                candidate.invoke(hippo, args);
            }
        }
        // Lets work the JavaScript call posted to the main looper finish before the caller
        // asserts.
        idle();
    }

    /**
     * HasConsumeItem only starts the check and its answer arrives through the looper, so the
     * stored flag must be read after idle(), or it would still hold the previous result.
     */
    private boolean owned() {
        AppActivity.HasConsumeItem();
        idle();
        return AppActivity.GetHasConsumeItem();
    }

    /**
     * Takes one started intent off the queue per call, so two pending purchases need two calls; it
     * must be the pay-data post to WebGameActivity.
     */
    private Intent nextPayDataPage() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebGameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://game.irichph.example/PayDataUrl", started.getStringExtra("postUrl"));
        return started;
    }

    /**
     * One granted product goes through buy, state callback, registration, dialog toggling and back
     * button on a single page.
     */
    @Test
    public void webPurchasePageBuysRegistersConsumesAndCloses() throws Exception {
        PlayStoreStandIn.grant("coin_100");
        launch(null);
        PurchaseActivity purchase = openPurchasePage("http://shop.irichph.example/buy", "lc-1");
        assertEquals("http://shop.irichph.example/buy", shadowOf((WebView) purchase.findViewById(R.id.wb_view)).getLastLoadedUrl());

        hippo("sendRequestPurchase", "coin_100");
        assertTrue(NativeGame.received("PurchaseResponse(true, coin_100)"));
        assertTrue(owned());
        // State 1 for the bought product consumes it, so the pending-item flag falls back to
        // false.
        hippo("igsCallBackPurchaseStateChanged", 1, "coin_100");
        assertFalse(owned());

        hippo("registerSuccessByJavaScript", "player-7");
        hippo("invisibleWebViewByJavaScript");
        assertTrue(NativeGame.received("SuccessRegister(player-7)"));
        assertTrue(NativeGame.received("CancelRegister()"));

        // Reloading shows an alert dialog and the bevisible call hides it again; both read the
        // latest dialog, so they check the same one.
        hippo("reloadPayWebViewByJavaScript");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        hippo("bevisiblePayWebViewByJavaScript");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // The back button both tells the game the web view closed and finishes the activity.
        purchase.findViewById(R.id.btn_back).performClick();
        assertTrue(NativeGame.received("WebViewClosed()"));
        assertTrue(purchase.isFinishing());
    }

    @Test
    public void webPurchaseOfUnknownOrOwnedProduct() throws Exception {
        PlayStoreStandIn.own("coin_500", "lc-2");
        launch(null);
        // An empty order id is refused before any page opens.
        assertFalse(AppActivity.Purchase("http://shop.irichph.example/buy", ""));
        openPurchasePage("http://shop.irichph.example/buy", "lc-2");

        // An unknown product answers the game with false and an empty product name.
        hippo("sendRequestPurchase", "no_such_coin");
        assertTrue(NativeGame.received("PurchaseResponse(false, )"));

        // The owned product is not bought again: its purchase is posted to the pay-data page with
        // StartID coin_500 and UserID lc-2, and is consumed, so owned() turns false.
        hippo("sendRequestPurchase", "coin_500");
        assertTrue(nextPayDataPage().getStringExtra("postData").endsWith("&f_strStartID=coin_500&f_strUserID=lc-2"));
        assertFalse(owned());
    }

    @Test
    public void purchaseIsRefusedBeforeBillingIsSetUp() throws Exception {
        launch(null);
        // After the activity is torn down, the adapter obtained from GetInstance is expected to
        // refuse Purchase even with a non-empty order id.
        controller.pause().stop().destroy();
        PurchaseAdapter.GetInstance();
        assertFalse(AppActivity.Purchase("http://shop.irichph.example/buy", "lc-3"));
    }

    @Test
    public void smsIsSentOrTheFailAlertShown() throws Exception {
        launch(null);
        openPurchasePage("http://shop.irichph.example/sms", "lc-4");

        // An empty phone number shows the failure alert instead of sending.
        hippo("sentSMSByJavaScript", "", "coin_100");
        assertEquals(activity.getString(R.string.sms_fail_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        hippo("sentSMSByJavaScript", "0917000111", "coin_100");
        // The shadow SmsManager records the last send, which must go to the given number.
        assertEquals("0917000111", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void googlePlayPurchasePostsPayDataToTheWebPage() throws Exception {
        PlayStoreStandIn.grant("gem_1");
        launch(null);
        AppActivity.PurchaseByGooglePlay("gem_1", "lc-5");
        idle();
        String postData = nextPayDataPage().getStringExtra("postData");
        // The pay data is the signed purchase JSON followed by the product as StartID and the
        // order id as UserID, both joined with "&".
        assertTrue(postData, postData.startsWith("f_strSignedData={"));
        assertTrue(postData, postData.endsWith("&f_strStartID=gem_1&f_strUserID=lc-5"));

        AppActivity.PurchaseByGooglePlay("gem_1", "");
        AppActivity.PurchaseByGooglePlay("no_such_gem", "lc-5");
        idle();
        // The count covers every call in this test: the granted gem_1 purchase and the empty order
        // id add no PurchaseResponse, so the single one is the failure for no_such_gem.
        assertEquals(1, NativeGame.calls.stream().filter(call -> call.startsWith("PurchaseResponse")).count());
        assertTrue(NativeGame.received("PurchaseResponse(false, )"));
    }

    @Test
    public void googlePlayCancelShowsAlertThatClosesThePage() throws Exception {
        PlayStoreStandIn.offer("gem_2");
        launch(null);
        // Tag 4 and orientation 0 given here come back in NotifyClientWebClose when the page
        // closes.
        WebGameActivity.openWeb(4, 0, "http://game.irichph.example/shop?lc=lc-6", "{\"encryptId\":\"E1\"}");
        ActivityController<WebGameActivity> web = Robolectric.buildActivity(WebGameActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        AppActivity.PurchaseByGooglePlay("gem_2", "lc-6");
        idle();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel transaction", shadowOf(alert).getMessage());
        // The neutral button of the "Cancel transaction" alert closes the web page, so isWebExist
        // turns false.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(NativeGame.received("NotifyClientWebClose(4, 0)"));
        assertFalse(WebGameActivity.isWebExist());
        web.destroy();
    }

    @Test
    public void webGamePageBuysAndConsumesThroughPsmdLinks() throws Exception {
        PlayStoreStandIn.grant("gem_3");
        launch(null);
        WebGameActivity.openWeb(5, 0, "http://game.irichph.example/shop?lc=lc-9", "{\"encryptId\":\"\"}");
        ActivityController<WebGameActivity> web = Robolectric.buildActivity(WebGameActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        WebView view = web.get().findViewById(R.id.wb_view);

        // The order id comes from the lc query parameter of the page url (lc-9); buying this way
        // starts no pay-data page.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "psmd://purchase?ProductName=gem_3");
        idle();
        assertTrue(owned());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A purchaseresult link with State=1 and the same StartID consumes the item.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "psmd://purchaseresult?State=1&StartID=gem_3");
        idle();
        assertFalse(owned());
        web.destroy();
    }

    @Test
    public void pendingPurchasesAreSentAndConsumed() throws Exception {
        PlayStoreStandIn.own("coin_100", "lc-7");
        PlayStoreStandIn.own("coin_200", "lc-7");
        PlayStoreStandIn.own("coin_300", "lc-7");
        launch(null);
        assertTrue(owned());

        // Consuming coin_300 by name posts nothing to the web page.
        AppActivity.ConsumeItem("coin_300");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        AppActivity.CheckPurchase();
        idle();
        // Two intents are read and joined, so the test does not depend on which pending purchase
        // is posted first; coin_300 is already consumed and must not appear.
        String sent = nextPayDataPage().getStringExtra("postData") + nextPayDataPage().getStringExtra("postData");
        assertTrue(sent, sent.contains("f_strStartID=coin_100") && sent.contains("f_strStartID=coin_200"));
        assertFalse(owned());
    }

    @Test
    public void connectingChecksForPendingPurchases() throws Exception {
        PlayStoreStandIn.own("coin_100", "lc-8");
        launch(null);
        // OnConnected alone must run the pending-purchase check; HasConsumeItem is never called
        // here.
        AppActivity.OnConnected();
        idle();
        assertTrue(AppActivity.GetHasConsumeItem());
    }

    @Test
    public void smsReceiverLivesWithTheAdapter() throws Exception {
        launch(null);
        assertTrue(smsReceiverRegistered());
        controller.pause().stop().destroy();
        assertFalse(smsReceiverRegistered());
    }

    /**
     * Scans every receiver registered on the application for a filter that holds
     * PurchaseAdapter.SENT_SMS_ACTION.
     */
    private boolean smsReceiverRegistered() {
        return shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.intentFilter.hasAction(PurchaseAdapter.SENT_SMS_ACTION));
    }
}
