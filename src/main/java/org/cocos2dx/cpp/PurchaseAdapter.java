/*
 * Connects the game's native layer, web purchase pages and Google Play Billing through one
 * process-wide instance. Init builds a UI-thread handler for progress and SMS dialogs, registers a
 * receiver for SMS sent and delivered broadcasts, stores a JavaScript interface object under
 * "hippo" in the map that GetInterfaces returns, and starts BillingClientHelper setup, which sets
 * m_inited when it succeeds. Purchases start either from page JavaScript through StartPurchase,
 * using the PurchaseActivity given to SetPurchaseActivity, or from native code through
 * StartPurchaseV2, using WebGameActivity. Signed purchase data is posted to a pay-data URL, and
 * leftover purchases are consumed one per round by CheckPurchase and StartConsumeItem. Billing
 * callbacks re-check m_inited and m_helper because they can arrive after OnDestroy has cleared
 * them.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.advxyztech.iRichPH.R;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.vending.billing.BillingClientHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;

public class PurchaseAdapter 
{
	/**
	 * Created lazily by GetInstance and cleared by DestroyInstance; every other member is reached
	 * through this instance.
	 */
	private static PurchaseAdapter s_instance;
	private Activity m_activity = null;
	/**
	 * Web purchase activity set through SetPurchaseActivity. StartPurchase does nothing while it
	 * is null, and PurchaseFromNative loads the new URL into it instead of starting a second
	 * activity.
	 */
	private PurchaseActivity m_pActivity = null;
	private BillingClientHelper m_helper = null;
	/**
	 * Becomes true only when billing setup reports OK, and goes back to false in OnDestroy. Every
	 * billing entry point returns early while it is false.
	 */
	private boolean m_inited = false;
	private String m_AccountId = "5566";
	private String m_State = "";
	private String m_Msg = "";
	private String m_TraceUrl = "";
	/**
	 * Fetched from ConfigAdapter by the first SendPayData call, then reused for later posts.
	 */
	private String m_PayDataUrl = "";
	private Handler m_handler = null;
	/**
	 * Written only when a HasConsumeItem query finishes, so a read made right after starting that
	 * query still sees the previous value (false at first).
	 */
	private boolean m_HasConsumeItem = false;
	private final static String JS_OBJ_NAME = "hippo";
	private final static int REQUEST_CODE = 10001;
	/**
	 * Request code for every activity started here. OnActivityResult returns false for it.
	 */
	private final static int REQUEST_FOR_RESULT_CODE = 10002;
	private final static int SHOW_PROGRESS_DIALOG = 55124;
	private final static int HIDE_PROGRESS_DIALOG = 55125;
	private final static int SHOW_SMS_FAIL_ALERT = 55126;
	private final static int SHOW_SMS_SUCCESS_ALERT = SHOW_SMS_FAIL_ALERT + 1;
	private static final String TAG = "PurchaseAdapter";
	
	/**
	 * The constructor fills this with an empty map, so GetInterfaces called before Init returns an
	 * empty map rather than null.
	 */
	private HashMap<String, Object> m_interfaces = null;
	private ProgressDialog m_LoadingDialog = null;
	private BroadcastReceiver m_smsBroadcastRcver = null;
	
	/**
	 * Set by OnConnected and OnDisconnected. When billing setup finishes while this is true, setup
	 * runs CheckPurchase at once.
	 */
	private boolean m_logined = false;
	/**
	 * Set by CheckPurchase when more than one unconsumed purchase was returned, and read in the
	 * consume callback to start another round. This drains pending purchases one at a time.
	 */
	private boolean m_continueConsume = false;
	static final public String SENT_SMS_ACTION = "PURCHASE_SENT_SMS_ACTION";
	static final public String DELIVERED_SMS_ACTION = "PURCHASE_DELIVERED_SMS_ACTION";

	/**
	 * Last non-empty lc passed to PurchaseFromNative or StartPurchaseV2, handed to
	 * launchPurchaseFlow. StartPurchase refuses to run while it is empty, and Init resets it.
	 */
	private String m_tempLc = "";

    private final static String BASE64_ENCODED_KEY = "";
    
	private PurchaseAdapter()
	{
		m_interfaces = new HashMap<String, Object>();
	}
	
	/**
	 * The null check is repeated inside the class lock, so a thread that waited for the lock does
	 * not replace an instance another thread just created.
	 */
	public static PurchaseAdapter GetInstance()
	{	
		if (s_instance == null)
		{
			synchronized (PurchaseAdapter.class)
			{
				if (s_instance == null)
				{
					s_instance = new PurchaseAdapter();
				}
			}
		}
		
		return s_instance;
	}
    
	/**
	 * Releases billing and the receiver through OnDestroy, then drops the instance. The next
	 * GetInstance returns a fresh object that needs Init again.
	 */
	public static void DestroyInstance()
	{
		if (s_instance != null)
		{
			synchronized (PurchaseAdapter.class)
			{
				s_instance.OnDestroy();
				s_instance = null;
			}
		}
	}
	
	/**
	 * Must run before any purchase call. The no-argument Handler binds to the calling thread's
	 * Looper, so Init must be called on a thread that has one (the UI thread) for the dialogs to
	 * work.
	 */
	public void Init(final Activity activity)
	{
		m_activity = activity;
		m_logined = false;
		m_continueConsume = false;
		m_tempLc = "";
		m_pActivity= null;
		m_handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch(msg.what)
				{
					case SHOW_PROGRESS_DIALOG:
						// Shows a dialog only when none is visible, so repeated SHOW messages from
						// the page do not stack dialogs.
						if(m_LoadingDialog == null || !m_LoadingDialog.isShowing())
						{
							m_LoadingDialog = ProgressDialog.show(m_activity, "訊息", "資料處理中...");
							m_LoadingDialog.setCancelable(false);
						}
						break;
					
					case HIDE_PROGRESS_DIALOG:
						if(m_LoadingDialog != null && m_LoadingDialog.isShowing())
						m_LoadingDialog.dismiss();
						break;
					
					case SHOW_SMS_FAIL_ALERT:
						AlertDialog.Builder fail_alert = new AlertDialog.Builder(m_activity);
						fail_alert.setTitle(m_activity.getString(R.string.sms_fail_title));
						fail_alert.setMessage(m_activity.getString(R.string.sms_fail_title));
						fail_alert.setNeutralButton(m_activity.getString(R.string.comfirm), null);
						fail_alert.create().show();
						break;
				}
			}
		};
		
		// Rebuilt on each Init, so the map holds a new PurchaseJSInterface bound to this
		// initialisation.
		m_interfaces = new HashMap<String, Object>();
		m_interfaces.put(JS_OBJ_NAME, new PurchaseJSInterface());


		m_smsBroadcastRcver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Only logs the outcome. The sent and delivered broadcasts come from the
				// PendingIntents built in sentSMSByJavaScript.
				if(SENT_SMS_ACTION.equals(intent.getAction()))
					Log.d(TAG, "簡訊是否發送成功");
				else if(DELIVERED_SMS_ACTION.equals(intent.getAction()))
					Log.d(TAG, "對方成功收到簡訊");
			}
		};
		

        IntentFilter filter = new IntentFilter();
        filter.addAction(SENT_SMS_ACTION);     
        filter.addAction(DELIVERED_SMS_ACTION); 
		// From API 34 the platform requires an explicit exported flag when registering a runtime
		// receiver. Older versions take the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
		{
			m_activity.registerReceiver(m_smsBroadcastRcver, filter, Context.RECEIVER_EXPORTED);
		}else{
			m_activity.registerReceiver(m_smsBroadcastRcver, filter);
		}

		
		try
		{
			m_helper = new BillingClientHelper(m_activity);
			
			// Setup is asynchronous, and the listener may run after OnDestroy. If the user logged
			// in before setup finished, pending purchases are checked here; if setup finishes
			// first, OnConnected only runs HasConsumeItem.
			m_helper.startSetup(new BillingClientHelper.OnBillingSetupFinishedListener()
			{
				public void onBillingSetupFinished(final BillingResult billingResult)
				{
					if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
	                {
	                  Log.d(TAG, "Problem setting up in-app billing: " + billingResult.getResponseCode());
	                  SendGALogTrace("BillingClientHelper 初始化交易原件", "failed");
	                  return;
	                }
					
	                // A null helper here means OnDestroy ran while setup was still in progress.
	                if(m_helper == null)
	                {
	                    SendGALogTrace("BillingClientHelper 初始化交易原件", "app 可能已關閉");
	                	return;
	                }
	                
	                m_inited = true;
	                
	                if(m_logined)
	                	CheckPurchase();
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
			SendGALogTrace("BillingClientHelper 初始化交易原件", "trace catch error");
		}
	}
	
	private void OnDestroy()
	{
		// The helper is disposed only if setup succeeded. The receiver is unregistered before
		// m_activity is nulled, because the unregister call needs the activity.
		if (m_inited && m_helper != null)
		{
			m_helper.dispose();
		}
		
		if(m_activity != null)
			m_activity.unregisterReceiver(m_smsBroadcastRcver);

		m_helper = null;
		m_smsBroadcastRcver = null;
		m_activity = null;
		m_inited = false;
	}
	
	/**
	 * Returns false for REQUEST_FOR_RESULT_CODE. For any other code it returns true whenever a
	 * helper exists; the intent data is not passed anywhere.
	 */
	public boolean OnActivityResult(int requestCode, int resultCode, Intent data)
	{
		//this is for Web Purchase Activity
        if (requestCode == REQUEST_FOR_RESULT_CODE)
        {
        	return false;
        }
		
		boolean has_data = false;

		if (m_helper != null)
		{
			has_data = true;
		}

		return has_data;
	}
	
	public HashMap<String, Object> GetInterfaces()
	{
		return m_interfaces;
	}
	
	/**
	 * Marks the user as logged in. If billing is ready, it refreshes m_HasConsumeItem on the UI
	 * thread.
	 */
	public void OnConnected()
	{
		Log.i(TAG,"OnConnected m_logined true");
		m_logined = true;
		if(m_inited && m_helper != null)
		{
			m_activity.runOnUiThread(new Runnable()
		    {
				@Override
		    	public void run()
		    	{	
		    		Log.e("OnConnected", "OnConnected - 準備開始確認是否有未消耗品項");
		    		HasConsumeItem();
		    	}
		    });
		}
	}
	
	public void OnDisconnected()
	{
		Log.i(TAG,"OnDisconnected m_logined false");
		m_logined = false;
	}
	
	/**
	 * Returns false with no side effects when billing is not ready or lc is empty. Otherwise it
	 * stores lc for StartPurchase and opens or reuses the purchase page. A true result means the
	 * page was scheduled, not that anything was bought.
	 */
	public boolean PurchaseFromNative(final String url,String lc)
	{
		if(!m_inited || m_helper == null)
		{
			Log.i(TAG, "PurchaseFromNative app 可能已關閉");
			SendGALogTrace("PurchaseFromNative", "app 可能已關閉");
			return false;
		}

		if(lc == null || lc.length()==0)
		{
			Log.i(TAG, "PurchaseFromNative lc 錯誤");
			SendGALogTrace("PurchaseFromNative", "lc 錯誤");
			return false;
		}

		m_tempLc = lc;
        m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
			    m_activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if(m_pActivity!= null)
                        {
                            m_pActivity.LoadUrl(url);
                        }
                        else
                        {
                            Intent intent = new Intent();
                            // 指定intent要啟動的類別
                            intent.setClass(m_activity, PurchaseActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("url", url);
                            intent.putExtras(bundle);
                            // 開啟Activity
                            m_activity.startActivityForResult(intent, REQUEST_FOR_RESULT_CODE);
                        }
                    }
                });
			}
        });
        
		return true;
	}

	/**
	 * Asynchronous. Its only output is m_HasConsumeItem (true when the query returns at least one
	 * purchase), and it leaves the field unchanged on failure or a null list.
	 */
	protected void HasConsumeItem()
	{
		if(!m_inited || m_helper == null)
		{
			Log.i(TAG, "HasConsumeItem (0) app 可能已關閉");
			SendGALogTrace("HasConsumeItem", "app 可能已關閉");
			return;
		}
		Log.d(TAG, "HasConsumeItem");
		try
		{
			m_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_helper.queryInventoryAsync(new BillingClientHelper.QueryInventoryFinishedListener()
					{
						public void onQueryInventoryFinished(int response, List<Purchase> purchases)
						{
							Log.d(TAG, "Query inventory finished.");
		
							// Re-checked because the query completes later, possibly after
							// OnDestroy.
							if(m_inited == false || m_helper == null)
							{
								Log.i(TAG, "HasConsumeItem (2) app 可能已關閉");
								SendGALogTrace("HasConsumeItem", "app 可能已關閉");
								return;
							}

							if (response != BillingClient.BillingResponseCode.OK )
							{
								Log.i(TAG, "HasConsumeItem (3) Failed to query inventory" + response);
								SendGALogTrace("HasConsumeItem", "要求已購買的產品失敗");
								return ;
							}

							if (purchases == null)
							{
								Log.i(TAG, "HasConsumeItem (4) Inventory null");
								SendGALogTrace("HasConsumeItem", "Inventory null");
								return ;
							}
		
							Log.e("HasConsumeItem", "HasConsumeItem5");
							if (purchases.isEmpty())
							{
								Log.e("HasConsumeItem", "HasConsumeItem - 沒有要消耗的品項");
								m_HasConsumeItem = false;
							}
							else
							{
								Log.e("HasConsumeItem", "HasConsumeItem - 有要消耗的品項");
								m_HasConsumeItem = true;
							}
						}
					});
				}
			});
			}
		
		catch (Exception e)
		{
			e.printStackTrace();
			Log.i(TAG, "HasConsumeItemtry catch error" + e.getMessage());
			SendGALogTrace("HasConsumeItem try carch error", "try carch error");
		}
	}

	protected boolean GetHasConsumeItem()
	{
		return m_HasConsumeItem;
	}
	
	/**
	 * Queries owned purchases and handles only the first one: its signed data is posted, then it
	 * is consumed. Further purchases are handled by the consume callback calling back in.
	 */
	protected void CheckPurchase()
	{
		if(m_inited == false || m_helper == null)
		{
			Log.i(TAG,"CheckPurchase (0) app 可能已關閉");
			SendGALogTrace("CheckPurchase", "app 可能已關閉");
			return;
		}
		Log.d(TAG, "CheckPurchase");

		try
		{
			m_activity.runOnUiThread(new Runnable()
		    {
				@Override
		    	public void run()
		    	{
					m_helper.queryInventoryAsync(new BillingClientHelper.QueryInventoryFinishedListener()
		    		{
		    			public void onQueryInventoryFinished(int response, List<Purchase> purchases)
		    			{ 	
							if(m_inited == false || m_helper == null)
				    	    {
								Log.i(TAG,"CheckPurchase (2) app 可能已關閉");
								SendGALogTrace("CheckPurchase", "app 可能已關閉");
				    	    	return ;
				    	    }
		    			
		    				if (response != BillingClient.BillingResponseCode.OK)
		    				{	
		                        Log.i(TAG,"CheckPurchase (3) Failed to query inventory " + response);
		    					SendGALogTrace("CheckPurchase", "要求已購買的產品失敗");
		    					return ;
		    	    		}
		    				
		                    if (purchases == null)
		                    {
		                        Log.i(TAG,"CheckPurchase (4) Inventory null ");
		    					SendGALogTrace("CheckPurchase", "Inventory null");
		    					return ;
		                    }

							Log.e("CheckPurchase", "CheckPurchase5");
							Iterator<Purchase> iterator =  purchases.iterator();
							Purchase unconsumePur;
		    				if (iterator.hasNext())
		    				{
		                        unconsumePur = iterator.next();
                                Log.d(TAG, "CheckPurchase unconsume sku:" + unconsumePur);
                                SendPayData(unconsumePur);
                                StartConsumeItem(unconsumePur);
		    				}
		    			
		    				// 還有其他未消耗的品項時，消耗完成後再檢查一次
		    				if(purchases.size()>1)
		                    {
                                // Example: with three pending purchases, the first round consumes
                                // one and sets true. The second round sees two and sets true
                                // again. The third round sees one and sets false, so its consume
                                // callback stops the chain.
                                m_continueConsume = true;
		                    }
							else
		                    {
                                m_continueConsume = false;
		                    }
						}
		        	});    		    	    		
		    	}
		    });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.i(TAG, "CheckPurchase try catch error " + e.getMessage());
			SendGALogTrace("CheckPurchase try carch error", "try carch error");
		}
	}
	 
    /**
     * The log reads product index 0 before any check, so data must be non-null and have at least
     * one product.
     */
    private void StartConsumeItem(final Purchase data)
    {
    	Log.i(TAG, "StartConsumeItem purchaseSku " + data.getProducts().get(0));
    	if(m_inited == false || m_helper == null)
	    {
            Log.i(TAG, "StartConsumeItem app 可能已關閉 ");
        	SendGALogTrace("StartConsumeItem", "app 可能已關閉");
    		return;
	    }
        
		try
		{
    	m_helper.consumeAsync(data, new BillingClientHelper.OnConsumeFinishedListener() 
    	{
            public void onConsumeFinished(Purchase purchase, BillingResult billingResult)
            {
            	// The progress dialog is hidden whether or not the consume succeeded.
            	m_handler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    Log.i(TAG, "onConsumeFinished success!! sku: "+purchase.getProducts().get(0));
                }
                else
                {
                	Log.i(TAG, "onConsumeFinished failed!! sku: "+purchase.getProducts().get(0));
                }

				// 還有其他未消耗的品項時，再檢查一次
                if(m_continueConsume)
                {
                    // Consumes the next purchase when CheckPurchase reported more than one. A
                    // consume that fails still continues the chain.
                    CheckPurchase();
                }
            }
        });
		}
		catch (Exception e)
		{
			e.printStackTrace();
	    	Log.i(TAG, "StartConsumeItem try catch error"+e.getMessage());
	    	SendGALogTrace("StartConsumeItem try carch error", "try carch error");
		}

    }

	/**
	 * Consumes the first owned purchase whose first product id equals startID. A purchase that
	 * lists startID only in a later position is not matched, and that case is traced as a missing
	 * item.
	 */
	protected void ConsumeItem(final String startID)
	{
		if(m_inited == false || m_helper == null)
	    {
        	Log.i(TAG,"ConsumeItem app 可能已關閉");
        	SendGALogTrace("ConsumeItem", "app 可能已關閉");
    		return;
	    }

		try
		{
    		m_activity.runOnUiThread(new Runnable()
		    {
		    	@Override
		    	public void run()
		    	{		    		
		    		m_helper.queryInventoryAsync(new BillingClientHelper.QueryInventoryFinishedListener()
		    		{
		    			public void onQueryInventoryFinished(int response, List<Purchase> purchases)
		    			{
		    				// Hidden as soon as the query returns, before any failure return
		    				// below, so the dialog never stays open on an error path.
		    				m_handler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
		    				
		    				Log.i(TAG, "ConsumeItem onQueryInventoryFinished" + startID);
		    				if(m_inited == false || m_helper == null)
		    	    	    {
		    	        		Log.i(TAG,"ConsumeItem app 可能已關閉");
		    					SendGALogTrace("ConsumeItem", "app 可能已關閉");
		    	    			return;
		    	    	    }
		    			    
		    			    if (response != BillingClient.BillingResponseCode.OK)
		    			    {
		                        Log.i(TAG, "Failed to query inventory: " + response);
		    					SendGALogTrace("ConsumeItem", "Failed to query inventory");
		    					return;
		    			    }
		    			    
		                    if (purchases == null)
		                    {
		                        Log.i(TAG,"ConsumeItem Inventory null");
		    					SendGALogTrace("ConsumeItem", "Inventory null");
		    					return ;
		                    }
                            
                            Purchase lastPurchase = null;
		    				for (Purchase purchase : purchases)
		    				{
		    					if (purchase.getProducts().get(0).equals(startID))
		    					{
		    						lastPurchase = purchase;
		    						break;
								}
							}
							
		    				if (lastPurchase == null)
		    				{
		                        Log.i(TAG, "ConsumeItem 沒有該品項");
		    					SendGALogTrace("ConsumeItem", "沒有該品項");
		    					return;
		    				}
		    				
		    				StartConsumeItem(lastPurchase);
		    			}
		 			});
		    	}
		    });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.i(TAG, "ConsumeItem try catch error" + e.getMessage());
			SendGALogTrace("ConsumeItem try carch error", "try carch error");
		}
	}
	
	/**
	 * Needs billing ready, an open PurchaseActivity and an lc stored earlier by
	 * PurchaseFromNative. The flow is launched from that activity.
	 */
	private void StartPurchase(final String itemId)
	{
        if(m_inited == false || m_helper == null)
        {
            Log.i(TAG,"StartPurchase app 可能已關閉");
            SendGALogTrace("StartPurchase", "app 可能已關閉");
            return;
        }
		
		if( m_pActivity== null)
		{
			Log.i(TAG,"StartPurchase activity 被關掉了");
            SendGALogTrace("StartPurchase", "activity 被關掉了");
			return;
		}
		 
		if(m_tempLc == null || m_tempLc.length() == 0)
		{
			Log.i(TAG, "StartPurchase lc 錯誤");
			SendGALogTrace("StartPurchase", "lc 錯誤");
			return;
		}
	 
        Log.d(TAG, "PurchaseAdapter StartPurchase, ItemID: " + itemId);
        
        try
        {
        	// On success, the first product id goes to native PurchaseResponse(true, id).
        	// ITEM_ALREADY_OWNED hands over to CheckPurchase, which posts and consumes the
        	// existing purchase. Any other failure reports PurchaseResponse(false, "").
        	m_helper.launchPurchaseFlow(m_pActivity, itemId, new BillingClientHelper.OnBillingPurchaseFinishedListener()
       		{
        		public void onBillingPurchaseFinished(BillingResult result, final Purchase info)
        		{
        			if(m_inited == false || m_helper == null)
        			{
        				Log.i(TAG, "onIabPurchaseFinished app 可能已關閉");
        				SendGALogTrace("onIabPurchaseFinished", "app 可能已關閉");
        				return;
        			}
        		
        			if (result != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK && info != null) 
        			{
        				// A missing login is only traced; the success is still reported below.
        				if(m_logined == false)
        				{
        					Log.i(TAG, "onIabPurchaseFinished not logined");
        					SendGALogTrace("onIabPurchaseFinished", "not logined");
        				}

        				Log.d(TAG, "PurchaseAdapter, purchase success !!!!!");
        				
	        			Log.i(TAG, "PurchaseResponse success" + info.getProducts().get(0));
	        			// Queued onto the Cocos2d-x GL thread instead of calling native code from
	        			// the billing callback thread.
	        			Cocos2dxHelper.runOnGLThread(new Runnable()
	        	        {
	        	            public void run()
	        	            {
	        	            	PurchaseResponse(true, info.getProducts().get(0));
	        	            }
	        	        });
		                return;
        			}
        			
        			if(result != null)
        			{
        				Log.i(TAG, "StartPurchase fail result:"+result.getDebugMessage());
        				SendGALogTrace("StartPurchase fail result", result.getDebugMessage());
        				
        				if(result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
        				{
        					CheckPurchase();
            				return;
        				}
        			}
        			
        			if(info!=null)
        			{
	        			Log.i(TAG, "PurchaseResponse false" + info.getProducts().get(0));
        			}
        			else
        			{
	        			Log.i(TAG, "PurchaseResponse false");
        			}

        			SendGALogTrace("PurchaseResponse false", "購買失敗");

        			Cocos2dxHelper.runOnGLThread(new Runnable()
        	        {
        	            public void run()
        	            {
        	            	PurchaseResponse(false, "");
        	            }
        	        });
        		}
        	},m_tempLc);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        	Log.i(TAG, "StartPurchase try catch error"+e.getMessage());
        	SendGALogTrace("StartPurchase try catch error", "try catch error");
        }
	}

	 /**
	  * Unlike StartPurchase, it takes lc directly and launches from WebGameActivity. Success does
	  * not call PurchaseResponse; it only posts the signed data, and consumption waits until the
	  * page reports success through igsCallBackPurchaseStateChanged.
	  */
	 protected void StartPurchaseV2(final String itemId, String lc)
	 {
		 Log.e("StartPurchaseV2", "Start");
		 if(m_inited == false || m_helper == null) 
		 {
			 Log.i(TAG, "StartPurchaseV2 app 可能已關閉");
			 SendGALogTrace("StartPurchaseV2", "app 可能已關閉");
			 return;
		 }
		 if(lc == null || lc.length() == 0)
		 {
			 Log.i(TAG, "StartPurchaseV2 lc 錯誤");
			 SendGALogTrace("StartPurchaseV2", "lc 錯誤");
			 return;
		 }

		 m_tempLc = lc;
		
		 Log.d(TAG, "PurchaseAdapterV2 StartPurchase, ItemID: " + itemId);
		 try
		 {
			 m_helper.launchPurchaseFlow(WebGameActivity.getWebGameActivity(), itemId, new BillingClientHelper.OnBillingPurchaseFinishedListener()
			 {
				 public void onBillingPurchaseFinished(BillingResult result, final Purchase info)
				 {
					 if(m_inited == false || m_helper == null) 
					 {
						 Log.i(TAG, "onIabPurchaseFinishedV2 app 可能已關閉");
						 SendGALogTrace("onIabPurchaseFinishedV2", "app 可能已關閉");
						 return;
					 }
					
					if (result != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK && info != null) 
					{
						if(m_logined == false) 
						{
							Log.i(TAG, "onIabPurchaseFinishedV2 not logined");
							SendGALogTrace("onIabPurchaseFinishedV2", "not logined");
						}
						Log.d(TAG, String.format("PurchaseAdapterV2, purchase success 007!!!!!%s",info.getAccountIdentifiers().getObfuscatedAccountId()+info.getAccountIdentifiers().getObfuscatedProfileId()));
						Log.i(TAG, "PurchaseResponseV2 success" + info.getProducts().get(0));
						m_activity.runOnUiThread(new Runnable()
						{
							public void run()
							{
								SendPayData(info);
							}
						});
						return;
					}
					if(result != null)
					{
						Log.i(TAG, "StartPurchaseV2 fail result ResponseCode:"+result.getResponseCode());
						Log.i(TAG, "StartPurchaseV2 fail result DebugMessage:"+result.getDebugMessage());
						SendGALogTrace("StartPurchaseV2 fail result", result.getDebugMessage());
						if(result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
						{
							CheckPurchase();
							return;
						}
						else if(result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
						{
							// A user cancel shows an alert over the web page only if the page
							// exists, and closing the alert closes the page. No failure is sent to
							// native code.
							Log.e(TAG, "StartPurchaseV2 IABHELPER_USER_CANCELLED");
							// 網頁存在時顯示取消訊息，按下後關閉網頁
							if(WebGameActivity.isWebExist())
							{
								AlertDialog.Builder cancelAlert = new AlertDialog.Builder(WebGameActivity.getWebGameActivity());
							
								DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() 
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										if (WebGameActivity.isWebExist())
										{
											WebGameActivity.closeWeb();
										}
									}
								};
								cancelAlert.setTitle("Info");
								cancelAlert.setMessage("Cancel transaction");
								cancelAlert.setNeutralButton("OK", okButton);
								cancelAlert.setCancelable(false);
								cancelAlert.create().show();
							}	
							return;
						}
					}
					
					// Every other failure, including a null result or null purchase, reports
					// PurchaseResponse(false, "") on the GL thread.
					if(info!=null)
					{
						Log.i(TAG, "PurchaseResponseV2 false" + info.getProducts().get(0));
		        	}	
					else
		        	{
						Log.i(TAG, "PurchaseResponseV2 false");
		        	}
					SendGALogTrace("PurchaseResponseV2 false", "購買失敗");
					Cocos2dxHelper.runOnGLThread(new Runnable()
					{
						public void run()
						{
						    PurchaseResponse(false, "");
						}
					});
				}
			},m_tempLc);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.i(TAG, "StartPurchaseV2 try catch error" + e.getMessage());
			SendGALogTrace("StartPurchaseV2 try catch error", "try catch error");
		}
	}
	 
	 /**
	  * Builds a form body with the original JSON, the signature, the first product id and the
	  * joined account and profile ids, inserted as they are. It posts the body through the
	  * existing WebGameActivity, or starts that activity with postUrl and postData extras when
	  * none exists.
	  */
	 private void SendPayData(final Purchase purchaseInfo)
	 {
		 Log.i(TAG, "SendPayData" +purchaseInfo.getProducts().get(0));
		final String postData =  "f_strSignedData=" + purchaseInfo.getOriginalJson() +
       				"&f_strSignature=" + purchaseInfo.getSignature() + "&f_strStartID=" + purchaseInfo.getProducts().get(0) + "&f_strUserID=" + purchaseInfo.getAccountIdentifiers().getObfuscatedAccountId() + purchaseInfo.getAccountIdentifiers().getObfuscatedProfileId();
		Log.d(TAG, "SendPayData" + postData);
		// Filled from ConfigAdapter once, on the first call.
		if(m_PayDataUrl == "")
        {
            m_PayDataUrl = ConfigAdapter.GetPayDataUrl();
        }

        Log.i(TAG, "SendPayData PostUrl" + m_PayDataUrl);

		// Posted to the UI thread because both posting into the web activity and starting it are
		// done on the UI thread, while callers include billing callbacks.
		m_activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (WebGameActivity.getWebGameActivity() != null )
				{
					WebGameActivity.postUrl(m_PayDataUrl, postData);
				}
				else
				{
					Log.e(TAG, "PurchaseAdapter.java - SendPayData WebGameActivity is null !!!");
					Log.e(TAG, "PurchaseAdapter.java - prepare intent WebGameActivity and postUrl !!!");
					Intent intent = new Intent();
					intent.setClass(m_activity, WebGameActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("postUrl", m_PayDataUrl);
					bundle.putString("postData", postData);
					intent.putExtras(bundle);
					// 開啟Activity
					m_activity.startActivityForResult(intent, REQUEST_FOR_RESULT_CODE);
				}
			}
		});
		
		Log.d(TAG, "SendPayData info: " + postData);
	 }

	 /**
	  * Forwards the web view closing to native code through WebViewClosed.
	  */
	 public void Closed()
	 {
		 Log.i(TAG, "PurchaseAdapter WebViewClosed");
		 WebViewClosed();
	 }
	 
	 /**
	  * PurchaseFromNative and StartPurchase read this reference to decide between reusing the
	  * page, starting it, or refusing to purchase.
	  */
	 public void SetPurchaseActivity( PurchaseActivity pActivity)
	 {
		 m_pActivity = pActivity;
	 }
	 
    /**
     * Only writes a debug log line; nothing is sent anywhere.
     */
    private void SendGALogTrace(String state, String msg)
    {
        Log.d(TAG, "SendGALogTrace state: " + state + " msg: " + msg);
    }
    
    /**
     * Joins lines with no separator, so "a\nb" becomes "ab". It closes the given stream when done.
     */
    private static String convertInputStreamToString(InputStream instream) throws IOException 
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
        
        String line = "";
        String result = "";
        
        while ((line = reader.readLine()) != null)
        {
            result += line;
        }
        
        instream.close();
        
        return result;
    }
    
	/**
	 * Implemented in the native library. PurchaseResponse is queued onto the GL thread, while the
	 * interface class below calls SuccessRegister and CancelRegister directly.
	 */
	private static native void PurchaseResponse(boolean  success, String itemID); 
  	private static native void SuccessRegister(String  Account); 
  	private static native void CancelRegister(); 
  	private static native void   HasConsumeItem(boolean has_item);
	private static native void WebViewClosed();

    class PurchaseJSInterface 
    {
        private final String TAG = "BillingJSInterface";

		/**
		 * The page signals a reload by asking for the progress dialog. The two "bevisible" calls
		 * below hide it again.
		 */
		@JavascriptInterface
        public void reloadPayWebViewByJavaScript()
		{
			Log.d(TAG, "reloadPayWebViewByJavaScript");
			m_handler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);
		}
        
		@JavascriptInterface
        public void bevisiblePayWebViewByJavaScript()
		{
			Log.d(TAG, "bevisiblePayWebViewByJavaScript");
			m_handler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
		}
		
		@JavascriptInterface
        public void bevisibleWebViewByJavaScript()
		{
			Log.d(TAG, "bevisibleWebViewByJavaScript");

			m_handler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
		}
		
		/**
		 * Tells native code that registration was cancelled.
		 */
		@JavascriptInterface
        public void invisibleWebViewByJavaScript()
		{
			Log.d(TAG, "invisibleWebViewByJavaScript");
		 
			CancelRegister();
		}
 
		/**
		 * Passes the account string from the page straight to native SuccessRegister.
		 */
		@JavascriptInterface
        public void registerSuccessByJavaScript(String Account)
		{
			Log.d(TAG, "registerSuccessByJavaScript Account: " + Account);
			
			SuccessRegister(Account);
		}
		
		/**
		 * Needs a live activity. An empty number or body shows the failure alert; otherwise it
		 * sends sBuyiCoinID as the text to sNumber and records the message in the SMS content
		 * provider.
		 */
		@JavascriptInterface
        public void sentSMSByJavaScript(String sNumber, String sBuyiCoinID)
		{
			Log.d(TAG, "sentSMSByJavaScript sNumber: " + sNumber + ", sBuyiCoinID: " + sBuyiCoinID);
		    
			if(m_activity == null)
			{
				Log.d(TAG,"app 已關閉");
				return;
			}
			
			if("".equals(sNumber) || "".equals(sBuyiCoinID))
			{
				m_handler.sendEmptyMessage(SHOW_SMS_FAIL_ALERT);
				return;
			}
			
			// 使用 PendingIntent 以及廣播來監視簡訊是否發送成功
			Intent sentIntent = new Intent(SENT_SMS_ACTION);
			// Both PendingIntents fire the actions the receiver from Init listens for, so the
			// outcome appears only in the log.
			PendingIntent sentPI = PendingIntent.getBroadcast(m_activity.getApplicationContext(), 0, sentIntent, 0);
			// 使用 PendingIntent 以及廣播來監視對方是否收到簡訊
			Intent deliveryIntent = new Intent(DELIVERED_SMS_ACTION);
			PendingIntent deliverPI = PendingIntent.getBroadcast(m_activity.getApplicationContext(), 0, deliveryIntent, 0);
	      
			// 透過智慧型手機傳遞簡訊
			SmsManager smsManager = SmsManager.getDefault();
			smsManager.sendTextMessage(sNumber, null, sBuyiCoinID, sentPI, deliverPI);
	      
			// 把送出的簡訊記錄到資料庫
			ContentValues values = new ContentValues();
			values.put("date", System.currentTimeMillis());
			values.put("read", 0);
			// Type 2 marks the row as a sent message, and read 0 leaves it unread.
			values.put("type", 2);
			values.put("address", sNumber);
			values.put("body", sBuyiCoinID);
			m_activity.getContentResolver().insert(Uri.parse("content://sms"), values);
			return;
		}
		
		/**
		 * Starts the PurchaseActivity flow for the item. That flow also needs the lc stored by
		 * PurchaseFromNative.
		 */
		@JavascriptInterface
		public void sendRequestPurchase(final String sItemID)
		{
			Log.i(TAG,"sendRequestPurchase sItemID: " + sItemID);
			SendGALogTrace("StartPurchase", sItemID);
			StartPurchase(sItemID);
		}
    	 
		/**
         * pState的值為1時表示成功
         * pState的值為2時表示失敗
         * 
         * int pState 購買狀態，分別為：success（成功: 1）、failed（失敗: 2）
         * String strStartID 商品代碼
         * 
         */
		@JavascriptInterface
    	public void igsCallBackPurchaseStateChanged(int pState, String strStartID)
		{
			 // State 1 consumes the matching owned purchase through ConsumeItem; this is where a
			 // StartPurchaseV2 purchase is consumed. State 2 is only traced, and any other value
			 // is ignored.
			 Log.d(TAG, "igsCallBackPurchaseStateChanged pState: " + pState + ", strStartID: " + strStartID);

			    if(pState == 1)
			    {
					Log.i(TAG, "igsCallBackPurchaseStateChanged pState success"+strStartID);
					SendGALogTrace("igsCallBackPurchaseStateChanged pState success", strStartID);
					ConsumeItem(strStartID);
			    }
				else  if(pState == 2)
				{
					Log.i(TAG, "igsCallBackPurchaseStateChanged pState failed"+strStartID);
					SendGALogTrace("igsCallBackPurchaseStateChanged pState failed", strStartID);
				} 
    	}
	}

}
