/*
 * Holds the game activity in one static field and copies it into each helper's static context on
 * init, which must run before the helpers that give empty results without one.
 */
package com.fensaria.ark;

import android.content.Context;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ArkUtil {

	public static void init(Cocos2dxActivity context)
	{
		 m_context		= context;
		 DeviceInfoUtil.m_context       = context;
		 PaymentUtil.m_context          = context;
		 NetworkTools.m_context         = context;
		 LocalNotification.m_context    = context;
		 AndroidTools.m_context         = context;
		 DialogBox.m_context			= context;
	}
	
	private static Cocos2dxActivity m_context;
    public static Context getContext() {
        if ( m_context != null )
            return m_context;

        return null;
    }
    
    public static Cocos2dxActivity getActivity() {
        return m_context;
    }

}
