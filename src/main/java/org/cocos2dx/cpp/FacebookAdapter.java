/*
 * Bridges the Facebook Android SDK to native game code through a single shared instance that
 * handles login, profile lookup, app-event logging and opening a page. Init must run before
 * anything else, since it stores the activity and creates the one callback manager that
 * onActivityResult forwards login results to. A login starts in startLoginFacebook and comes back
 * through the host activity's onActivityResult. The registered callback then asks the Graph API
 * for id and name and stores them with the token. The outcome reaches native code through
 * OnFBLoginResult, and the getters read whatever the last successful callback stored.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.json.JSONObject;

public class FacebookAdapter
{
	private static FacebookAdapter s_instance;
	private static String TAG = "FacebookAdapter";
	private final String FB_PAGE_URL = "https://www.facebook.com/";
	private Activity m_activity = null;
	private CallbackManager facebookCallbackManager = null;
	/**
	 * Together with userName and userToken, this is filled by the profile callback in Init and
	 * stays null until a login gets that far.
	 */
	private String userID = null;
	private String userName = null;
	private String userToken = null;

	private FacebookAdapter()
	{
	}

	/**
	 * Creates the instance on first use; the second null check inside the lock stops two racing
	 * callers from each building one.
	 */
	public static FacebookAdapter GetInstance(){
		if (s_instance == null)
		{
			synchronized (FacebookAdapter.class)
			{
				if (s_instance == null)
				{
					s_instance = new FacebookAdapter();
				}
			}
		}
		
		return s_instance;
	}
	
	public void onResume() {
	}
	
	/**
	 * Must be called from the host activity's onActivityResult after Init has created the callback
	 * manager. Requests that don't belong to the SDK are ignored, and SDK requests drive the login
	 * callback registered in Init.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(FacebookSdk.isFacebookRequestCode(requestCode))
		{
			facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
		}		
	}
	
	/**
	 * Only drops the reference, so the next GetInstance builds a fresh object with no activity,
	 * callback manager or user data, and Init must be called again.
	 */
	public static void DestoryInstance()
	{
		if(s_instance != null)
		{
			synchronized (FacebookAdapter.class)
			{
				s_instance = null;
			}
		}
	}
	
	public void Init(Activity activity){
		
		m_activity = activity;

		// The null check registers the login callback once, so calling Init again only swaps the
		// activity and does not stack duplicate callbacks.
		if(facebookCallbackManager == null)
		{
			facebookCallbackManager = CallbackManager.Factory.create();

			LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>(){
				@Override
				public void onSuccess(final LoginResult loginResult){
					Log.i(TAG, "onSuccess");

					// Login success is not reported by itself; the result waits for this
					// asynchronous profile request, so native code hears of success only after id
					// and name arrive.
					GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(JSONObject object, GraphResponse response) {

							// A failed profile request gives no object
							if(object == null) {
								OnFBLoginResult(false, "FB_LOGIN", "OnError(me request failed)");
								return;
							}
							String id = object.optString("id");
							String name = object.optString("name");								
							Log.i(TAG, "Call onCompleted:" +  id + "/" + name);

							// The token is kept even when the profile is incomplete, while id and
							// name are set only when both are non-empty. If either one is empty,
							// no result is sent to native code at all.
							userToken = loginResult.getAccessToken().getToken();
							
							if(id.isEmpty() || name.isEmpty())
								return;

							userID = id;
							userName = name;
							OnFBLoginResult(true, "FB_LOGIN", "SUCCESS");
						}
					});

					// Restricts the profile request to the two fields read above; optString yields
					// an empty string for any field that is missing from the reply.
					Bundle parameters = new Bundle();
					parameters.putString("fields", "id, name");
					request.setParameters(parameters);
					request.executeAsync();
				}

				@Override
				public void onCancel() {
					Log.i(TAG, "onCancel");

					OnFBLoginResult(false, "FB_LOGIN", "onCancel");
				}

				@Override
				public void onError(FacebookException e) {
					Log.i(TAG, "onError");

					// For example, an exception with message X reaches native code as OnError(X).
					OnFBLoginResult(false, "FB_LOGIN", String.format("OnError(%s)", e.getMessage()));
				}
			});
		}

		Log.e(TAG, " facebook sdk version: " + FacebookSdk.getSdkVersion());
	}
	
	/**
	 * Only starts the SDK login screen, using the activity stored by Init. The result returns
	 * through onActivityResult and the callback registered in Init.
	 */
	public void startLoginFacebook(boolean is_query_friend){

		List<String> permissions = new ArrayList<String>();
		permissions.add("email");
		permissions.add("public_profile");

		LoginManager.getInstance().logInWithReadPermissions(m_activity, permissions);
	}

	public int getFacebookLoginState()
	{
		return 0;
	}

	/**
	 * Logs szEvent with sumRevenue as its value to sum, then flushes at once rather than leaving
	 * the event to the SDK's batching. Without an activity nothing is sent.
	 */
	public void SendFBEvent(String szEvent, float sumRevenue){
		
		if(m_activity != null)
		{
			 AppEventsLogger logger = AppEventsLogger.newLogger(m_activity.getApplicationContext());		   
	         logger.logEvent(szEvent, sumRevenue);
	         logger.flush();
	         
	         Log.i(TAG, "Send FB event complete, event name :" + szEvent);
		}
		else
		{
			Log.e(TAG, "Send FB event fail");	
		}
	}
	
	public void OpenPage(String fbPageName)
	{
		
		if(m_activity == null || fbPageName.isEmpty())
		{
			Log.e(TAG, "OpenPage fail");	
			return;
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String uriStr = FB_PAGE_URL + fbPageName;
				
		try {

			PackageInfo packageInfo =  m_activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);			
			int versionCode = packageInfo.versionCode;

			if (versionCode >= 3002850) { //newer versions of fb app
				uriStr = "fb://facewebmodal/f?href=" + uriStr;

			} else { //older versions of fb app
				uriStr = "fb://page/" + fbPageName;
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "OpenPage exception" + e.getMessage());
		}

		Log.i(TAG, "OpenPage uriStr:  " + uriStr);
		
		intent.setData(Uri.parse(uriStr));
		m_activity.startActivity(intent);
	}
	
	public String getFacebookAccessToken(){

		Log.i(TAG, "getFacebookAccessToken" + userToken);

		return userToken;
	}

	public String getUserId(){

		Log.i(TAG, "getUserId" + userID);

		return userID;
	}
	
	public String getFacebookUserName()
	{
		Log.i(TAG, "getUserName" + userName);

		return userName;
	}

	public void logoutFacebook()
	{
		Log.i(TAG, "Facebook Logout in Adapter");
		LoginManager.getInstance().logOut();
	}

	public void SendFBPurchaseEvent(String currencyCode, String contentType, String contentID, float price)
	{
		Log.e(TAG, "SendFBPurchaseEvent: " + price);
		Bundle params = new Bundle();
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
		if(m_activity != null)
		{
			AppEventsLogger logger = AppEventsLogger.newLogger(m_activity.getApplicationContext());
			// Currency.getInstance throws IllegalArgumentException for an unknown ISO 4217 code.
			// BigDecimal.valueOf widens the float to double first, so 0.99f is logged as
			// 0.9900000095367432. With no activity, nothing is logged.
			logger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currencyCode),params);
			logger.flush();
		}
	}

	public void  FacebookGetFriends()
	{
		Log.e(TAG, "Unsupported get friends");
	}

	/**
	 * Implemented in native code; it receives the success flag, the event name FB_LOGIN and a
	 * status text such as SUCCESS, onCancel or OnError(message).
	 */
	private static native void OnFBLoginResult(boolean isSUCCESS, String strEvent, String szErrCode);
}
