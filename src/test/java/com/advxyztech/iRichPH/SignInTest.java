/*
 * Covers the sign-in, social and marketing bridges that AppActivity and its helpers expose to the
 * game: Google sign-in through the credential sheet, account picking for RequestMail, Facebook
 * login, events and page links, AppsFlyer events, user id and link attribution, LINE sharing and
 * the review flow. Each test launches the app and calls the static entry point the game would
 * call. It then plays the outside party by answering the started intent, the permission request or
 * a ResultReceiver. Checks read NativeGame and the lists that AppEventsLogger, AppsFlyerLib and
 * ReviewManager keep.
 */
package com.advxyztech.iRichPH;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.credentials.CredentialManager;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.play.core.review.ReviewManager;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.AppsFlyerManager;
import org.cocos2dx.cpp.LineAdapter;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stubs.nativegame.NativeGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTestCase {
    /** Answers the Google sign-in sheet that SignInGoogle opened. */
    private void answerSignInSheet(int resultCode, String type, Bundle data) throws Exception {
        // The sheet must be the credential request intent, and its result goes back through the
        // ResultReceiver it carries rather than through an activity result.
        Intent sheet = shadowOf(activity).getNextStartedActivity();
        assertEquals(CredentialManager.ACTION_GET_CREDENTIAL, sheet.getAction());
        Bundle answer = new Bundle();
        answer.putString(CredentialManager.EXTRA_CREDENTIAL_TYPE, type);
        answer.putBundle(CredentialManager.EXTRA_CREDENTIAL_DATA, data);
        ResultReceiver receiver = sheet.getParcelableExtra(CredentialManager.EXTRA_RESULT_RECEIVER);
        // The size is taken before send, so a callback that lands at once is still counted.
        // waitFor then blocks until the game gets one more call, because the answer reaches the
        // game asynchronously.
        int before = NativeGame.calls.size();
        receiver.send(resultCode, answer);
        waitFor(() -> NativeGame.calls.size() > before);
    }

    /**
     * An account bundle keyed the way GoogleIdTokenCredential reads it; an empty Bundle in its
     * place makes the credential unreadable, as the third failure case shows.
     */
    private static Bundle googleAccount(String token) {
        Bundle data = new Bundle();
        data.putString(GoogleIdTokenCredential.BUNDLE_KEY_ID, "player@example.com");
        data.putString(GoogleIdTokenCredential.BUNDLE_KEY_ID_TOKEN, token);
        return data;
    }

    @Test
    public void googleSignInStoresTheTokenThenTellsTheGame() throws Exception {
        launch(null);
        AppActivity.SignInGoogle("client-1.apps.googleusercontent.com");
        answerSignInSheet(Activity.RESULT_OK, GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, googleAccount("id-token-1"));
        assertEquals("OnGoogleLoginResult(true, Google_LOGIN, SUCCESS)", NativeGame.calls.get(NativeGame.calls.size() - 1));
        assertEquals("id-token-1", AppActivity.getGoogleAccessToken());
    }

    @Test
    public void googleSignInFailures() throws Exception {
        launch(null);
        AppActivity.SignInGoogle("client-1");
        answerSignInSheet(Activity.RESULT_CANCELED, null, null);
        // A cancelled sheet reaches the game as a GetCredentialException of the user-cancelled
        // type.
        assertTrue(NativeGame.calls.toString(), NativeGame.calls.get(NativeGame.calls.size() - 1).startsWith("OnGoogleLoginResult(false, Google_LOGIN, GetCredentialException(android.credentials.GetCredentialException.TYPE_USER_CANCELED)"));

        AppActivity.SignInGoogle("client-1");
        // A credential of any other type is rejected by its type alone.
        answerSignInSheet(Activity.RESULT_OK, "com.example.OTHER_CREDENTIAL", new Bundle());
        assertEquals("OnGoogleLoginResult(false, Google_LOGIN, Unexpected type of credential)", NativeGame.calls.get(NativeGame.calls.size() - 1));

        AppActivity.SignInGoogle("client-1");
        // The right type without id and token fields fails with an IllegalArgumentException, whose
        // text is passed on to the game.
        answerSignInSheet(Activity.RESULT_OK, GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, new Bundle());
        assertTrue(NativeGame.calls.get(NativeGame.calls.size() - 1).startsWith("OnGoogleLoginResult(false, Google_LOGIN, java.lang.IllegalArgumentException"));
    }

    @Test
    public void requestMailAsksForAccountsThenPicksOne() throws Exception {
        launch(null);
        // Permissions are answered as denied before and after the request. The same request object
        // afterwards shows the denial caused no second prompt, and no account picker was started.
        answerPermissions(PackageManager.PERMISSION_DENIED);
        AppActivity.RequestMail();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.GET_ACCOUNTS), Arrays.asList(asked.requestedPermissions));
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());

        AppActivity.RequestMail();
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        // Once GET_ACCOUNTS is granted, an account picker limited to the com.google type is
        // started for a result.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(new String[]{"com.google"}[0], picker.intent.getStringArrayExtra("allowableAccountTypes")[0]);
        // The chosen account name from the picker's result is passed to the game through
        // OnRequestMail.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
        assertTrue(NativeGame.received("OnRequestMail(player@example.com)"));
    }

    /**
     * Each call starts a fresh login intent asking for email and public_profile, so every outcome
     * below gets its own request.
     */
    private ShadowActivity.IntentForResult startFacebookLogin() {
        AppActivity.startFacebookLogin();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Arrays.asList("email", "public_profile"), login.intent.getStringArrayListExtra("permissions"));
        return login;
    }

    @Test
    public void facebookLoginFillsTheProfileThenTellsTheGame() throws Exception {
        launch(null);
        // A successful result fills the access token, user name and user id that the getters
        // return.
        shadowOf(activity).receiveResult(startFacebookLogin().intent, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "fb-token").putExtra("user_id", "10001").putExtra("name", "Juan"));
        idle();
        assertTrue(NativeGame.received("OnFBLoginResult(true, FB_LOGIN, SUCCESS)"));
        assertEquals("fb-token", AppActivity.getFacebookAccessToken());
        assertEquals("Juan", AppActivity.getFacebookUserName());
        assertEquals("10001", AppActivity.getUserId_2());
        // Logging out clears the current access token.
        AppActivity.FacebookLogout();
        assertEquals(null, com.facebook.login.LoginManager.getInstance().getCurrentAccessToken());

        // A cancelled result reaches the game as onCancel, and an OK result carrying an error
        // extra as OnError with that text.
        shadowOf(activity).receiveResult(startFacebookLogin().intent, Activity.RESULT_CANCELED, null);
        assertTrue(NativeGame.received("OnFBLoginResult(false, FB_LOGIN, onCancel)"));
        shadowOf(activity).receiveResult(startFacebookLogin().intent, Activity.RESULT_OK, new Intent().putExtra("error", "Login failed"));
        assertTrue(NativeGame.received("OnFBLoginResult(false, FB_LOGIN, OnError(Login failed))"));
    }

    @Test
    public void facebookEventsAndPage() throws Exception {
        launch(null);
        // Cleared first so that indices 0 and 1 are the two events sent below.
        AppEventsLogger.flushed.clear();
        AppActivity.SendFBEvent("level_up", 3f);
        AppActivity.SendFBPurchaseEvent("PHP", "coins", "coin_100", 49.5f);
        assertEquals("level_up", AppEventsLogger.flushed.get(0).getString("_eventName"));
        // The plain event carries its value as _valueToSum, and the purchase event carries the
        // price there with the currency as fb_currency.
        assertEquals(3.0, AppEventsLogger.flushed.get(0).getDouble("_valueToSum"), 0);
        assertEquals("PHP", AppEventsLogger.flushed.get(1).getString("fb_currency"));
        assertEquals(49.5, AppEventsLogger.flushed.get(1).getDouble("_valueToSum"), 0);

        // An empty page name starts nothing.
        AppActivity.OpenFBPage("");
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        AppActivity.OpenFBPage("irichph");
        assertEquals("https://www.facebook.com/irichph", shadowOf(activity).getNextStartedActivity().getDataString());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = 3002850;
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        AppActivity.OpenFBPage("irichph");
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/irichph", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void appsFlyerLogsEventsAndGivesTheGameTheLinksAttribution() throws Exception {
        // Launched from a deep link, so the link's query is available as attribution below.
        launch("irichph://open/lobby?room=7&campaign=spring");
        assertEquals(activity.getString(R.string.appsflyerkey), AppsFlyerLib.getInstance().getDevKey());
        // The JSON fields become event values next to eventName, and a Date entry is added.
        AppsFlyerManager.SendEvent("af_purchase", "{\"af_revenue\":\"9.99\",\"af_content_id\":\"coin_100\"}");
        Map<String, Object> event = AppsFlyerLib.loggedEvents.get(AppsFlyerLib.loggedEvents.size() - 1);
        assertEquals("af_purchase", event.get("eventName"));
        assertEquals("9.99", event.get("af_revenue"));
        assertEquals("coin_100", event.get("af_content_id"));
        assertTrue(event.containsKey("Date"));

        AppsFlyerManager.SendUserId("1001");
        assertEquals("1001", AppsFlyerLib.getInstance().getCustomerUserId());
        String uid = AppsFlyerManager.getAppsFlyerUID();
        assertFalse(uid.isEmpty());
        // The UID returned after the appsflyer-data preferences are cleared is still the first
        // one.
        activity.getSharedPreferences("appsflyer-data", 0).edit().clear().commit();
        assertEquals(uid, AppsFlyerManager.getAppsFlyerUID());
        Map<Object, Object> attribution = new HashMap<>();
        // Each item is a two-element Object[] of key and value. The expected map holds the link's
        // query parameters plus "link" with the whole uri.
        for (Object pair : AppsFlyerManager.getDataInfo()) {
            attribution.put(((Object[]) pair)[0], ((Object[]) pair)[1]);
        }
        assertEquals(Map.of("room", "7", "campaign", "spring", "link", "irichph://open/lobby?room=7&campaign=spring"), attribution);

        set(AppsFlyerManager.class, null, "isInit", false);
        int logged = AppsFlyerLib.loggedEvents.size();
        AppsFlyerManager.SendEvent("af_login", "{}");
        set(AppsFlyerManager.class, null, "isInit", true);
        assertEquals(logged, AppsFlyerLib.loggedEvents.size());
    }

    @Test
    public void lineShareOpensThatPackagesChatPicker() throws Exception {
        launch(null);
        // The share intent targets LineAdapter.CLASS_NAME inside the given package and carries the
        // message as EXTRA_TEXT.
        LineAdapter.ShareMsg("jp.naver.line.android", "Join my table");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(LineAdapter.CLASS_NAME, share.getComponent().getClassName());
        assertEquals("jp.naver.line.android", share.getComponent().getPackageName());
        assertEquals("Join my table", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reviewFlowLaunchesOnceReviewInfoIsThere() throws Exception {
        launch(null);
        // OpenFiveStarRecommand and mReviewInfo are private static members, reached by reflection.
        Method open = AppActivity.class.getDeclaredMethod("OpenFiveStarRecommand");
        open.setAccessible(true);
        Field info = AppActivity.class.getDeclaredField("mReviewInfo");
        info.setAccessible(true);
        // The review info prepared during launch is kept so it can be put back after the null
        // case.
        Object prepared = info.get(null);
        ReviewManager.launchedFlows.clear();
        info.set(null, null);
        // With no review info, no review flow is launched.
        open.invoke(null);
        assertTrue(ReviewManager.launchedFlows.isEmpty());
        info.set(null, prepared);
        open.invoke(null);
        // With the info restored, exactly one flow is launched, on the running activity.
        assertEquals(Arrays.asList(activity), ReviewManager.launchedFlows);
    }
}
