/*
 * Counts ticks of a java.util.Timer on the activity's UI thread and reports elapsed seconds. The
 * timer thread fires every period from construction, but ticks count only after Start. Pause stops
 * counting without losing the total. Stop, or reaching the timeout, resets the count and cancels
 * the thread. With a timeout set, the registered listener is called when the tick count reaches
 * it.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class CommonTimer
{
	private String m_strTag = "CommonTimer";

	private boolean m_bStartflag;
	private boolean m_bIsOpenTimerLog;
	private Activity m_csActivity;

	private Timer m_csTimer;
	private float m_fTimeOutTime;
	private float m_fTimeRunSecond;
	private float m_fAccumulatedTime; // 累計時間

	private IOnTimerListener onTimerListener;


	/**
	 * Runs on the timer thread; the counting and the callback are posted to the UI thread, so
	 * listeners run there.
	 */
	private TimerTask task = new TimerTask()
	{
		@Override
		public void run()
		{
			if (m_bStartflag == true)
			{
				m_csActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						m_fAccumulatedTime++;

						if(m_bIsOpenTimerLog)
						{
							Log.i(m_strTag,"time : " + m_fAccumulatedTime * m_fTimeRunSecond);
						}

						// A zero limit, as set by the one-argument constructor, means no timeout.
						// Example: a total of 10 and a period of 0.5 give a 20-tick limit at 500
						// ms per tick.
						if(m_fTimeOutTime != 0 && m_fAccumulatedTime >= m_fTimeOutTime)
						{
							onTimerCallback();
							Stop();
						}
					}
				});
			}
		}
	};


	/**
	 * 產生計時器物件
	 */
	public CommonTimer(Activity activity, float m_fTotalTime, float m_fRunSecond)
	{
		m_bStartflag = false;
		m_bIsOpenTimerLog = false;
		m_fTimeOutTime = 0;
		m_fTimeRunSecond = 1;
		m_csActivity = null;

		m_csTimer = new Timer();
		// The limit is stored in ticks, not seconds.
		m_fTimeOutTime = m_fTotalTime / m_fRunSecond;
		m_fTimeRunSecond = m_fRunSecond;

		m_csTimer.schedule(task, 0, (long) (m_fRunSecond * 1000));
		m_fAccumulatedTime = 0;

		m_csActivity = activity;
	}

	public CommonTimer(Activity activity)
	{
		m_bStartflag = false;
		m_bIsOpenTimerLog = false;
		m_fTimeOutTime = 0;
		m_fTimeRunSecond = 1;
		m_csActivity = null;

		m_csTimer = new Timer();
		m_fTimeOutTime = 0;
		m_fTimeRunSecond = 1;

		m_csTimer.schedule(task, 0, 1000);
		m_fAccumulatedTime = 0;

		m_csActivity = activity;
	}

	/**
	 * 開始計時
	 */
	public void Start()
	{
		Log.v(m_strTag,"開始計時");
		// After Stop the same task runs on a new timer
		if(m_csTimer == null)
		{
			m_csTimer = new Timer();
			// A TimerTask can be scheduled only once, so a fresh wrapper calls the original task.
			m_csTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					task.run();
				}
			}, 0, (long) (m_fTimeRunSecond * 1000));
		}
		m_bStartflag = true;
	}

	/**
	 * 暫停計時
	 */
	public void Pause()
	{
		Log.v(m_strTag,"暫停計時");
		m_bStartflag = false;
	}

	/**
	 * 停止計時
	 *
	 */
	public void Stop()
	{
		Log.v(m_strTag,"停止計時");
		m_bStartflag = false;
		m_fAccumulatedTime = 0;
		// Ends the timer thread, which would otherwise run on and hold the activity
		if(m_csTimer != null)
		{
			m_csTimer.cancel();
			m_csTimer = null;
		}
	}

	/**
	 * 取得累計時間
	 */
	public float getAccumulatedTime()
	{
		// Ticks times the period, so 7 ticks at 0.5 s give 3.5.
		return m_fAccumulatedTime * m_fTimeRunSecond;
	}

	public interface IOnTimerListener
	{
		void onTimerListener();
	}

	public  void setOnTimerListener(IOnTimerListener listener)
	{
		onTimerListener = listener;
	}

	public void onTimerCallback()
	{
		// 如果 onTimerListener 非空
		if(onTimerListener != null)
		{
			onTimerListener.onTimerListener();
		}
	}

	public void setOpenTimerLog(boolean isopen)
	{
		m_bIsOpenTimerLog = isopen;

	}
}
