/*
 * Builds an order id as a UUID whose high half is the user's hash code. For a non-empty user, its
 * low half is the sum of the hashes of user, appId, serverId and timestamp, shifted into the top
 * 32 bits.
 */
package com.fensaria.ark;

import android.content.Context;

import java.util.UUID;

public class PaymentUtil{

	public static Context m_context = null;
	
	public static String getOrderID(String user, int appId, String serverId, String timestamp){
		String orderKey = "";
	    if (m_context == null)
	        return "";

    	try
	    {
	        // A null user throws here, and the catch turns that into the empty string.
	        long l = user.hashCode();
	        if((user != null) && (user.length() > 0))
	        {
	            l = (l + Integer.toString(appId).hashCode() + serverId.hashCode() + timestamp.hashCode()) << 32;
	        }
	        UUID orderID = new UUID(user.hashCode(), l);
	        orderKey = orderID.toString();
	    }
	    catch (Exception e)
	    {
	    	return "";
	    }
	    
		return orderKey;
	}

}
