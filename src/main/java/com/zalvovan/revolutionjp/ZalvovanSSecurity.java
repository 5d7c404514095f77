/*
 * Static pass-throughs from native code to the NmssSa singleton: each method forwards its
 * arguments to the matching instance method, and GetCertValue returns that method's result
 * unchanged.
 */
package com.zalvovan.revolutionjp;

import nmss.app.NmssSa;

public class ZalvovanSSecurity
{
	//----------------------------------------------------------------------------------------------
	public static void Run(String channelUserId)
	{
		NmssSa.getInstObj().run(channelUserId);
	}
	//----------------------------------------------------------------------------------------------
	public static String GetCertValue(String requestCode)
	{
		return NmssSa.getInstObj().getCertValue(requestCode);
	}
	//----------------------------------------------------------------------------------------------
	public static void DetectApkIntgError(boolean exit, boolean ok)
	{
		NmssSa.getInstObj().detectApkIntgError(exit, ok);
	}
	//----------------------------------------------------------------------------------------------
}
