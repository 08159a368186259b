/*
 * Hosts the Cocos2d-x game on Android and gives native engine code a large set of static entry
 * points. Each entry point forwards to the live activity held in s_instance/s_instanceApp, or to
 * an adapter singleton set up in onCreate. onCreate must run first: it publishes those static
 * references, initialises the adapters, sends a landscape window size to native code, asks for
 * missing media, storage or notification permissions and prepares the in-app review. Results
 * return to the engine through the native callbacks declared here. They come from Android result
 * callbacks, credential callbacks, a download-polling timer and blocking HTTP requests. A device
 * UUID is kept in a MediaStore image entry and in a JSON file in app storage, and onDestroy clears
 * the static references.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;
import androidx.credentials.exceptions.GetCredentialException;

import com.fensaria.ark.ArkUtil;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.cocos2dx.gcm.FcmRegister;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class AppActivity extends Cocos2dxActivity {
	private static final String TAG="AppActivity";
	/**
	 * Both references point at the same activity once onCreate has run. Static bridge methods that
	 * dereference either one throw a NullPointerException if called before onCreate or after
	 * onDestroy.
	 */
	public static Activity s_instance = null;
	public static AppActivity s_instanceApp = null;

	// Facebook control
	private static Vector 		m_fbFriendsVec = new Vector();

	// Version control
	private static DownloadManager.Query query = new DownloadManager.Query();
	/**
	 * The DownloadManager, the enqueued download id, the polling Timer and its task are shared
	 * between DownloadNewAPP and the timer thread it starts. Starting a new download cancels the
	 * previous timer, so only the latest id is polled.
	 */
	private static DownloadManager manager = null;
	private static long Id = 0;
	private static Timer timer = null;
	private static TimerTask task = null;
	/**
	 * Last computed download percentage. It is written on the timer thread and read by the
	 * runnable posted to the GL thread.
	 */
	private static int ApkDownloadProgress = 0;
	/**
	 * onActivityResult reports ApkInstallCancel to native code when a result with this request
	 * code comes back as RESULT_CANCELED.
	 */
	protected static final int REQUEST_CODE_USER_CANCEL_INSTALL = 20191216;
	// mail permission
	private static final int REQUEST_PERMISSION_CODE = 0;
	/**
	 * Request code for the GET_ACCOUNTS permission prompt, handled in onRequestPermissionsResult
	 * by calling RequestMail again on grant.
	 */
	private static final int REQUEST_PERMISSION_EMAIL = 1;
	/**
	 * Request code for the camera permission prompt. Its answer either opens or cancels the camera
	 * through UserPictureChanger.
	 */
	private static final int REQUEST_PERMISSION_CAMERA = 2;

	/**
	 * Asked for at startup below Android 13, and the permission isFolderPermission checks on those
	 * versions.
	 */
	static final String[] PERMISSIONS = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	/**
	 * Asked for at startup on Android 13+. checkPermissionResults also uses it: a denied first
	 * result only counts as failure when the request contained one of these.
	 */
	static final String[] PERMISSIONS_NECESSARY_33 = {
			Manifest.permission.READ_MEDIA_IMAGES,
			Manifest.permission.READ_MEDIA_VIDEO
	};
	/**
	 * Asked for alongside the media permissions on Android 13+, in the same single prompt.
	 */
	static final String[] PERMISSIONS_33 = {
			Manifest.permission.POST_NOTIFICATIONS,
	};
	public static final int READ_PERMISSION = 3;
	/**
	 * Set to true once the startup permission prompt has been answered, or at once when nothing
	 * needed asking. It records that the prompt finished, not that access was granted.
	 */
	static boolean isAskFolderPermission = false;
	/**
	 * Equal to REQUEST_PERMISSION_EMAIL (both 1). onActivityResult's check against that constant
	 * therefore also matches the account picker started with this code.
	 */
	private static final int REQUEST_CODE_EMAIL = 1;
	private static String PLAYER_EMAIL = "";
	private static String GOOGLE_CLIENT_KEY = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
	/**
	 * Holds the ID token from the last successful Google sign-in. It is set in handleSignIn before
	 * the success callback and returned by getGoogleAccessToken.
	 */
	private static String mGoogleToken = "";
	/**
	 * Used as both connect and read timeout, in milliseconds. The bind-ID POST uses this one; the
	 * custom-event POST has its own constant with the same value.
	 */
	private static final int BIND_ID_CONN_TIMEOUT = 5000;
	private static final int CUSTOM_EVENT_CONN_TIMEOUT = 5000;
	/**
	 * Filled asynchronously by the review-flow request made in onCreate. It stays null if that
	 * request fails, and OpenFiveStarRecommand then does nothing.
	 */
	private static ReviewInfo mReviewInfo = null;
	private static ReviewManager reviewManager = null;
	/**
	 * Created in onCreate and shared by both sign-in methods. Signing in before onCreate would
	 * dereference null.
	 */
	private static CredentialManager credentialManager = null;
	
	private FirebaseAnalytics mFirebaseAnalytics;

	protected void onCreate(final Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Published before the adapter Init calls below, each of which receives s_instance.
		AppActivity.s_instanceApp = this;
		s_instance = this;
		ArkUtil.init(this);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		
		// appsflyer 初始化
		AppsFlyerManager.Initialize(AppActivity.s_instance);

		UserPictureChanger.getInstance().Init(AppActivity.s_instance);

		ConfigAdapter.GetInstance().Init(AppActivity.s_instance);
		FacebookAdapter.GetInstance().Init(AppActivity.s_instance);
		PurchaseAdapter.GetInstance().Init(AppActivity.s_instance);
		GoogleAnalyticsAdapter.GetInstance().Init(AppActivity.s_instance);
		FcmRegister.GetInstance().Init(AppActivity.s_instance);
		UUIDManager.GetInstance().Init(AppActivity.s_instance);
		LineAdapter.Init(AppActivity.s_instance);
		WebGameActivity.Init(AppActivity.s_instance);
		PlayAssetDeliveryMgr.GetInstance().Init(s_instance);
		SettingManager.GetInstance().Init(s_instanceApp);

		// The credential manager is bound to this activity instance and replaced on every
		// onCreate.
		credentialManager = CredentialManager.create(s_instanceApp);

		// On Android 9+ the window may extend into the display cutout on the short edges, so the
		// fullscreen surface covers notch areas.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
			Log.v(TAG, "IS_SDK_28_Notch");
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(lp);
		}
		
		Point size = AppActivity.getDisplaySize(this.getWindowManager().getDefaultDisplay());
		int WIDTH = size.x;
		int HEIGHT = size.y;
		// The engine always gets the long side as width. A display reported as 1080x2340 gives
		// WIDTH 2340 and HEIGHT 1080.
		if (size.y > size.x) {
			WIDTH = size.y;
			HEIGHT = size.x;
		}
		
		// If the native library is not loaded, this throws UnsatisfiedLinkError, and the process
		// exits instead of going on without native code.
		try {
			nativeSetWindowSize(WIDTH, HEIGHT);
		}
		catch (UnsatisfiedLinkError e)
		{
			e.printStackTrace();
			System.exit(0);
		}

		hideNavigation();

		// Android 13+ collects any ungranted media-read and notification permissions. Older
		// versions collect only external-storage write. Everything missing is then requested in
		// one prompt.
		Log.i(TAG, "Build VERSION SDK_INT:" + String.valueOf(Build.VERSION.SDK_INT));
		// permission
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mPermissionList.clear();
			for (int i = 0; i < PERMISSIONS_NECESSARY_33.length; i++) {
				if (ContextCompat.checkSelfPermission(s_instance, PERMISSIONS_NECESSARY_33[i]) != PackageManager.PERMISSION_GRANTED) {
					mPermissionList.add(PERMISSIONS_NECESSARY_33[i]);
					Log.i(TAG, "mPermissionList:" + PERMISSIONS_NECESSARY_33[i]);
				}
			}

			// permission
			for (int i = 0; i < PERMISSIONS_33.length; i++) {
				if (ContextCompat.checkSelfPermission(s_instance, PERMISSIONS_33[i]) != PackageManager.PERMISSION_GRANTED) {
					mPermissionList.add(PERMISSIONS_33[i]);
					Log.i(TAG, "mPermissionList:" + PERMISSIONS_33[i]);
				}
			}

		} else {
			mPermissionList.clear();
			for (int i = 0; i < PERMISSIONS.length; i++) {
				if (ContextCompat.checkSelfPermission(s_instance, PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
					mPermissionList.add(PERMISSIONS[i]);
					Log.i(TAG, "mPermissionList:" + PERMISSIONS[i]);
				}
			}
		}

		// When every permission is already granted, no prompt is shown, so isAskFolderPermission
		// is set here instead of in onRequestPermissionsResult.
		if (!mPermissionList.isEmpty()) {//未授予的權限為空，表示都授予了
			// Request code 0 (REQUEST_PERMISSION_CODE) sends the answer to the startup branch of
			// onRequestPermissionsResult.
			String[] permissions = mPermissionList.toArray(new String[mPermissionList.size()]);
			// 請求权限方法
			ActivityCompat.requestPermissions(s_instance, permissions, REQUEST_PERMISSION_CODE);
			Log.i(TAG, "requestPermissions");
		} else {
			isAskFolderPermission = true;
		}

		// 接收appLink
		Uri deepLink = getIntent().getData();

		// A deep link that launched the activity is passed to native code as a string. Launches
		// without data pass nothing.
		if (deepLink != null) {
			setAppLinkUrl(deepLink.toString());
		}

		// prepare in-app review info
		reviewManager = ReviewManagerFactory.create(this);
		// Review info is fetched up front so OpenFiveStarRecommand can open the dialog later
		// without waiting on the network.
		Task<ReviewInfo> request = reviewManager.requestReviewFlow();
		request.addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				mReviewInfo = task.getResult();
			}
		});
	}

	// PAD
	public static String GetAssetPackPath(String assetPackName)
	{
		return PlayAssetDeliveryMgr.GetInstance().GetAssetPackPath(assetPackName);
	}

	/**
	 * Starts loading the named asset pack through PlayAssetDeliveryMgr. Progress is read back with
	 * GetDownloadProcess.
	 */
	public static void StartDownloadPackage(String assetPackName)
	{
		PlayAssetDeliveryMgr.GetInstance().LoadAssetPack(assetPackName);
	}

	public static float GetDownloadProcess()
	{
		return PlayAssetDeliveryMgr.GetInstance().GetDownloadProcess();
	}

	// Google Login
	public static String getGoogleAccessToken()
	{
		// Returns the token string, or the initial empty string when no Google sign-in has
		// succeeded in this process.
		return mGoogleToken;
	}

	/**
	 * Native callback shared by the bind-ID, lost-ID and session-token requests. eventID echoes
	 * the caller's id (0 for the session token), content is the response JSON or empty, and status
	 * is the HTTP code.
	 */
	private static native void onUUIDResponse(int eventID, String content, int status);

	public static void GoogleLogout() {
	}

	///////////////////////////////////////////////////MASTER///////////////////////////////////////////////////
	private static native void OnLowMemery();

	/**
	 * Receives the landscape-normalised display size computed in onCreate.
	 */
	public static native void nativeSetWindowSize(int deviceWidth, int deviceHeight);

	private static native void addAbsoluteSearchPath(String strSearchPath);

	private static native void setAppLinkUrl(String deepLinkUrl);

	/**
	 * Called on the credential executor's background thread, not the GL thread. type is always
	 * "Google_LOGIN".
	 */
	private static native void OnGoogleLoginResult(boolean bResult, String type, String responseMsg);
	/**
	 * Receives the Google account name picked in the account chooser opened by RequestMail.
	 */
	public static native void OnRequestMail(String str);
	/**
	 * Receives 0–100, always posted to the GL thread by the download-polling timer.
	 */
	private static native void DownloadApkProgress(int progress);
	private static native void ApkInstallCancel();

	///////////////////////////////////////////////////MASTER///////////////////////////////////////////////////
	public static void SignInGoogle(String webClientKey){
		// Goes straight to the unfiltered chooser. SignInGoogleFirst, which tries already
		// authorised accounts first, is not reached from this entry point.
		s_instanceApp.SignInGoogleNormal(webClientKey);
	}

	// Choose authenticated account
	public void SignInGoogleFirst(String webClientKey) {
		// Offers only accounts already authorised for this client ID. Any error, including having
		// no such account, falls back to SignInGoogleNormal with the same key, so the user still
		// gets a chooser.
		Log.i(TAG, "SignInGoogleFirst");
		GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
				.setFilterByAuthorizedAccounts(true)
				.setServerClientId(webClientKey)
				.build();
		GetCredentialRequest request = new GetCredentialRequest.Builder()
				.addCredentialOption(googleIdOption)
				.build();

		// Each call creates a new single-thread executor, so the callback, and through it the
		// native login result, runs on a background thread.
		credentialManager.getCredentialAsync(this, request, new CancellationSignal(), Executors.newSingleThreadExecutor(),
				new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
					@Override
					public void onResult(GetCredentialResponse result) {
						handleSignIn(result);
					}

					@Override
					public void onError(GetCredentialException e) {
						Log.e(TAG, "onError sign in first");
						SignInGoogleNormal(webClientKey);
					}
				});

	}

	// Choose account
	public void SignInGoogleNormal(String webClientKey) {
		// Shows every Google account on the device. An error here goes to handleFailure, which
		// reports the exception text to native code as a failed login.
		Log.i(TAG, "SignInGoogleNormal");
		GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
				.setFilterByAuthorizedAccounts(false) //キャンセルまたは失敗しても再サインインのアカウントが表示されるように
				.setServerClientId(webClientKey)
				.build();
		GetCredentialRequest request = new GetCredentialRequest.Builder()
				.addCredentialOption(googleIdOption)
				.build();

		credentialManager.getCredentialAsync(this, request, new CancellationSignal(), Executors.newSingleThreadExecutor(),
				new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
					@Override
					public void onResult(GetCredentialResponse result) {
						handleSignIn(result);
					}

					@Override
					public void onError(GetCredentialException e) {
						Log.e(TAG, "onError sign in normal");
						handleFailure(e);
					}
				});
	}

	public void handleFailure(GetCredentialException e) {
		Log.e(TAG, "google login error" + e.toString());
		OnGoogleLoginResult(false, "Google_LOGIN", e.toString());
	}

	/**
	 * Success needs a custom credential of the Google ID-token type. Its token is parsed and
	 * stored, then OnGoogleLoginResult(true) fires. A parse failure, another custom type, or a
	 * credential that is neither password nor custom reports failure with a reason string.
	 */
	public void handleSignIn(GetCredentialResponse result) {
		Log.i(TAG, "google login handleSignIn");
		// Handle the successfully returned credential.
		Credential credential = result.getCredential();

		if (credential instanceof PasswordCredential) {
			Log.i(TAG, "google login handleSignIn 2");
			PasswordCredential passwordCredential = (PasswordCredential) credential;
			String username = passwordCredential.getId();
			String password = passwordCredential.getPassword();
		} else if (credential instanceof CustomCredential) {
			Log.i(TAG, "google login handleSignIn 3");
			CustomCredential customCredential = (CustomCredential) credential;
			if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
				try {
					Log.i(TAG, "google login handleSignIn 4 : " + credential.toString());
					GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(customCredential.getData());
					Log.i(TAG, "get Token:" + googleIdTokenCredential.toString());
					Log.i(TAG, "get Token:" + googleIdTokenCredential.getIdToken().toString());
					// The token is stored before the success callback, so native code calling
					// getGoogleAccessToken from that callback already sees it.
					mGoogleToken = googleIdTokenCredential.getIdToken().toString();
					OnGoogleLoginResult(true, "Google_LOGIN", "SUCCESS");
				} catch (Exception e) {
					Log.e(TAG, "Received an invalid Google ID token response", e);
					OnGoogleLoginResult(false, "Google_LOGIN", e.toString());
				}
			} else {
				// Catch any unrecognized custom credential type here.
				Log.e(TAG, "Unexpected type of credential");
				OnGoogleLoginResult(false, "Google_LOGIN", "Unexpected type of credential");
			}
		} else {
			// Catch any unrecognized credential type here.
			Log.e(TAG, "Unexpected type of credential");
			OnGoogleLoginResult(false, "Google_LOGIN", "Unexpected type of credential");
		}
	}

	/**
	 * Events are dropped unless the environment read from WebEnvironment.xml is "production".
	 * dataJson must be a flat JSON object: {"level":"3","mode":"duel"} becomes a Bundle with two
	 * string entries.
	 */
	public void SendFirebaseEvent(String eventName, String dataJson) {
		String env = getProcessEnvironment();
		if (env.compareTo("production") != 0) {
			Log.i(TAG, "only send firebase event in production environment");
			return;
		}

		Log.i(TAG, "start send firebase app event");

		// If the JSON parses to null, the map check below skips it and the event is logged with an
		// empty bundle.
		Map<String, String> map = new Gson().fromJson(dataJson, new TypeToken<Map<String, String>>(){}.getType());
		Bundle bundle = new Bundle();
		if (map != null) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				Log.i(TAG, "bundle putString key:" + entry.getKey() + " value:" + entry.getValue());
				bundle.putString(entry.getKey(), entry.getValue());
			}
		}

		mFirebaseAnalytics.logEvent(eventName, bundle);
		Log.i(TAG, "send event [" + eventName + "] success");
	}

	/**
	 * Static bridge for native code. It needs a live s_instanceApp.
	 */
	public static void sendFirebaseEvent(String eventName, String dataJson) {
		s_instanceApp.SendFirebaseEvent(eventName, dataJson);
	}

	/**
	 * Tries getRealSize (full screen including system bars), then getSize, then the old
	 * getWidth/getHeight. It catches NoSuchMethodError at each step so runtimes missing a newer
	 * method still get a size.
	 */
	private static Point getDisplaySize(final Display display) {
		final Point point = new Point();
		try{
			display.getRealSize(point);
		}catch(NoSuchMethodError e1) {
			try{
				display.getSize(point);
			} catch (NoSuchMethodError e2) {
				point.x = display.getWidth();
				point.y = display.getHeight();
			}
		}
		return point;
	}
	
    /**
     * Clears the static references and tears down the adapter singletons. Static bridge methods
     * that dereference s_instance or s_instanceApp fail until the next onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
		s_instance = null;
		s_instanceApp = null;
		FacebookAdapter.DestoryInstance();
		UserPictureChanger.destroyInstance();
		
		ConfigAdapter.DestroyInstance();
		PurchaseAdapter.DestroyInstance();
		UUIDManager.DestoryInstance();
     }
    
    /**
     * Passes the system low-memory signal on to the engine after the framework's own handling.
     */
    @Override
	public void onLowMemory() {
    	Log.i(TAG, "onLowMemory !!!!!!!!!!!!!!!!!");
		super.onLowMemory();
		OnLowMemery();
	}
    
    /**
     * Resumes the Facebook adapter and then asks the VM for a garbage collection, which the VM may
     * ignore.
     */
    @Override
    protected void onResume() {
    	Log.i(TAG, "onResume");
    	super.onResume();
    	FacebookAdapter.GetInstance().onResume();
		System.gc();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * Every result goes to the Facebook, picture and purchase adapters whatever its request code,
     * before the codes handled in this class are checked.
     */
    @Override
       protected void onActivityResult(int requestCode, int resultCode, Intent data)
       {
           super.onActivityResult(requestCode, resultCode, data);
           // Facebook
           FacebookAdapter.GetInstance().onActivityResult(requestCode, resultCode, data);
		   UserPictureChanger.getInstance().OnActivityResult(requestCode, resultCode, data);
		   PurchaseAdapter.GetInstance().OnActivityResult(requestCode, resultCode, data);
		   // This matches the account picker started by RequestMail, because its request code
		   // equals this constant. The result data carries the chosen account name.
		   if(requestCode == REQUEST_PERMISSION_EMAIL && resultCode == RESULT_OK)
		   {
			   OnRequestMail(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
		   }

		   // A cancelled install is reported on the GL thread, like the other native callbacks
		   // posted from Java threads in this class.
		   if(requestCode == REQUEST_CODE_USER_CANCEL_INSTALL && resultCode == RESULT_CANCELED) {
			   Cocos2dxHelper.runOnGLThread(new Runnable() {
				   public void run() {
					   ApkInstallCancel();
				   }
			   });
		   }
       }


	//android 6.0 request permission
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) //權限回傳
	{
		// Three request codes arrive here: the startup batch (0), GET_ACCOUNTS (1) and camera (2).
		// For the startup batch the flag is set whatever the outcome, and checkPermissionResults
		// only decides what gets logged.
		if (requestCode == REQUEST_PERMISSION_CODE) {
			isAskFolderPermission = true;
			if (!checkPermissionResults(permissions, grantResults)) {

				Log.i(TAG, "權限未申請");
			}

		} else if (requestCode == REQUEST_PERMISSION_CAMERA) {
			// An empty grantResults array, which the platform sends when the prompt is
			// interrupted, is treated as a denial.
			if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				UserPictureChanger.getInstance().cancelCamera();
			}
			else {
				UserPictureChanger.getInstance().OnClickCamera();
			}
		} else if (requestCode == REQUEST_PERMISSION_EMAIL) {
			// On grant, RequestMail runs again; lacksPermission now passes, so the account picker
			// opens.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				RequestMail();
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	//報告權限獲取結果
	private boolean checkPermissionResults(@NonNull String[] permissions, @NonNull int[] grantResults) {
		// Looks only at grantResults[0]. Granted gives true. Denied gives false when the request
		// contained a media permission, for example on Android 13+. Denied otherwise gives true,
		// for example WRITE_EXTERNAL_STORAGE on older versions or POST_NOTIFICATIONS alone. An
		// empty array gives false.
		Log.i(TAG, "checkPermissionResults 1");
		if (grantResults.length > 0) {
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED ) {

				boolean isFolderPermissionDeny = false;
				List list = Arrays.asList(permissions);
				for(int index=0;index < PERMISSIONS_NECESSARY_33.length;index++)
				{
					if(list.contains(PERMISSIONS_NECESSARY_33[index]))
					{
						isFolderPermissionDeny = true;
						break;
					}
				}

				if(isFolderPermissionDeny){
					Log.i(TAG, "checkPermissionResults 2");
					return false;
				} else {
					Log.i(TAG, "checkPermissionResults 3");
					return true;
				}
			} else {
				Log.i(TAG, "checkPermissionResults 4");
				return true;
			}
		}

		Log.i(TAG, "checkPermissionResults 5");
		return false;
	}

	/**
	 * Opens this package's system settings page in a new task.
	 */
	public static void OPEN_APP_SETTINGS() {
		s_instanceApp.openAppSettings();
	}

	private void openAppSettings() {
		Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		s_instance.startActivity(intent);
	}

	// open 5-stars recommand
	private static void OpenFiveStarRecommand() {
		// Quietly does nothing when the review manager or the review info prepared in onCreate is
		// not available.
		if(reviewManager == null || mReviewInfo == null) {
			return;
		}

		Task<Void> flow = reviewManager.launchReviewFlow(s_instanceApp, mReviewInfo);
		flow.addOnCompleteListener(task -> {
			// The flow has finished. The API does not indicate whether the user
			// reviewed or not, or even whether the review dialog was shown. Thus, no
			// matter the result, we continue our app flow.
		});
	}

	/**
	 * On Android 7.1 and below it returns the live grant state. Newer versions return whether the
	 * startup prompt has completed.
	 */
	public static boolean IS_ASK_FOLDER_PERMISSION()
	{
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
			return IS_FOLDER_PERMISSION();
		else{
			return isAskFolderPermission;
		}
	}

	public static boolean IS_FOLDER_PERMISSION()
	{
		return s_instanceApp.isFolderPermission();
	}

	/**
	 * Checks the permission onCreate asks for on the running version: READ_MEDIA_IMAGES on Android
	 * 13+, WRITE_EXTERNAL_STORAGE below that.
	 */
	public boolean isFolderPermission() {
		int ret;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			ret = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES);
		}
		else {
			ret = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		Log.i(TAG, "isFolderPermission" + (ret == PackageManager.PERMISSION_GRANTED));
		return ret == PackageManager.PERMISSION_GRANTED;
	}

	// request the permission if it is not granted yet
	public boolean lacksPermission(String permission, int requestNum)
	{
		// Returns true when the permission is already held. Otherwise it starts the system prompt
		// with requestNum and returns false at once; the answer arrives later in
		// onRequestPermissionsResult, which must act on it.
		Log.i(TAG, "lacksPermission" + permission + " code " + Integer.toString(requestNum));

		if (ContextCompat.checkSelfPermission(s_instance, permission) != PackageManager.PERMISSION_GRANTED) {
			Log.i(TAG, "mPermissionList:" + permission);
			// 請求權限方法
			String[] requestPermissions = {permission};
			//這個觸發每個功能模塊的允許功能的彈出界面
			ActivityCompat.requestPermissions(s_instance, requestPermissions, requestNum);
			Log.i(TAG, "lacksPermission permissions fail ");
			return false;
		}

		return true;
	}

	/**
	 * Holds the startup permissions not yet granted. As an instance field it is initialised at
	 * construction, before onCreate fills it.
	 */
	private List<String> mPermissionList= new ArrayList<>();
	/**
	 * false means a prompt was shown. onRequestPermissionsResult then opens the camera or cancels
	 * through UserPictureChanger.
	 */
	public static boolean checkCameraPermission()
	{
		return s_instanceApp.lacksPermission(Manifest.permission.CAMERA, REQUEST_PERMISSION_CAMERA);
	}

	/**
	 * Works in two steps: without GET_ACCOUNTS it only requests the permission and returns, and
	 * the grant handler calls this method again.
	 */
	public static void RequestMail()
	{
		Log.i(TAG, "RequestMail");
		if(!s_instanceApp.lacksPermission(Manifest.permission.GET_ACCOUNTS, REQUEST_PERMISSION_EMAIL))
		{
			return;
		}


		// The chooser is restricted to accounts of type com.google. Its result returns through
		// onActivityResult to OnRequestMail.
		Intent intent = AccountPicker.newChooseAccountIntent(null, null,
				new String[]{"com.google"}, false, null, null, null, null);
		s_instance.startActivityForResult(intent, REQUEST_CODE_EMAIL);
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Immersive mode is applied again whenever the window regains focus, for example after a
		// dialog or after returning from another app.
		if(hasFocus) {
			hideNavigation();
		}
	}
	public Cocos2dxGLSurfaceView onCreateView() {
		Log.i(TAG, "onCreateView");
	    Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// RGB 5-6-5 colour without alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		
		return glSurfaceView;
	}
	 
	// immersive sticky fullscreen: hide status bar and nav bar
	private void hideNavigation()
	{
		// The LAYOUT flags let content draw under the system bars, HIDE_NAVIGATION and FULLSCREEN
		// hide them, and IMMERSIVE_STICKY lets a swipe show them briefly without clearing the
		// flags.
		int v = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		getWindow().getDecorView().setSystemUiVisibility(v);
	}

	/**
	 * Connection-state changes from native code go to both the purchase adapter and FCM
	 * registration.
	 */
	public static void OnConnected()
	{
		PurchaseAdapter.GetInstance().OnConnected();
		FcmRegister.GetInstance().OnConnected();
	}

	// send push registration id to server
	public static void SendPushNotification(String UID, int pushType){
		Log.i(TAG, "SendPushNotification in AppActivity");
		// Sends the FCM registration id currently held by FcmRegister, together with the given
		// user id and push type.
		FcmRegister.GetInstance().SendRegIdToServer(FcmRegister.GetInstance().getRegID(), UID, pushType);
	}

	public static void OnDisconnected()
	{
		PurchaseAdapter.GetInstance().OnDisconnected();
		FcmRegister.GetInstance().OnDisconnected();
	}
	
	/**
	 * The null check keeps a call after onDestroy from crashing. The application context is
	 * passed, not the activity.
	 */
	public static void vibrate(int msTime){
		if(s_instance != null)
			VibrationAdapter.vibrate(s_instance.getApplication(), msTime);
	}
	
	//////////////////////////////////////////////////////////////  Facebook Control  ////////////////////////////////////////////////////////////////////
	public static void startFacebookLogin(){
		Log.i(TAG, "startFacebookLogin");
		FacebookAdapter.GetInstance().startLoginFacebook(true);
	}
	public static int getFacebookLoginState(){
		return FacebookAdapter.GetInstance().getFacebookLoginState();
	}
	
	public static String getFacebookAccessToken(){
		Log.i(TAG, "getFacebookAccessToken");
		return FacebookAdapter.GetInstance().getFacebookAccessToken();
	}
	
	public static String getFacebookUserName(){
		Log.i(TAG, "getFacebookUserName");
		return FacebookAdapter.GetInstance().getFacebookUserName();
	}
	
	public static String getUserId_2(){
		Log.i(TAG, "getFacebookLc");
		return FacebookAdapter.GetInstance().getUserId();
	}

	public static void SendFBPurchaseEvent(String currency, String id, String name, float price)
	{
		FacebookAdapter.GetInstance().SendFBPurchaseEvent(currency, id, name, price);
	}
	
	public static void SendFBEvent(String eventName, float value)
	{
		Log.i(TAG, "SendFBEvent" + eventName);
		FacebookAdapter.GetInstance().SendFBEvent(eventName , value);
	}

	public static void OpenFBPage(String url)
	{
		FacebookAdapter.GetInstance().OpenPage(url);
	}
	
	public static void FacebookLogout(){
		Log.i(TAG, "Facebook Logout in AppActivity");
		FacebookAdapter.GetInstance().logoutFacebook();
	}
	
	
	/**
	 * Any failure, including a null s_instance after onDestroy, is caught and gives an empty
	 * string.
	 */
	public static String getVersion()
	{
		try {
			return s_instance.getPackageManager().getPackageInfo(s_instance.getPackageName(), 0).versionName;
		}
		catch(Exception e) {
			Log.i(TAG, "getVersion exception");
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Any failure, including a null s_instance, is caught and gives 0.
	 */
	public static int getVersionCode() {
		try {
			return s_instance.getPackageManager().getPackageInfo(s_instance.getPackageName(), 0).versionCode;
		}
		catch(Exception e) {
			Log.i(TAG, "getVersionCode exception");
			e.printStackTrace();
		}
		return 0;
	}

	public static String getPackageString() {
		return s_instance.getPackageName();
	}
	
	public static String getOSVersion()
	{
		return Integer.toString(Build.VERSION.SDK_INT);
	}
	
	///////////////////////////////////////////////////////////  User Picture  ////////////////////////////////////////////////////////////
	
	public static void PickAndClipImage(int resolutionX, int resolutionY) {
		
		UserPictureChanger.getInstance().PickAndClipImage(resolutionX, resolutionY);
	}
	
	public static void PickImageFromGallery()	{
		UserPictureChanger.getInstance().PickImageFromGallery();
	}
	
	public static String getDeviceModel(){
		return Build.MODEL;
	}
	
	////////////////////////////////////////////////////////////////  Purchase ////////////////////////////////////////////////////////
	
	public static boolean Purchase(final String id, final String orderId)
	{
		// Returns whatever PurchaseAdapter reports for starting the purchase. The Google Play flow
		// in PurchaseByGooglePlay below is a separate path.
		return PurchaseAdapter.GetInstance().PurchaseFromNative(id, orderId);
	}
	
	public static void PurchaseByGooglePlay(final String id, final String orderId)
	{
		PurchaseAdapter.GetInstance().StartPurchaseV2(id, orderId);
	}

	public static void CheckPurchase() {
		PurchaseAdapter.GetInstance().CheckPurchase();
	}

	public static void ConsumeItem(final String consumeItem) {
		PurchaseAdapter.GetInstance().ConsumeItem(consumeItem);
	}

	public static void HasConsumeItem() {
		PurchaseAdapter.GetInstance().HasConsumeItem();
	}

	public static boolean GetHasConsumeItem() {
		return PurchaseAdapter.GetInstance().GetHasConsumeItem();
	}

	// get ad id
	public static String GetAdvertisingId(){
		// This method and the two below return fixed constants; no device identifier is read.
		return "00000000-0000-0000-0000-000000000000";
	}

	// get sid
	public static String GetIMEIromDevice(){
		return "000000000000000";
	}

	// get mac id
	public static String getMacAddress(){
		return "00:00:00:00:00:00";
	}

	// get app name
	public static String GetAPPName(){
		// This name string picks the MediaStore UUID names, the APK file name in DownloadNewAPP
		// and the URL group in GetSessionTokenUrl. Those branches compare it with == against
		// literals, which matches because identical string literals are interned.
		return "iRichPH";
	}

	//////////////////////////////////////////////////////////////  Google Analytics Control  ////////////////////////////////////////////////////////////////////
	
	public static void SendGoogleAnalyticsViewTracker( final String id )
	{
		GoogleAnalyticsAdapter.GetInstance().SendViewTracker(id);
	}
	
	public static void SendGoogleAnalyticsEventTracker( final String category, final String action, final String label, final int value )
	{
		GoogleAnalyticsAdapter.GetInstance().SendEventTracker(category, action, label, value);
	}
	
	public static void SetGoogleAnalyticsUserID( final int userID )
	{
		GoogleAnalyticsAdapter.GetInstance().SetUserID(userID);
	}

	// send event tracked message to firebase
	public static void SendGoogleAnalyticsFirebaseEvent( final String eventName, final String dataJson)
	{
		// Routed to Firebase, so the same production-only filter applies.
		sendFirebaseEvent(eventName, dataJson);
	}
	//////////////////////////////////////////////////////////////  Utility Control  ////////////////////////////////////////////////////////////////////
	
	public static void Share()
	{
		// Opens the system share sheet with a fixed subject and text. It does nothing after
		// onDestroy has cleared s_instance.
		if(s_instance != null)
		{
		    //intent分享類別為Text，打開Android內建選單讓用戶分享
			Intent intent = new Intent(Intent.ACTION_SEND);
	        intent.setType("text/plain");
	        intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
	        intent.putExtra(Intent.EXTRA_TEXT, "I would like to share this with you...");
	        s_instance.startActivity(Intent.createChooser(intent, "分享"));
		}
	}


	/** 给定一个包名,判断此APP是否安装了 */
	public static boolean CheckAppIsInstalled(String uri) {
		// Takes a package name. Only NameNotFoundException counts as not installed.
		PackageManager pm = s_instance.getPackageManager();
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			Log.i(TAG, uri);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	/**
	 * Starts the package's launch activity with the userName and checkKey extras. It does nothing
	 * when the package is missing.
	 */
	public static void LaunchApp(String packageName, String userName, String checkKey) {
		Log.i(TAG, "LaunchApp");
		boolean isInstalled = CheckAppIsInstalled(packageName);
		if (isInstalled) {
			final PackageManager packageManager = s_instance.getPackageManager();
			Intent intent = packageManager.getLaunchIntentForPackage(packageName);
			intent.putExtra("userName", userName);
			intent.putExtra("checkKey", checkKey);
			s_instance.startActivity(intent);
			Log.i(TAG, "startActivity");
		}
	}

	/**
	 * Returns false for a null or empty uri, and for any exception while starting the activity,
	 * such as no app handling the uri.
	 */
	public static boolean LaunchAppByUri(String uri){
		try {
			if (uri == null || uri.isEmpty()) {
				Log.i(TAG, "LaunchAppByUri: null uri");
				return false;
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(uri));
			s_instance.startActivity(intent);
		}catch (Exception err){
			err.printStackTrace();
			return false;
		}

		return true;
	}
	
	//////////////////////////////////////////////////////////////  UUID Control  ////////////////////////////////////////////////////////////////////
	// get Device UUID
	public static String GetDevicePath()
	{
		return UUIDManager.GetInstance().GetDevicePath();
	}
	
	public static String GetAppPath()
	{
		return UUIDManager.GetInstance().GetAppPath();
	}

	/**
	 * Returns the exact text of the MediaStore UUID entry, or the literal "NULL" when no entry
	 * exists or it cannot be read. fireCustomEventToRemoteService parses this text as JSON with a
	 * deviceStorageInstallationID field.
	 */
	public static String GetDeviceUUID(){
		Log.i(TAG, "[JAVA] GetDeviceUUID");
		String androidUUID = s_instanceApp.readMediastoreUUIDFile();
		if(androidUUID != null){
			Log.i(TAG, "[JAVA] GetDeviceUUID: " + androidUUID);
			return androidUUID;
		} else {
			return "NULL";
		}
	}

	// write all to local file
	public static boolean writeAllToFile(File originFile, String content) {
		// Replaces the whole file with the string's bytes in the platform default charset. Any
		// exception gives false.
		try {
			FileOutputStream fos = new FileOutputStream(originFile);
			fos.write(content.getBytes());
			fos.close();
		} catch (Exception e) {
			Log.d(TAG, "[JAVA] writeAllToFile Err:" + e);
			return false;//運行異常
		}
		Log.d(TAG, "[JAVA] writeAllToFile :" + content);
		return true;
	}

	// get UUID from AppStorage
	public static String GetUUIDFromAppStorage() throws IOException {
		// Reads DeviceUniqueID.json from the files directory and joins its lines without
		// separators. A missing file gives "", and read errors propagate as IOException.
		String txt = "";

		File f = new File(s_instanceApp.getFilesDir(), "DeviceUniqueID.json");
		if (f.exists()){
			FileInputStream fis = new FileInputStream(f);
			DataInputStream in = new DataInputStream(fis);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			StringBuilder contentBuilder = new StringBuilder();
			while ((strLine = br.readLine()) != null) {
				contentBuilder.append(strLine);
			}
			txt = contentBuilder.toString();
			br.close();
		}else{
			Log.d(TAG, "[JAVA] UUID file not exist");
		}

		Log.d(TAG, "[JAVA] Read UUIDFromAppStorage:" + txt);
		return txt;
	}

	// save UUID to AppStorage
	public static void SaveUUIDAppStorage(String InstallationID, String DeviceID) throws IOException {
		// Writes a JSON object with deviceID and appStorageInstallationID to DeviceUniqueID.json,
		// replacing earlier content. GetUUIDFromAppStorage reads the same file.
		Map<String, String> jsonMap = new HashMap<>();
		File file = new File(s_instanceApp.getFilesDir().getAbsolutePath() + File.separator + "DeviceUniqueID.json");
		if (!file.exists()){
			try {
				file.createNewFile();
			}catch (Exception ignored){}
		}

		jsonMap.put("deviceID", DeviceID);
		jsonMap.put("appStorageInstallationID", InstallationID);

		Gson gsonObj = new Gson();
		String jStringfromMap = gsonObj.toJson(jsonMap);

		Log.i(TAG, "[JAVA] SaveUUIDAppStorage: " + jStringfromMap);
		writeAllToFile(file, jStringfromMap);
	}

	// save UUID to DeviceStorage
	public static void SaveUUIDDeviceStorage(String InstallationID, String DeviceID) {
		// Writes the MediaStore entry only while folder permission is currently granted. Otherwise
		// it logs the source line number of this method from a fresh stack trace and does nothing.
		Log.i(TAG, "[JAVA] SaveUUIDDeviceStorage");

		boolean bDeviceStorage = IS_FOLDER_PERMISSION();
		if(bDeviceStorage == false){
			StackTraceElement[] elements = new Exception().getStackTrace();
			Log.e(TAG, "[TEST][AVA]無法取得DeviceStroage AppActivity - DeviceUniqueIDManager]-" + elements[0].getLineNumber());
		}

		if(bDeviceStorage){
			WriteMediastoreUUIDFile(DeviceID);
		}
	}

	/**
	 * Scans every external MediaStore file whose MIME type is that of the jpg extension. It
	 * returns the content URI of the first whose display name equals the app's UUID name, with or
	 * without ".jpg", or null when none matches.
	 */
	public Uri FindFileIsExists() {
		// get MediaStore data
		Uri mediaUri = MediaStore.Files.getContentUri("external");

		// check UUID file exist
		String[] projection = new String[]{
				MediaStore.Files.FileColumns._ID,
				MediaStore.MediaColumns.DATA,
				MediaStore.Files.FileColumns.DISPLAY_NAME};

		// MimeTypeMap maps "jpg" to "image/jpeg", the type WriteMediastoreUUIDFile gives the
		// entry.
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg");

		String selection = MediaStore.Files.FileColumns.MIME_TYPE + "=?";
		String[] selectionArgs = new String[]{type};

		Cursor cursor = getContentResolver().query(
				mediaUri, projection, selection, selectionArgs, null);

		Uri uri = null;
		Log.d(TAG, "cursor.count():" + cursor.getCount());
		while (cursor.moveToNext()) {
			@SuppressLint("Range") String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
			Log.d(TAG, "cursor filePath:" + filePath);

			String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
			Log.d(TAG, "cursor displayName:" + displayName);

			// The name is chosen again for every row from GetAPPName, which always returns the
			// same value, so every row is compared with the same name.
			String UUIDNAME = UUID_DISPLAY_NAME;

			if (GetAPPName() == "iRich") {
				UUIDNAME = UUID_DISPLAY_NAME;
			} else if (GetAPPName() == "BEsT") {
				UUIDNAME = UUID_DISPLAY_NAME_2ND;
			} else if (GetAPPName() == "iRichPH") {
				UUIDNAME = UUID_DISPLAY_NAME_3RD;
			} else if (GetAPPName() == "iRichIV") {
				UUIDNAME = UUID_DISPLAY_NAME_4TH;
			}

			// Both forms are accepted, so the entry is found whether its display name keeps the
			// .jpg suffix or not.
			if (displayName != null
					&& (displayName.equals(UUIDNAME + ".jpg") || displayName.equals(UUIDNAME))) {
				long id = cursor.getLong(cursor
						.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
				Log.d(TAG, "cursor id:" + id);

				// The row id is appended to the files collection URI, and the cursor is closed
				// before the early return.
				uri = ContentUris.withAppendedId(mediaUri, id);
				cursor.close();
				return uri;
			}
		}
		cursor.close();

		return uri;
	}

	public static String getMediaPath() {
		return s_instanceApp.GetMediaPath();
	}

	/**
	 * Runs the same scan as FindFileIsExists but returns the match's DATA path with "<name>.jpg"
	 * removed, which leaves its directory with a trailing separator. For example,
	 * /storage/emulated/0/Pictures/<name>.jpg becomes /storage/emulated/0/Pictures/. No match
	 * gives "".
	 */
	public String GetMediaPath(){
		String storagePath = "";

		// get MediaStore data
		Uri mediaUri = MediaStore.Files.getContentUri("external");
		// check UUID file exist
		String[] projection = new String[]{
				MediaStore.Files.FileColumns._ID,
				MediaStore.MediaColumns.DATA,
				MediaStore.Files.FileColumns.DISPLAY_NAME};

		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg");

		String selection = MediaStore.Files.FileColumns.MIME_TYPE + "=?";
		String[] selectionArgs = new String[]{type};

		Cursor cursor = this.getContentResolver().query(
				mediaUri, projection, selection, selectionArgs, null);

		Log.d(TAG, "cursor.count():" + cursor.getCount());
		while (cursor.moveToNext()) {
			String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
			Log.d(TAG, "cursor filePath:" + filePath);
			String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
			Log.d(TAG, "cursor displayName:" + displayName);

			String UUIDNAME = UUID_DISPLAY_NAME;

			if (GetAPPName() == "iRich") {
				UUIDNAME = UUID_DISPLAY_NAME;
			} else if (GetAPPName() == "BEsT") {
				UUIDNAME = UUID_DISPLAY_NAME_2ND;
			} else if (GetAPPName() == "iRichPH") {
				UUIDNAME = UUID_DISPLAY_NAME_3RD;
			} else if (GetAPPName() == "iRichIV") {
				UUIDNAME = UUID_DISPLAY_NAME_4TH;
			}

			if (displayName != null
					&& (displayName.equals(UUIDNAME + ".jpg") || displayName.equals(UUIDNAME))) {
				cursor.close();
				// A match whose path lacks the ".jpg" suffix is returned unchanged, as the full
				// file path.
				return filePath.replace(UUIDNAME + ".jpg", "");
			}
		}
		cursor.close();
		return storagePath;
	}

	/**
	 * Creates the UUID image entry when none exists, then writes the UUID's UTF-8 bytes into it;
	 * an existing entry is overwritten in place. Exceptions are printed and swallowed, so callers
	 * get no failure signal.
	 */
	private static void WriteMediastoreUUIDFile(String newUUID){
		Uri uri = s_instanceApp.FindFileIsExists();

		if (uri == null) {
			try {
				ContentValues values = new ContentValues();
				// The bucket and display names come in pairs chosen by app name. The display name
				// set here is the one FindFileIsExists and GetMediaPath search for later.
				if (GetAPPName() == "iRich") {
					values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, s_instanceApp.UUID_TITLE_NAME);
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, s_instanceApp.UUID_DISPLAY_NAME);
				} else if (GetAPPName() == "BEsT") {
					values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, s_instanceApp.UUID_TITLE_NAME_2ND);
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, s_instanceApp.UUID_DISPLAY_NAME_2ND);
				} else if (GetAPPName() == "iRichPH") {
					values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, s_instanceApp.UUID_TITLE_NAME_3RD);
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, s_instanceApp.UUID_DISPLAY_NAME_3RD);
				} else if (GetAPPName() == "iRichIV") {
					values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, s_instanceApp.UUID_TITLE_NAME_4TH);
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, s_instanceApp.UUID_DISPLAY_NAME_4TH);
				}

				values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				// A new row is inserted into the external images collection, and its returned URI
				// is opened for writing.
				uri = s_instanceApp.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
				);

				OutputStream stream = s_instanceApp.getContentResolver()
						.openOutputStream(uri);
				stream.write(newUUID.getBytes(Charset.forName("UTF-8")));
				stream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} else {
			// An existing entry is reused, so each device keeps one UUID entry per app name.
			try {
				OutputStream stream = s_instanceApp.getContentResolver()
						.openOutputStream(uri);
				stream.write(newUUID.getBytes(Charset.forName("UTF-8")));
				stream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Finds the entry with FindFileIsExists and decodes its bytes as UTF-8. It returns null when
	 * there is no entry or reading fails.
	 */
	private String readMediastoreUUIDFile(){
		Uri uri = FindFileIsExists();

		String strResult = null;
		if(uri != null)
		{
			try {
				InputStream stream = getContentResolver().openInputStream(uri);
				// The buffer is sized from available() and filled with a single read() call.
				byte[] b = new byte[stream.available()];
				stream.read(b);
				stream.close();
				String readUUID = new String(b, "UTF-8");
				strResult = readUUID;
				Log.d(TAG, "readUUID:" + readUUID);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return strResult;
	}

	//////////////////////////////////////////////////////////////  Facebook  ////////////////////////////////////////////////////////////////////
	public static void FacebookGetFriends() {
		// The friends request runs on the UI thread, because this bridge is called from native
		// code.
		s_instance.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	Log.i(TAG, "[FB][runOnUiThread]FacebookGetFriends");
	        	FacebookAdapter.GetInstance().FacebookGetFriends();
	        }
	    });
	}

	public static void SendFBInviteFriends( String[] vec, int size  ) {
		Log.i(TAG, "[FB][runOnUiThread]SendFBInviteFriends vec size" + size);
		// Only the first size entries of vec are copied, and size must not exceed vec.length. The
		// shared vector is cleared first, so it holds only this call's friends.
		m_fbFriendsVec.clear();
		for(int i=0;i<size;i++) {
			m_fbFriendsVec.add(vec[i]);
		}
		
		s_instance.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	Log.i(TAG, "[FB][runOnUiThread]SendFBInviteFriends");
	        }
	    });
	}

	public static void PostToFBWall(final String message, final String name, final String caption, final String description, final String link) 
	{
		s_instance.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	Log.i(TAG, "[FB][runOnUiThread] PostToFBWall");
	        }
	    });
	}

	
	// local notification
	public static void AddNoticfy(String title , String info , int intervalMillis , int Id, int inSeconds) {
		// Packs the notification into JSON for Cocos2dxAlarmManager. For example, arguments
		// (title, info, 60000, 7, 0) give one one-shot notification with id 7 and triggerOffset
		// 60000.
		Log.i(TAG, "AddNoticfy");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("ticker", info);//提示
			jsonObject.put("title", title);//标题
			jsonObject.put("text", info);//正文
			// inSeconds of 0 or less marks the notification as one-shot. A positive value is
			// stored unchanged as intervalAtMillis, and intervalMillis becomes triggerOffset.
			if(inSeconds <= 0) {
				jsonObject.put("tag", "once");//只显示一次
			}else {
				jsonObject.put("intervalAtMillis",inSeconds);//周期发送时间
			}
			jsonObject.put("triggerOffset",intervalMillis);//延迟时间
			jsonObject.put("id", Id);//通知的id ， 例如 通知栏就是 相同的id只会显示一个
			jsonObject.put("packageName",AppActivity.class.getName());//发送的包名
		
			Cocos2dxAlarmManager.alarmNotify(s_instance, jsonObject.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	public static void CancelNotify(int UniqueId) {
		Log.i(TAG, "CancelNotify");
		Cocos2dxAlarmManager.cancelNotify(s_instance, UniqueId);
	}

	// check network status
	public static boolean IsNetworkConnected() {
		// Returns true only when an active network exists and its type is Wi-Fi, mobile or
		// Ethernet.
		Log.i(TAG, "IsNetworkConnected");
		ConnectivityManager cm =
				(ConnectivityManager)s_instance.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm != null) {
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			List<Integer> networkTypes = new ArrayList<Integer>();
			networkTypes.add(ConnectivityManager.TYPE_WIFI);
			networkTypes.add(ConnectivityManager.TYPE_MOBILE);

			// TYPE_ETHERNET is read by reflection. If the field is missing, Ethernet is left out
			// of the list; an access error is rethrown unchecked.
			try {
				final Class reflectClass = ConnectivityManager.class;
				Field ethernetConstantField = reflectClass.getDeclaredField("TYPE_ETHERNET"); //the Field.
				final int ethernetConstant = ethernetConstantField.getInt(null);
				networkTypes.add(ethernetConstant);
			} catch (NoSuchFieldException e) {
				//nothing to add
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}

			if (networkInfo != null && networkTypes.contains(networkInfo.getType())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Gives the default locale's string form, for example "en_US", or "" on error.
	 */
	public static String GetDeviceLocale() {
		try
		{
			Locale deviceLanguage = Locale.getDefault();
			return deviceLanguage.toString();
		}
		catch (Exception e) {
			Log.e(TAG,"GetDeviceLocaleError:" + e.toString());
			return "";
		}
	}

	/**
	 * Gives the country part of the configuration locale, for example "US", or "" on error.
	 */
	public static String GetDeviceCountryCode() {
		try
		{
			Context context = getContext();
			Configuration config = context.getResources().getConfiguration();
			Locale locale = config.locale;
			String countryCode = locale.getCountry();
			return countryCode;

		}
		catch (Exception e) {
			Log.e(TAG,"GetDeviceCountryCodeError:" + e.toString());
			return "";
		}
	}

	// open phone dial app
	public static boolean CALL_PHONENUM(String phoneNum) {
		// ACTION_DIAL opens the dialer with the number filled in and places no call. An empty
		// number does nothing and still returns true.
		Log.i(TAG, "Call CALL_PHONENUM :" + phoneNum);
		boolean sucRet = true;
		try {
			if(!TextUtils.isEmpty(phoneNum))
			{
				String strPhoneNum = "tel:" + phoneNum;
				s_instance.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(strPhoneNum)));
			}
		}catch(Exception ee)
		{
			sucRet = false;
			Log.e(TAG, "Error Message:" + ee.getMessage());
		}
		return sucRet;
	}

	// copy to Clipboard
	public static boolean COPY_TO_CLIPBOARD(final String strCliptxt) {
		// Returns true as soon as the helper thread starts. The copy itself happens later on the
		// UI thread, and its errors are only logged.
		Log.d(TAG, "COPY_TO_CLIPBOARD " + strCliptxt);

		boolean sucRet = true;

		try {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try  {
						s_instance.runOnUiThread(new Runnable() {
							public void run() {
								//複製到剪貼簿
								ClipboardManager clipboard = (ClipboardManager)s_instance.getSystemService(Context.CLIPBOARD_SERVICE);
								ClipData textCd = ClipData.newPlainText("text", strCliptxt);
								clipboard.setPrimaryClip(textCd);
							}
						});
					} catch (Exception ee) {
						Log.e(TAG,"Error Message:"+ee.getMessage());
					}
				}
			});
			thread.start();
		}catch(Exception ee) {
			sucRet = false;
			Log.e(TAG,"Error Message:"+ee.getMessage());
		}

		return sucRet;
	}

	// get Clipboard data
	public static String GetClipboard() {
		// An empty clipboard or a non-text first item makes the chain throw. The exception is
		// swallowed, so the result is "".
		Log.d(TAG, "GetClipboard ");
		//將剪貼簿資料
		String clipStr = "";
		try
		{
			ClipboardManager clipboard = (ClipboardManager)s_instance.getSystemService(Context.CLIPBOARD_SERVICE);
			clipStr = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
		}catch (Exception ee)
		{
		}

		return clipStr;
	}

	// open Web Url
	public static void CUSTOMER_SERVICE_URL(String URL_Path) {
		// Opens the URL in whatever app handles ACTION_VIEW. An empty path is ignored.
		Log.i(TAG, "Call CUSTOMER_SERVICE_URL :" + URL_Path);
		if(!TextUtils.isEmpty(URL_Path)) {
			Intent viewIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(URL_Path));
			s_instance.startActivity(viewIntent);
		}
	}

	// open App on Market
	public static void openRatings()
	{
		Log.i(TAG, "Android - openRatings");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id="+getPackageString()));
		s_instance.startActivity(intent);
	}

	// Download APK
	public static void DownloadNewAPP() {
		// Enqueues the APK URL from ConfigAdapter with DownloadManager into the public Downloads
		// folder, under a name chosen by GetAPPName. It then polls the download's progress on a
		// Timer every 500 ms.
		Log.i(TAG, "Android - DownloadAPK");
		Log.i(TAG, "Android - DownloadAPK - URL = " + ConfigAdapter.GetDownloadAppUrl());
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(ConfigAdapter.GetDownloadAppUrl()));
		request.allowScanningByMediaScanner();
		request.setVisibleInDownloadsUi(true);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

		// This default description and file name stay in use when GetAPPName matches none of the
		// branches below.
		String UUIDNAME = "iRich";

		if (GetAPPName() == "iRich") {
			request.setDescription(UUIDNAME);
			request.setTitle("Downloading " + UUIDNAME);
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
					UUIDNAME + ".apk");
		} else if (GetAPPName() == "BEsT") {
			UUIDNAME = "BET 777";
			request.setDescription(UUIDNAME);
			request.setTitle("Downloading " + UUIDNAME);
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
					"BEsT.apk");
		} else if (GetAPPName() == "iRichPH") {
			UUIDNAME = "iRichPH";
			request.setDescription(UUIDNAME);
			request.setTitle("Downloading " + UUIDNAME);
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, UUIDNAME + ".apk");
		} else if (GetAPPName() == "iRichIV") {
			UUIDNAME = "iRichIV";
			request.setDescription(UUIDNAME);
			request.setTitle("Downloading " + UUIDNAME);
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, UUIDNAME + ".apk");
		}

		manager = (DownloadManager) s_instance.getSystemService(Context.DOWNLOAD_SERVICE);
		Id = manager.enqueue(request);
		// The download id is saved synchronously under preferences "downloadapk" and key "apk", so
		// it survives a process restart.
		s_instance.getSharedPreferences("downloadapk", MODE_PRIVATE).edit().putLong("apk",Id).commit();
		Log.d(TAG, "Start Download APK:" + Id + " ...");
		
		query= new DownloadManager.Query();
		// An earlier polling timer is stopped, so only the newest download reports progress.
		if (timer != null) timer.cancel();
		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				Cursor cursor = manager.query(query.setFilterById(Id));
				if (cursor != null && cursor.moveToFirst()) {
					// Success reports 100 and stops the timer. Failure stops it without a native
					// callback, and the percentage below is still sent once more.
					if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
						Cocos2dxHelper.runOnGLThread(new Runnable() {
							public void run() {
								DownloadApkProgress(100);
							}
						});
						timer.cancel();
					} else if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
						timer.cancel();
					}
					// The percentage is bytes so far / total × 100, truncated. For example,
					// 23,456,789 of 50,000,000 bytes gives 46.
					ApkDownloadProgress = (int) (cursor.getDouble(cursor
							.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
							/ cursor.getDouble(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
							* 100);
					// 正在下载
					Cocos2dxHelper.runOnGLThread(new Runnable() {
						public void run() {
							// Values of 95 or more are reported as 100, so native code can see 100
							// before the status turns successful. For example, 47,600,000 of
							// 50,000,000 bytes gives 95 and reports 100.
							if (ApkDownloadProgress >= 95) {
								DownloadApkProgress(100);
							} else {
								DownloadApkProgress(ApkDownloadProgress);
							}
						}
					});
				}
				cursor.close();
			}
		};
		// Polls the download every 500 ms, starting at once, until it succeeds or fails, which
		// cancels the timer and ends its thread.
		timer.schedule(task, 0, 500);
	}
	
	/**
	 * Reads the file line by line and prints each line to standard output. A missing file or a
	 * read error is printed, not thrown.
	 */
	public String keepFile(String filePath) { // 輸出檔案, retVal為抓取到檔案

        String retVal = null;
		try { // 並用BufferedReader來輔助讀取檔案
            FileReader fileReader = new FileReader(filePath);
            BufferedReader reader = new BufferedReader(fileReader);
            while ((retVal = reader.readLine()) != null) {
                System.out.println(retVal);
            }
            reader.close();
        } catch (FileNotFoundException ex) {
            System.out.println("Unable to open file '" + filePath + "'");
        } catch (IOException ex) {
            System.out.println("Error reading file '" + filePath + "'");
        }
		return retVal;
    }
	
	/**
	 * Deletes every top-level entry of the app data directory (the parent of the cache directory)
	 * except UserDefault.xml and Version.plist, which are kept there and in the files directory,
	 * whose other entries go. This happens only when checkIsNeedClear finds no idcurl2.json.
	 */
	public void ClearOldResource() {
		
		// Both kept files are read and logged before anything is deleted.
		String userDefault = keepFile(getFilesDir() + "/UserDefault.xml");
		String versionPlist = keepFile(getFilesDir() + "/Version.plist");
		
		Log.i(TAG, "UserDefault Content:" + userDefault); // 輸出檔案內容
		Log.i(TAG, "VersionPlist Content:" + versionPlist); // 輸出檔案內容
		
        File file = getCacheDir();
        // dir is the app's data directory, the parent of the cache directory, so cache, files and
        // every other top-level folder there are visited.
        File dir = new File(file.getParent()); // 定義檔案路徑		
		boolean checkFile = checkIsNeedClear();
        if (checkFile && dir.exists()) { // 首先判斷目錄是否存在
			for (String oldFile: dir.list()) {
				if(oldFile.equals("UserDefault.xml")) continue;
				if(oldFile.equals("Version.plist")) continue;
				// The files directory itself is not removed. Only its entries other than the two
				// kept files are deleted.
				if(new File(dir, oldFile).equals(getFilesDir())) {
					for (String filesEntry: getFilesDir().list()) {
						if(!filesEntry.equals("UserDefault.xml") && !filesEntry.equals("Version.plist")) deleteFile(new File(getFilesDir(), filesEntry));
					}
					continue;
				}
				
				// deleteFile removes files recursively but only empties subdirectories, so the
				// directories themselves remain.
				boolean success = deleteFile(new File(dir, oldFile));// 清空目錄下所有檔案及目錄
				if (success) {
					Log.i(TAG, oldFile + "Delete Success");
				}
				else {
					Log.i(TAG, oldFile + "Delete Fail");
				}
			}
		}
	}
	
	/**
	 * Looks for idcurl2.json at the top of the files directory and one level down in its
	 * subdirectories; deeper copies are not found. true means it was not found and clearing should
	 * go ahead.
	 */
	private boolean checkIsNeedClear() {
		File filesDir = getFilesDir();
	
		String fileClient = "idcurl2.json";
		boolean bResult = true;
		for (String dirFileName: filesDir.list()) {
			File dirFile = new File(filesDir, dirFileName);
			if(dirFile.isDirectory()) {
				for (String file: dirFile.list()) {
					Log.i(TAG, "dirFile :" + file  + "checkFileName:" + fileClient);
					// This break ends only the inner scan. The outer loop goes on, but the result
					// stays false.
					if(file.equals(fileClient)){
						bResult = false;
						break;
					}
				}
			}
			else if(dirFileName.equals(fileClient)){
				Log.i(TAG, "dirFile :" + dirFileName  + "checkFileName:" + fileClient);
				bResult = false;
				break;
			}
		}
	
		if(bResult){
			Log.i(TAG, "Can not find  " + fileClient);
		}
		else{
			Log.i(TAG, "Find " + fileClient);
		}
		
		return bResult;
	}
	
	/**
	 * Deletes regular files recursively. A directory is only emptied, because delete() is called
	 * only on non-directories. A null file gives true.
	 */
	public static boolean deleteFile(File file) {// 遞迴刪除目錄下的所有檔案及子目錄下所有檔案
		boolean success = true;
		if (file!= null) {
			if (file.isDirectory()) {
				String[] children = file.list();
				for (int i=0; i<children.length; i++) {
					// The recursive call comes before && success, so an earlier failure does not
					// stop the remaining children from being deleted.
					success = deleteFile(new File(file, children[i])) && success;
				}
			} else {
				success = file.delete();
			}
		}
		return success;
	}
	
	public static void RESTART_APP() {
		Intent mStartActivity = s_instance.getPackageManager().
				getLaunchIntentForPackage( s_instance.getPackageName() );
		// CLEAR_TASK together with NEW_TASK starts the launch activity in a fresh task that
		// replaces the current one.
		mStartActivity.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
		s_instance.startActivity( mStartActivity);
		// The process is killed after startActivity has handed the intent to the system, so the
		// new task starts in a new process.
		System.exit(0);
	}

	/**
	 * Sends a blocking GET to guestBindIDUrl on the calling thread, with a 10 s connect timeout
	 * and no read timeout. It returns the deviceID from the response, or "" on a non-200 code or
	 * any exception.
	 */
	public String GetUUIDForEventTrace(String GameName, String iSJuno_DeviceUniqueID) {
		String backNetData = "";
		Log.i(TAG, "GetUUIDForEventTrace: " + GameName + iSJuno_DeviceUniqueID);

		HttpURLConnection con1 = null;
		try {
			URL dataUrl = null;
			String strGetReq = null;

			strGetReq = GetGuestBindIDUrl() + "?game=" + GameName + "&device-storage-installation=" + iSJuno_DeviceUniqueID;
			dataUrl = new URL(strGetReq);
			Log.d(TAG, "GetUUIDForEventTrace url:" + strGetReq);

			con1 = (HttpURLConnection) dataUrl.openConnection();
			con1.setRequestMethod("GET");
			con1.setConnectTimeout(10000);
			con1.connect();

			if (con1.getResponseCode() != 200) {
				Log.d(TAG, "GetUUIDForEventTrace: failed. CODE=" + con1.getResponseCode());
			} else {
				if (con1 != null && con1.getInputStream() != null) {
					BufferedReader br = new BufferedReader(new InputStreamReader((con1.getInputStream())));

					StringBuilder sb = new StringBuilder();
					String output;
					while ((output = br.readLine()) != null) {
						sb.append(output);
					}
					br.close();

					String jsonStr = sb.toString();
					JSONObject jsonObject = new JSONObject(jsonStr);
					// The "data" field is read as a string and parsed as a second JSON object to
					// get deviceID.
					String dataObj = jsonObject.getString("data");
					if (dataObj != "") {
						JSONObject  jsonDataObject = new JSONObject(dataObj);
						backNetData = jsonDataObject.getString("deviceID");
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (con1 != null) {
				con1.disconnect();
			}
		}
		return backNetData;
	}

	/**
	 * guestBindIDUrl from SettingManager is the base for the lookup, lost-ID and bind-ID requests.
	 */
	private String GetGuestBindIDUrl() {
		SettingManager settingManager = SettingManager.GetInstance();
		return settingManager.getConfigValue("guestBindIDUrl");
	}

	public static void HTTP_REQ_LOST_DEVICE_UNIQUE_ID(String GameName, int eventID) {
		s_instanceApp.HttpRequestLostDeviceUniqueID(GameName, eventID);
	}

	/**
	 * Sends a blocking GET to guestBindIDUrl with GameName appended directly. Only a 200 response
	 * reaches native code, as onUUIDResponse with the caller's eventID; other codes and exceptions
	 * give no callback.
	 */
	private void HttpRequestLostDeviceUniqueID(String GameName, int eventID) {
		Log.i(TAG, "HttpRequestLostDeviceUniqueID: " + GameName + eventID);

		HttpURLConnection con1 = null;
		try {
			URL dataUrl = null;
			String strGetReq = null;

			strGetReq = GetGuestBindIDUrl() + GameName;
			dataUrl = new URL(strGetReq);
			Log.d(TAG, "HttpRequestLostDeviceUniqueID url:"+strGetReq);

			con1 = (HttpURLConnection) dataUrl.openConnection();
			con1.setRequestMethod("GET");
			con1.setConnectTimeout(10000);
			con1.connect();

			if (con1.getResponseCode() != 200) {
				Log.d(TAG, "HttpRequestSessionToken: failed. CODE=" + con1.getResponseCode());
			} else {
				if (con1 != null && con1.getInputStream() != null) {
					BufferedReader br = new BufferedReader(new InputStreamReader((con1.getInputStream())));

					StringBuilder sb = new StringBuilder();
					String output;
					while ((output = br.readLine()) != null) {
						sb.append(output);
					}
					br.close();

					String jsonStr = sb.toString();
					JSONObject jsonObject = new JSONObject(jsonStr);
					Log.d(TAG, "HttpRequestSessionToken: successed. Respons=" + jsonObject);
					onUUIDResponse(eventID, jsonObject.toString(), con1.getResponseCode());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(con1 != null) {
				con1.disconnect();
			}
		}
	}

	private String getCustomEventReporterUrl()
	{
		SettingManager settingManager = SettingManager.GetInstance();
		return settingManager.getConfigValue("U2S_EVENT_URL_KYE");
	}

	/**
	 * Events with an empty EventID are dropped. An exception while handing the event to the sender
	 * thread is only logged.
	 */
	public static void SEND_CUSTOM_EVENT(String EventID, String EventError, String EventStepName, String EventCorrelationID, String InannaVersion, String GameLocale, String TimeStamp, String AppsFlyerUID, int EventStep, int UserClientType, int AccountID, int LoginMethod, int isNewMember, int FirstLoginSuccess) {
		Log.i(TAG, "SEND_CUSTOM_EVENT: " + EventID + EventStepName);
		if(TextUtils.isEmpty(EventID))
        {
            return;
        }

		try {
			s_instanceApp.fireCustomEventToRemoteService(EventID, EventError, EventStepName, EventCorrelationID, InannaVersion, GameLocale, TimeStamp, AppsFlyerUID, EventStep, UserClientType, AccountID, LoginMethod, isNewMember, FirstLoginSuccess);
		}
		catch (Exception e)
		{
			Log.e(TAG, "fireCustomEventToRemoteService failed");
		}
	}

	/**
	 * Each call starts a new thread that builds one event JSON and POSTs it to the event URL. It
	 * uses 5 s connect and read timeouts and does not retry.
	 */
	private void fireCustomEventToRemoteService(
			String EventID,
			String EventError,
			String EventStepName,
			String EventCorrelationID,
			String InannaVersion,
			String GameLocale,
			String TimeStamp,
			String AppsFlyerUID,
			int EventStep,
			int UserClientType,
			int AccountID,
			int LoginMethod,
			int isNewMember,
			int FirstLoginSuccess
	) {
		Runnable evtTraceRunnable = new Runnable() {

			@Override
			public void run() {
				// The device id is cached on first use from the MediaStore UUID text. If that text
				// is not JSON with deviceStorageInstallationID, the exception is printed, the id
				// stays unset and the next event tries again.
				if (mDeviceStorageID == "") {
					JSONObject obj = null;
					try {
						obj = new JSONObject(GetDeviceUUID());
						mDeviceStorageID = obj.getString("deviceStorageInstallationID");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// The game version and the event URL are also cached lazily, so each is looked up
				// at most once after it is found.
				if (mGameVersion == "") {
					mGameVersion = getVersion();
				}

				JSONObject eventJson = new JSONObject();
				try {
					eventJson.put("EventID", EventID);
					eventJson.put("EventError", EventError);
					eventJson.put("EventStep", EventStep);
					eventJson.put("EventCorrelationID", EventCorrelationID);
					eventJson.put("DeviceID", mDeviceStorageID);
					eventJson.put("GameVersion", mGameVersion);
					eventJson.put("InannaVersion", InannaVersion);
					eventJson.put("UserClientType", UserClientType);
					eventJson.put("AccountID", AccountID);
					eventJson.put("LoginMethod", LoginMethod);
					eventJson.put("isNewMember", isNewMember);
					eventJson.put("GameLocale", GameLocale);
					eventJson.put("TimeStamp", TimeStamp);
					eventJson.put("AppsFlyerUID", AppsFlyerUID);
					eventJson.put("FirstLoginSuccess", FirstLoginSuccess);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				ArrayList<String> json_array = new ArrayList<String>();
				// ArrayList.toString wraps the single object as [{...}], so the request body is a
				// one-element JSON array.
				json_array.add(eventJson.toString());

				HttpURLConnection con1 = null;
				try {
					if(mEventUrl == "")  {
						mEventUrl = getCustomEventReporterUrl();
					}

					URL dataUrl = new URL(mEventUrl);
					Log.d(TAG, "fireCustomEventToRemoteService: url" + mEventUrl);

					con1 = (HttpURLConnection) dataUrl.openConnection();
					con1.setDoOutput(true);
					con1.setDoInput(true);
					con1.setUseCaches(false);
					con1.setRequestMethod("POST");
					con1.setRequestProperty("Content-Type", "application/json");
					con1.setRequestProperty("charset", "UTF-8");

					// Content-Length is the UTF-8 byte count, not the character count. For
					// example, 10 characters including one 3-byte character make 12 bytes.
					byte[] outputInBytes = json_array.toString().getBytes(StandardCharsets.UTF_8);
					con1.setRequestProperty("Content-Length", Integer.toString(outputInBytes.length));
					con1.setConnectTimeout(CUSTOM_EVENT_CONN_TIMEOUT);
					con1.setReadTimeout(CUSTOM_EVENT_CONN_TIMEOUT);
					con1.connect();

					OutputStream os = con1.getOutputStream();
					os.write(outputInBytes);
					os.flush();
					os.close();

					if (con1.getResponseCode() != 200) {
						Log.d(TAG, "fireCustomEventToRemoteService: failed. CODE=" + con1.getResponseCode());
					} else {
						Log.d(TAG, "fireCustomEventToRemoteService: successed. CODE=" + con1.getResponseCode());
						Log.d(TAG, "fireCustomEventToRemoteService: successed. Msg=" + con1.getResponseMessage());
						Log.d(TAG, "fireCustomEventToRemoteService: successed. jsonArr=" + json_array.toString());
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (con1 != null) {
							con1.disconnect();
					}
				}
			}
		};

		// Run on a background thread only
		Thread evtThread = new Thread(evtTraceRunnable);
		evtThread.start();
	}

	/////////////////////////////////////////////save to server////////////////////////////////////////////
	public static void HTTP_REQ_BIND_ID(String postContent,  int eventID) {
		s_instanceApp.HttpReqBindID(postContent, eventID);
	}

	/**
	 * Sends a blocking POST of postContent as JSON to guestBindIDUrl, with 5 s connect and read
	 * timeouts. Success here is 201, not 200.
	 */
	private void HttpReqBindID(String postContent,  int eventID) {
		Log.i(TAG, "HttpReqBindID: " + postContent + eventID);

		HttpURLConnection con1 = null;
		try {
			String strGetReq = null;

			strGetReq = GetGuestBindIDUrl();
			URL url = new URL(strGetReq);
			con1 = (HttpURLConnection) url.openConnection();

			con1.setDoOutput(true);
			con1.setDoInput(true);
			con1.setUseCaches(false);
			con1.setRequestMethod("POST");
			con1.setRequestProperty("Content-Type", "application/json");
			con1.setRequestProperty("charset", "UTF-8");

			byte[] outputInBytes = postContent.getBytes(StandardCharsets.UTF_8);
			con1.setRequestProperty("Content-Length", Integer.toString(outputInBytes.length));
			con1.setConnectTimeout(BIND_ID_CONN_TIMEOUT);
			con1.setReadTimeout(BIND_ID_CONN_TIMEOUT);
			con1.connect();

			OutputStream os = con1.getOutputStream();
			os.write(outputInBytes);
			os.flush();
			os.close();

			// Any other code calls onUUIDResponse with empty content and that code. On 201 the
			// response JSON is forwarded instead, and exceptions give no callback.
			if (con1.getResponseCode() != 201) {
				Log.d(TAG, "HttpReqBindID: failed. CODE=" + con1.getResponseCode());
				onUUIDResponse(eventID, "", con1.getResponseCode());
			} else {
				Log.d(TAG, "HttpReqBindID: successed. Msg=" + con1.getResponseMessage());
				Log.d(TAG, "HttpReqBindID: successed. postBody=" + postContent);

				if (con1 != null && con1.getInputStream() != null) {
					BufferedReader br = new BufferedReader(new InputStreamReader((con1.getInputStream())));

					StringBuilder sb = new StringBuilder();
					String output;
					while ((output = br.readLine()) != null) {
						sb.append(output);
					}
					br.close();

					String jsonStr = sb.toString();
					JSONObject jsonObject = new JSONObject(jsonStr);
					Log.d(TAG, "HttpReqBindID: successed. Respons=" + jsonObject);
					onUUIDResponse(eventID, jsonObject.toString(), con1.getResponseCode());
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(con1 != null) {
				con1.disconnect();
			}
		}
	}


	/**
	 * Picks a URL template by app-name group and environment. Unknown environments fall back to
	 * the group's production template. Each template has two %s slots.
	 */
	private String GetSessionTokenUrl()
	{
		if(GetAPPName() == "iRich" || GetAPPName() == "BEsT") {
			switch (getProcessEnvironment()) {
				case "production":
					return "https://account-app.kh-service.example/api/devices/identifiers/device-storage-installation/%s/%s/session-token";
				case "testing":
					return "https://account-app-test-kh.dev-service.example/api/devices/identifiers/device-storage-installation/%s/%s/session-token";
				case "development":
					return "http://account-app-design-kh.dev-service.example/api/devices/identifiers/device-storage-installation/%s/%s/session-token";
				case "program":
					return "https://uat-account-app.kh-service.example/api/devices/identifiers/device-storage-installation/%s/%s/session-token";
				default:
					Log.d(TAG, "GetSessionTokenUrl: unknown environment. ENV=" + getProcessEnvironment());
					return "https://account-app.kh-service.example/api/devices/identifiers/device-storage-installation/%s/%s/session-token";
			}
		}
		else {
			switch (getProcessEnvironment()) {
				case "production":
					return "https://account-app.ph-service.example/api/devices/identifiers/device-storage-installation/%s/%s/session-token";
				case "testing":
					return "https://test-account-app.ph-service.example/api/devices/identifiers/device-storage-installation/%s/%s/session-token";
				case "development":
					return "http://account-app-design-ph.dev-service.example/api/devices/identifiers/device-storage-installation/%s/%s/session-token";
				case "program":
					return "https://uat-account-app.ph-service.example/api/devices/identifiers/device-storage-installation/%s/%s/session-token";
				default:
					Log.d(TAG, "GetSessionTokenUrl: unknown environment. ENV=" + getProcessEnvironment());
					return "https://account-app.ph-service.example/api/devices/identifiers/device-storage-installation/%s/%s/session-token";
			}
		}
	}

	public static void HTTP_REQ_SESSION_TOKEN(String GameName, String iDID) {

		s_instanceApp.HttpRequestSessionToken(GameName, iDID);
	}

	private void HttpRequestSessionToken(String GameName, String iDID) {
		Log.i(TAG, "HttpRequestSessionToken: " + GameName + iDID);

		HttpURLConnection con1 = null;
		try {
			URL dataUrl = null;
			String strGetReq = null;

			// String.format fills the first slot with GameName and the second with iDID.
			strGetReq = String.format(GetSessionTokenUrl(), GameName, iDID);
			dataUrl = new URL(strGetReq);
			Log.d(TAG, "HttpRequestSessionToken url:" + strGetReq);

			con1 = (HttpURLConnection) dataUrl.openConnection();
			con1.setRequestMethod("GET");

			con1.setConnectTimeout(10000);
			con1.connect();

			if (con1.getResponseCode() != 200) {
				Log.d(TAG, "HttpRequestSessionToken: failed. CODE=" + con1.getResponseCode());
			} else {
				if (con1 != null && con1.getInputStream() != null) {
					BufferedReader br = new BufferedReader(new InputStreamReader((con1.getInputStream())));
					StringBuilder sb = new StringBuilder();
					String output;

					while ((output = br.readLine()) != null) {
						sb.append(output);
					}
					br.close();

					String jsonStr = sb.toString();
					JSONObject jsonObject = new JSONObject(jsonStr);
					Log.d(TAG, "HttpRequestSessionToken: successed. Respons=" + jsonObject);
					// The session-token response always uses eventID 0, because this request takes
					// no event id.
					onUUIDResponse(0, jsonObject.toString(), con1.getResponseCode());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(con1 != null) {
				con1.disconnect();
			}
		}
	}

	/**
	 * Bucket and display names of the MediaStore UUID entry, one pair for each app name. The
	 * display name is what the scans match against.
	 */
	private String UUID_TITLE_NAME = "IR_UUID";
	private String UUID_DISPLAY_NAME = "iRich_UUID";
	private String UUID_TITLE_NAME_2ND = "IR2_UUID";
	private String UUID_DISPLAY_NAME_2ND = "BEsT_UUID";
	private String UUID_TITLE_NAME_3RD = "IR3_UUID";
	private String UUID_DISPLAY_NAME_3RD = "iRichPH_UUID";
	private String UUID_TITLE_NAME_4TH = "Legend_UUID";
	private String UUID_DISPLAY_NAME_4TH = "Legend_UUID";

	/**
	 * mDeviceStorageID, mEventUrl and mGameVersion are lazy caches filled by the event sender
	 * thread.
	 */
	private String mDeviceStorageID = "";
	private String mDeviceID = "";
	private String mEventUrl = "";
	private String mGameVersion = "";

	////////////////////////////////////////////save to server////////////////////////////////////////////

	private String mEnvironment = null;

	/**
	 * Reads the WebEnvironment.xml asset once and caches the text of its first <type> element in
	 * mEnvironment. Later calls return the cache. On failure mEnvironment stays null and the next
	 * call reads the file again.
	 */
	private String getProcessEnvironmentInternal()
	{
		if (mEnvironment != null && !mEnvironment.isEmpty())
			return mEnvironment;

		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(getAssets().open("InannaLua/WebEnvironment.xml")));
			StringBuilder sb = new StringBuilder();
			String s;

			while ((s = br.readLine()) != null) {
				sb.append(s);
			}

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = dbf.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(sb.toString()));
			Document doc = builder.parse(is);
			// Only the first <type> element is used. The code elsewhere branches on production,
			// testing, development and program.
			mEnvironment = doc.getElementsByTagName("type").item(0).getTextContent();

			Log.v(TAG, "getProcessEnvironment: ENV=" + mEnvironment);

		} catch (Exception ex) {
			Log.d(TAG, "getProcessEnvironment: exception. DATA=" + ex.getMessage());
			ex.printStackTrace();
		} finally {
			try
			{
				if (br != null)
				{
					br.close();
				}
			} catch (Exception ex)
			{
				Log.d(TAG, "getProcessEnvironment: close exception. DATA=" + ex.getMessage());
				ex.printStackTrace();
			}
		}
		// The value is copied into the static getEnvironmentInstance, even when it is null after a
		// failed read.
		getEnvironmentInstance  = mEnvironment;

		return mEnvironment;
	}

	public static String getProcessEnvironment()
	{
		// Before onCreate or after onDestroy there is no activity to read assets from, so
		// "production" is assumed.
		if (s_instanceApp == null)
		{
			Log.e(TAG, "AppActivity instance is null");
			return "production";
		}
		return s_instanceApp.getProcessEnvironmentInternal();
	}
	
	/**
	 * Static copy of the last environment read. It is null until getProcessEnvironmentInternal has
	 * run.
	 */
	public static String getEnvironmentInstance;

	//////////////////////////////////////////////////////////////SAVE_GAME_DATA////////////////////////////////////////////////////////
	public static void SAVE_GAME_DATA(String key, String value) {
		s_instanceApp.SaveGameData(key, value);
	}

	/**
	 * Logs the key and value, then reads UserDefault.xml through keepFile and logs the result.
	 */
	private void SaveGameData(String key, String value) {
        Log.i(TAG, "SaveGameData: " + key + value);
        String userDefault = keepFile(getFilesDir() + "/UserDefault.xml");
        Log.i(TAG, "UserDefault Content:" + userDefault); // 輸出檔案內容
	}
}
