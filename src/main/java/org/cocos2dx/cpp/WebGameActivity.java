/*
 * Shows a web page in its own activity for the native game side and reports back through two
 * native callbacks. The game calls Init with its host activity, then openWeb, which stores the
 * tag, orientation, URL and display id in static fields and starts this activity. onCreate reads
 * those fields, builds the view and loads the URL. Links starting with "psmd" are handled as
 * purchase commands, links matching a registered prefix go to NotifySchemeCallback, and other
 * links load in place. Prefixes must be registered with SetInterfaceScheme after openWeb, because
 * openWeb replaces the list.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.advxyztech.iRichPH.R;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WebGameActivity extends Activity
{
    private static final String TAG = "DGGameActivity";
    /**
     * Set true by openWeb and false by closeWeb, but closeWeb clears it only when a live instance
     * exists; isWebExist reports it.
     */
    private static Boolean openWebFlag = false;
    private Button m_backButton = null;

    /**
     * The live page instance, set in onCreate and cleared in onDestroy; the static methods reach
     * the page only through this field and m_webview.
     */
    private static Activity m_GameActivity = null;
    private static WebView m_webview = null;
    private static final int REQUEST_FOR_RESULT_CODE = 10002;

    /**
     * Loaded by onCreate; purchase links also read its "lc" query parameter, so it must still hold
     * the page's original URL.
     */
    private static String m_ConnectUrl;
    /**
     * Host activity from Init, used to launch this activity and as the owner of the dialog shown
     * when URL parsing fails.
     */
    private static Activity m_activity = null;

    /**
     * Passed back in both native callbacks so the native side can tell which page is reporting.
     */
    private static int viewTag;
    /**
     * An empty id from openWeb keeps the previous value, so the text view shows the last non-empty
     * id.
     */
    private static String encryptId = "";
    private TextView m_encryptIdText = null;

    private enum ORIENTETATION{ LANSCAPE, PORTRAIT };
    private static ORIENTETATION orientation = ORIENTETATION.PORTRAIT;
    private static final int Normal = 0;
    private static final int Error = 1;
    /**
     * Request code for every file-chooser intent; onActivityResult matches on it to answer the
     * page.
     */
    public final static int CHOOSE_IMAGE_REQUEST_CODE = 1030915797;
    /**
     * Pending multi-file callback from onShowFileChooser; onActivityResult answers it once and
     * then sets it back to null.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * URL prefixes that are routed to native code instead of being loaded;
     * shouldOverrideUrlLoading tests them in insertion order.
     */
    private static ArrayList<String> m_schemes = null;
    private ValueCallback<Uri> mUploadMessage;

    /**
     * The state sent to native code is 0 from the back button or back key and 1 from the SSL
     * dialog.
     */
    private static native void NotifyClientWebClose(int viewTag, int state);
    private static native void NotifySchemeCallback(int viewTag, String url);


    /**
     * Host names of "psmd" links; they are compared case-insensitively, so "PURCHASE" also
     * matches.
     */
    private enum PURCHASE_COMMAND
    {
        PURCHASE("purchase"), PURCHASE_RESULT("purchaseresult");
        private final String value;

        PURCHASE_COMMAND(String value)
        {
            this.value = value;
        }

        @Override
        public String toString()
        {
            return value;
        }
    }

    /**
     * Values of the "State" query parameter in a purchaseresult link.
     */
    private enum PURCHASE_STATE
    {
        SUCCESS("1"), FAIL("2");

        private final String value;

        PURCHASE_STATE(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }

    /**
     * Must run before openWeb; without a host activity, openWeb still records its state but starts
     * no page.
     */
    static public void Init(Activity activityInitValue)
    {
        m_activity = activityInitValue;
    }

    /**
     * paramsStr must be a JSON object with an "encryptId" string, otherwise getString throws
     * JSONException before any state changes.
     */
    public static void openWeb(int tag, int orientationID, String connectUrl, String paramsStr) throws JSONException
    {
        JSONObject params = new JSONObject(paramsStr);

        openWebFlag = true;

        String newEncryptId = params.getString("encryptId");
        if(!newEncryptId.equals(""))
        {
            encryptId = newEncryptId;
        }

        viewTag = tag;
        
        // Only 0 selects landscape: orientationID 0 gives LANSCAPE, and 1 or any other value gives
        // PORTRAIT.
        orientation = orientationID == Normal ? ORIENTETATION.LANSCAPE : ORIENTETATION.PORTRAIT;

        if(m_activity != null)
        {
            m_ConnectUrl = connectUrl;

            Intent intent = new Intent();
            intent.setClass(m_activity, WebGameActivity.class);
            m_activity.startActivityForResult(intent, REQUEST_FOR_RESULT_CODE);
        }

        // startActivityForResult returns before the new activity is created, so the page starts
        // with this empty list; prefixes registered earlier are dropped.
        m_schemes = new ArrayList<String>();
    }

    /**
     * getMethod with no parameter types finds only public methods that take no arguments. For
     * example, "closeWeb" and "isWebExist" give true, but "openWeb" gives false because it takes
     * parameters.
     */
    static public boolean isJNIFunctionAvailable(String functionName)
    {
        boolean isAvailable = true;
        Class cls = null;
        Method method = null;
        try {
            cls = Class.forName("org.cocos2dx.cpp.WebGameActivity");
            method = cls.getMethod(functionName);
        } catch (ClassNotFoundException e)
        {
            isAvailable = false;
        } catch (NoSuchMethodException e)
        {
            isAvailable = false;
        }

        return isAvailable;
    }

    /**
     * Reports state 0, the normal close.
     */
    static public void closeWeb()
    {
        closeWeb(0);
    }
    
    /**
     * Creates the list on first use and ignores an exact duplicate, so each prefix is stored once.
     */
    static public void SetInterfaceScheme(String scheme)
    {
        if(m_schemes == null)
        {
            m_schemes = new ArrayList<String>();
        }

        for(String item : m_schemes)
        {
            if(item.equals(scheme))
            {
                return;
            }
        }

        m_schemes.add(scheme);
    }
    
    /**
     * Does nothing without a live instance. The class lock serialises the native notification and
     * finish, and any Throwable from them is only printed.
     */
    static public void closeWeb(final int errorCode)
    {
        if(m_GameActivity != null)
        {
            openWebFlag = false;

            synchronized (WebGameActivity.class) {
                try {
                    NotifyClientWebClose(viewTag, errorCode);
                    m_GameActivity.finish();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    static public boolean isWebExist()
    {
        if(openWebFlag)
        {
            return true;
        }

        return false;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        // Only landscape is requested explicitly; portrait leaves the orientation the activity
        // already has.
        m_GameActivity = this;
        if(orientation == ORIENTETATION.LANSCAPE)
        {
            m_GameActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        super.onCreate(savedInstanceState);
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.layout_webview, null);
        setContentView(view);

        m_encryptIdText = findViewById(R.id.encryptId);
        m_encryptIdText.setText(encryptId);

        m_backButton = findViewById(R.id.btn_back);
        m_backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                closeWeb();
            }
        });

        m_webview = findViewById(R.id.wb_view);
        // Stays hidden until onPageFinished first makes it visible, so nothing is shown while the
        // first page loads.
        m_webview.setVisibility(View.INVISIBLE);
        m_webview.getSettings().setDomStorageEnabled(true);

        m_webview.setWebChromeClient(new WebChromeClient()
        {
            // The openFileChooser overloads carry no @Override and store a single-Uri callback;
            // this one accepts any file type, and the other two accept only images.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType)
            {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                m_GameActivity.startActivityForResult(Intent.createChooser(i, "File Browser"),
                        CHOOSE_IMAGE_REQUEST_CODE);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
            {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                m_GameActivity.startActivityForResult(Intent.createChooser(i, "File Chooser"),
                        CHOOSE_IMAGE_REQUEST_CODE);
            }

            // When no app can handle the intent, the callback is dropped and false is returned;
            // true means onActivityResult will answer it later.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                uploadMessage = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                try {
                    m_GameActivity.startActivityForResult(intent,CHOOSE_IMAGE_REQUEST_CODE);
                } catch (ActivityNotFoundException e) {
                    uploadMessage = null;
                    return false;
                }
                return true;
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                m_GameActivity.startActivityForResult(Intent.createChooser(i, "File Chooser"), CHOOSE_IMAGE_REQUEST_CODE);
            }
        });

        m_webview.setVerticalScrollBarEnabled(false);
        m_webview.setHorizontalScrollBarEnabled(false);
        m_webview.getSettings().setBuiltInZoomControls(false);
        m_webview.getSettings().setSupportZoom(false);
        m_webview.getSettings().setJavaScriptEnabled(true);
        m_webview.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                m_webview.setVisibility(View.VISIBLE);
            }

            public boolean shouldOverrideUrlLoading(final WebView view, final String url)
            {
                try
                {
                    Uri uri = Uri.parse(url);

                    Log.e("@@@@@", "uri" + uri);
                    Log.e("@@@@@", "uri.getScheme() = " + uri.getScheme());
                    // The prefix test is case-sensitive, unlike the host comparison below.
                    if(url.startsWith("psmd"))
                    {
                        // LC comes from the page's original URL, not from the clicked link.
                        Uri baseUri = Uri.parse(m_ConnectUrl);

                        final String GooglePlayItemID = uri.getQueryParameter("ProductName");
                        final String LC = baseUri.getQueryParameter("lc");
                        String state = uri.getQueryParameter("State");
                        final String StartID = uri.getQueryParameter("StartID");
                        final String host = uri.getHost();

                        if(host == null || host.equalsIgnoreCase(""))
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(m_GameActivity);
                            builder.setTitle("Info");
                            builder.setMessage("Transaction fail. \n" + "Host is null");
                            builder.setNeutralButton("OK", null);
                            builder.create().show();
                        }
                        else
                        {
                            if(PURCHASE_COMMAND.PURCHASE.toString().equalsIgnoreCase(host))
                            {
                                if(GooglePlayItemID == null || GooglePlayItemID.equalsIgnoreCase(""))
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(m_GameActivity);
                                    builder.setTitle("Info");
                                    builder.setMessage("Transaction fail. \n"+ "GooglePlayItemID is null or empty");
                                    builder.setNeutralButton("OK", null);
                                    builder.create().show();

                                }
                                else
                                {
                                    if(LC == null || LC.equalsIgnoreCase(""))
                                    {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(m_GameActivity);
                                        builder.setTitle("Info");
                                        builder.setMessage("Transaction fail. \n"+ "LC is null or empty");
                                        builder.setNeutralButton("OK", null);
                                        builder.create().show();
                                    }
                                    else
                                    {
                                        // The purchase is started on the UI thread through a
                                        // posted runnable.
                                        m_GameActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                PurchaseAdapter.GetInstance().StartPurchaseV2(GooglePlayItemID, LC);
                                            }
                                        });
                                    }
                                }
                            }
                            else if(PURCHASE_COMMAND.PURCHASE_RESULT.toString().equalsIgnoreCase(host))
                            {
                                // State "1" consumes the item, "2" is silently accepted, and a
                                // missing or any other value shows an "UnKnow State" dialog.
                                if(state == null || !state.equalsIgnoreCase(PURCHASE_STATE.SUCCESS.getValue()))
                                {
                                    if(state == null || !state.equalsIgnoreCase(PURCHASE_STATE.FAIL.getValue()))
                                    {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(m_GameActivity);
                                        builder.setTitle("Info");
                                        builder.setMessage("Transaction fail. \n"+ "UnKnow State");
                                        builder.setNeutralButton("OK", null);
                                        builder.create().show();
                                    }
                                    else
                                    {
                                        //Nothing to do.
                                    }
                                }
                                else
                                {
                                    if(StartID != null)
                                    {
                                        m_GameActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                PurchaseAdapter.GetInstance().ConsumeItem(StartID);
                                            }
                                        });
                                    }
                                    else
                                    {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(m_GameActivity);
                                        builder.setTitle("Info");
                                        builder.setMessage("Transaction fail. \n"+ "StartID is null");
                                        builder.setNeutralButton("OK", null);
                                        builder.create().show();
                                    }
                                }
                            }
                            else
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(m_GameActivity);
                                builder.setTitle("Info");
                                builder.setMessage("Transaction fail. \n"+ "Unknow protocol : " + url);
                                builder.setNeutralButton("OK", null);
                                builder.create().show();
                            }
                        }

                        return true;
                    }
                }
                catch (Exception ex)
                {
                    // When a psmd link throws, control falls through to the check below, which
                    // skips psmd links, so nothing loads and true is returned.
                    Log.d(TAG, "Failed to create URI from url");

                    AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
                    builder.setTitle("Info");
                    builder.setMessage("Failed to create URI from url");
                    builder.setNeutralButton("OK", null);
                    builder.create().show();
                }

                if(!url.startsWith("psmd"))
                {
                    for(String item : m_schemes)
                    {
                        if(url.startsWith(item))
                        {
                            NotifySchemeCallback(viewTag, url);

                            return true;
                        }
                    }

                    view.loadUrl(url);
                }

                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // Pressing OK reports state 1 to native code and finishes the page.
                AlertDialog.Builder builder = new AlertDialog.Builder(m_GameActivity);
                builder.setMessage("[Info] Go to next step.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        closeWeb(1);
                        finish();
                    }
                });
                builder.create().show();
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
            {
                return super.shouldOverrideKeyEvent(view, event);
            }
        });

        // Both paths can run: the stored URL loads first, and then the optional
        // "postUrl"/"postData" extras issue a POST.
        if(m_ConnectUrl != null && !m_ConnectUrl.equals(""))
        {
            LoadUrl(m_ConnectUrl);
        }

        Bundle bundle = this.getIntent().getExtras();
        if(bundle == null)
        {
            return;
        }
        String p_ConnectUrl = bundle.getString("postUrl");
        String p_params = bundle.getString("postData");

        if(p_ConnectUrl != null)
        {
            postUrl(p_ConnectUrl, p_params);
        }
	}

	@Override
	protected void onDestroy()
	{
		// The check keeps an older instance destroyed after a newer one has started from clearing
		// the newer page's references.
		super.onDestroy();
		// A closed page must not receive the next pay data
		if (m_GameActivity == this)
		{
			m_GameActivity = null;
			m_webview = null;
		}
	}

	@Override
	public void onBackPressed()
	{
		// super already finishes the activity; closeWeb then reports state 0 to native code.
		super.onBackPressed();
		closeWeb();
	}

	/**
	 * Does nothing when no page is live.
	 */
	public void LoadUrl(String p_ConnectUrl)
	{
        if(m_webview != null)
        {
            m_webview.loadUrl(p_ConnectUrl);
        }
	}

    /**
     * Works only while a page is live, and sends the body as UTF-8 bytes.
     */
    static public void postUrl(String postUrl, String params)
    {
        if(m_webview != null)
        {
            m_webview.postUrl(postUrl, getBytes(params, "UTF-8"));
        }
    }

    /**
     * An unsupported charset name falls back to the platform default encoding instead of throwing.
     */
    static public byte[] getBytes(String str, String charSetName)
    {
        try {
            return str.getBytes(charSetName);
        } catch (UnsupportedEncodingException e) {
            return str.getBytes();
        }
    }
    
    /**
     * Returns null when no page is live.
     */
    public static Activity getWebGameActivity()
    {
    	Log.e("WebGameActivity", "WebGameActivity-getWebGameActivity");
        return m_GameActivity;
    }

    //覆写Activity类的onActivityResult方法
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.e("WebGameActivity", "WebGameActivity-onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to PurchaseAdapter first, whatever its request code.
        PurchaseAdapter.GetInstance().OnActivityResult(requestCode, resultCode, data);


        // results stays null when the user cancels or no data string comes back, which tells the
        // page that no file was chosen.
        if (requestCode == CHOOSE_IMAGE_REQUEST_CODE)
        {
            if (null == uploadMessage) return;
            Uri[] results = null;
            if (resultCode == RESULT_OK)
            {
                if (data != null)
                {//这里是针对从文件中选图片的
                    //当选择的图片不为空的时候
                    String dataString = data.getDataString();
                    if (dataString != null)
                        results = new Uri[]{Uri.parse(dataString)};
                }
            }
            //将得到的结果通过onReceiveValue回调给js.
            uploadMessage.onReceiveValue(results);
            uploadMessage = null;
        }
    }

}
