/*
 * Bridges Android runtime-permission queries to native code. Each public entry point fetches the
 * current game activity, posts its work to the UI thread, and answers through one of the native
 * callbacks instead of a return value. Request either asks the system for permissions under
 * REQUEST_CODE or, when there is nothing to ask, reports OnResult(true) at once. The system's
 * answer to a request arrives through the activity, where CheckAllGranted can reduce the grant
 * array to one flag. ms_activity is shared and overwritten by every call.
 */
package com.zalvovan.revolutionjp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.epicgames.ue4.GameActivity;

import java.util.ArrayList;
import java.util.List;

public class Permission
{
	public static native void OnIsAboveMarshmallow(boolean isAboveMarshmallow);
	public static native void OnIsPermissionGranted(boolean granted);
	public static native void OnShouldShowRequestPermissionRationale(boolean shouldShowRationale);
	public static native void OnResult(boolean granted);

	/**
	 * Passed to requestPermissions so that the activity's result handler can tell these answers
	 * apart from other requests.
	 */
	public static final int	REQUEST_CODE = 6000;
	
	private static GameActivity ms_activity 	= null;

	// What permissions to check
	public static void Request(Context context)
	{
		ms_activity	= GameActivity.Get();

		ms_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				List<String> permList = new ArrayList<>();
						
				Log.e("NEO", "Permission.Request, " + permList.toString());

				// An empty list means there is nothing to ask for, so success is reported directly
				// and no system dialog is shown.
				if (permList.size() > 0)
				{
					// Passing a presized array lets toArray fill it in place rather than allocate
					// another.
					String[] permissionArray = new String[permList.size()];
					permissionArray = permList.toArray(permissionArray);

					ActivityCompat.requestPermissions(ms_activity, permissionArray, REQUEST_CODE);
				}
				else
				{
					OnResult(true);
				}
			}
		});
	}

	// Request a specific permission
	public static void Request(Context context, final String applyPermission)
	{
		ms_activity	= GameActivity.Get();

		ms_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				// check self permission
				if (ActivityCompat.checkSelfPermission(ms_activity, applyPermission) != PackageManager.PERMISSION_GRANTED)
				{
					// Only a permission not yet granted opens the dialog; the user's answer comes
					// back through the activity, not through OnResult.
					ActivityCompat.requestPermissions(ms_activity, new String[]{applyPermission}, REQUEST_CODE);
				}
				else
				{
					OnResult(true);
				}
			}
		});
	}

	// Determines whether the current SDK is above Android 6
	// This can be used to decide whether to use Permission API or not
	public static void IsAboveMarshmallow()
	{
		ms_activity	= GameActivity.Get();

		ms_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				final int sdkVersion 	= Build.VERSION.SDK_INT;
				// Runtime permissions start at API 23 (M): SDK_INT 22 gives false, 23 gives true.
				boolean isAboveMashmallow = sdkVersion >= Build.VERSION_CODES.M;
				
				OnIsAboveMarshmallow(isAboveMashmallow);
			}
		});
	}

	// Returns if the checkPermission is granted
	public static void IsPermissionGranted(final String checkPermission)
	{
		ms_activity	= GameActivity.Get();
		
		ms_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				boolean isGranted = ActivityCompat.checkSelfPermission(ms_activity, checkPermission) == PackageManager.PERMISSION_GRANTED;
				
				OnIsPermissionGranted(isGranted);
			}
		});
	}

	// Can be used to determine whether there's a need to show the reason that the permission is necessary.
	public static void ShouldShowRequestPermissionRationale(final String checkPermission)
	{
		ms_activity	= GameActivity.Get();

		ms_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				// True when the user has denied this permission before without asking not to be
				// asked again.
				boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(ms_activity, checkPermission);

				OnShouldShowRequestPermissionRationale(shouldShowRationale);
			}
		});
	}

	/**
	 * Returns false at the first entry that is not PERMISSION_GRANTED; an empty array yields true.
	 * E.g. {GRANTED, DENIED} returns false at index 1.
	 */
	public static boolean CheckAllGranted(int[] a_aiGrantResults) 
	{	
		// Loop through all permissions
		for(int iResultIndex = 0; iResultIndex < a_aiGrantResults.length; iResultIndex++)
		{
			if(a_aiGrantResults[iResultIndex] != PackageManager.PERMISSION_GRANTED)
			{
				return false;
			}
		}
		
		return true;
	}
}
