package com.fensaria.ark;

import android.content.Context;

/**
 * Holds the context that ArkUtil.init hands to the plug-in.
 */
public class AndroidTools {
	public static Context m_context = null;
}
