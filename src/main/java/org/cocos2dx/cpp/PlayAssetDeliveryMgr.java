/*
 * Downloads a Play Asset Delivery pack on request and reports the outcome to native code through
 * onPadDownloadComplete. Init creates the AssetPackManager and registers the state listener once.
 * LoadAssetPack then checks the pack's current state and either reports it done, fetches it, or
 * leaves a running download to the listener. The listener updates m_currentProgress, which native
 * code polls through GetDownloadProcess, and turns end states into the same done or fail calls.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayAssetDeliveryMgr {
	private static final String TAG = "PlayAssetDeliveryMgr";
	private static PlayAssetDeliveryMgr s_instance;
	private Activity m_activity = null;
	private AssetPackManager m_assetPackMgr = null;
	private float m_currentProgress = 0f;
	private boolean m_waitForWifiConfirmationShown = false;
	private AssetPackState assetPackState = null;

	/**
	 * Implemented in native code; it gets true after a completed pack and false after a cancel, a
	 * failure, an unknown status or an exception.
	 */
	private static native void onPadDownloadComplete(boolean result);

	//다운로드 진행 이벤트
	AssetPackStateUpdateListener assetPackStateUpdateListener = new AssetPackStateUpdateListener() {
		@Override
		public void onStateUpdate(AssetPackState state) {
			// Called by the asset pack manager for each state change of a fetched pack. End states
			// notify native code, while pending, transferring and not-installed states only log or
			// wait.
			switch (state.status()) {
				case AssetPackStatus.CANCELED:
					assetPackState = null;
					LoadAssetPackFail(String.valueOf(state.errorCode()));
					break;
				case AssetPackStatus.DOWNLOADING:
					assetPackState = state;
					long downloaded = assetPackState.bytesDownloaded();
					long totalSize = assetPackState.totalBytesToDownload();
					// Divides the byte counts as floats: for example, 25,000,000 of 100,000,000
					// bytes gives 0.25. A total of zero gives NaN or infinity rather than an
					// exception.
					m_currentProgress = (float) downloaded / totalSize;
					Log.i(TAG, "pad download progress : " + String.valueOf(m_currentProgress));
					break;
				case AssetPackStatus.FAILED:
					Log.e(TAG, String.valueOf(state.errorCode()));
					LoadAssetPackFail(String.valueOf(state.errorCode()));
					assetPackState = null;
					break;
				case AssetPackStatus.PENDING:
					Log.i(TAG, "Pending");
					break;
				case AssetPackStatus.COMPLETED:
					Log.i(TAG, "pad download completed");
					assetPackState = null;
					LoadAssetPackDone();
					break;
				case AssetPackStatus.TRANSFERRING:
					break;
				case AssetPackStatus.WAITING_FOR_WIFI:
					ShowWifiDialog();
					break;
				case AssetPackStatus.NOT_INSTALLED:
					break;
				case AssetPackStatus.UNKNOWN:
					LoadAssetPackFail(String.valueOf(state.errorCode()));
					break;
			}
		}
	};

	private PlayAssetDeliveryMgr() {
	}

	/**
	 * Creates the instance lazily on the first call.
	 */
	public static PlayAssetDeliveryMgr GetInstance() {
		if(s_instance == null)
			s_instance = new PlayAssetDeliveryMgr();

		return s_instance;
	}

	public void Init(Activity activity){
		m_activity = activity;
		InitAssetManager(activity);
	}

	/**
	 * The null check makes repeat calls keep the first manager and its listener registration, so
	 * the listener is not registered twice.
	 */
	public void InitAssetManager(Context context) {
		if (m_assetPackMgr == null) {
			m_assetPackMgr = AssetPackManagerFactory.getInstance(context);
			m_assetPackMgr.registerListener(assetPackStateUpdateListener);
		}
	}

	/**
	 * Requires Init to have run. Returns an empty string when the manager has no location for the
	 * pack, for example before it is installed.
	 */
	public String GetAssetPackPath(String assetPackName){
		AssetPackLocation location = m_assetPackMgr.getPackLocation(assetPackName);
		if (location == null)
			return "";

		return location.assetsPath();
	}

	private void RequestAssetPack(String assetPackName){
		List<String> packs = new ArrayList<String>();
		packs.add(assetPackName);

		m_assetPackMgr.fetch(packs);
	}

	private void ShowWifiDialog(){
	}

	public float GetDownloadProcess(){ return m_currentProgress; }

	/**
	 * Resets progress to 0 before the query, so a poll in the meantime does not show the 1.0 left
	 * by a previous pack.
	 */
	public void LoadAssetPack(String assetPackName) {
		Log.i(TAG, "@@ddw LoadAssetPack");
		m_currentProgress = 0.0f;

		Task<AssetPackStates> task = m_assetPackMgr.getPackStates(Collections.singletonList(assetPackName));

		task.addOnCompleteListener(new OnCompleteListener<AssetPackStates>(){
			@Override
			public void onComplete(Task<AssetPackStates> task){
				Log.i(TAG, "@@ddw LoadAssetPack onComplete");
				try {
					AssetPackStates assetPackStates = task.getResult();
					// This local shadows the field of the same name, so the state the listener
					// keeps is left untouched here.
					AssetPackState assetPackState = assetPackStates.packStates().get(assetPackName);
					Log.i(TAG, "assetPackState = " + String.valueOf(assetPackState));

					// Statuses such as DOWNLOADING or PENDING match neither branch, so no second
					// fetch starts and the listener reports the end of that download.
					if (assetPackState != null) {
						int status = assetPackState.status();
						Log.d(TAG, "@@ddw getPackStates status:" + status);
						// A pack that failed or was cancelled is fetched again
						if(status == AssetPackStatus.NOT_INSTALLED || status == AssetPackStatus.FAILED || status == AssetPackStatus.CANCELED)
							RequestAssetPack(assetPackName);
						else if (status == AssetPackStatus.COMPLETED) {
							LoadAssetPackDone();
						}
					}
					else
					{
						Log.d(TAG, "getPackStates status is null");
						RequestAssetPack(assetPackName);
					}
				}
				catch (Exception e)
				{
					Log.d(TAG, e.getMessage());
					LoadAssetPackFail(e.getMessage());
				}
			}
		});

		Log.i(TAG, "@@ddw LoadAssetPack 1 " );
	}

	/**
	 * Unregisters the listener; after this, state updates no longer reach native code.
	 */
	protected void Destroy(){
		if(m_assetPackMgr != null){
			m_assetPackMgr.unregisterListener(assetPackStateUpdateListener);
		}
	}

	/**
	 * Sets progress to 1 so that a poll after completion reads a full bar, then notifies native
	 * code.
	 */
	private void LoadAssetPackDone() {
		Log.i(TAG, "@@ddw LoadAssetPackDone()");
		m_currentProgress = 1.0f;
		onPadDownloadComplete(true);
	}


	private void LoadAssetPackFail(String error){
		onPadDownloadComplete(false);
	}
}
