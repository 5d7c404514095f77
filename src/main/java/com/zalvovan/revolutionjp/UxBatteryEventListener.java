/*
 * Receives battery-change broadcasts and forwards the status and charge percentage to native code
 * through OnBatteryChanged, also keeping the last values in static fields. Init creates and
 * registers one listener on the UI thread and replaces any earlier one. Each instance holds the
 * context it registered with, so Unregister uses that same context.
 */
package com.zalvovan.revolutionjp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class UxBatteryEventListener extends BroadcastReceiver 
{
	public static native void OnBatteryChanged(int status, float ratio);

	public static int			ms_status 		= BatteryManager.BATTERY_STATUS_UNKNOWN;
	public static float			ms_ratio		= 0.0f;

	private static UxBatteryEventListener ms_listener = null;
	
	private Context	m_context;

	public UxBatteryEventListener(Context context)
	{
		m_context = context;
	}
	
	public void Register()
	{
		IntentFilter batteryFilter = new IntentFilter();
		batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);		
		m_context.registerReceiver(this, batteryFilter);
	}
	
	public void Unregister()
	{		
		m_context.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Registration already filters on this action; the check guards against other deliveries.
		if (!action.equals(Intent.ACTION_BATTERY_CHANGED))
			return;
		
		int level 		= intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		// Scale defaults to 100 so that a missing extra still gives a usable divisor.
		int scale 		= intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		ms_status 		= intent.getIntExtra(BatteryManager.EXTRA_STATUS, 100);
	
		// The percentage is computed in integers before it becomes a float: level 57 of scale 200
		// gives 5700 / 200 = 28, not 28.5.
		ms_ratio = ((level*100) / scale);
		
		OnBatteryChanged(ms_status, ms_ratio);
	}

	public static void Init(Context context)
	{
		final Activity activity = (Activity)context;

		// Registration runs on the UI thread, on the application context so no activity is held.
		// A second Init unregisters the receiver of the first before registering its own.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (ms_listener != null)
					ms_listener.Unregister();
				ms_listener = new UxBatteryEventListener(context.getApplicationContext());
				ms_listener.Register();
			}
		});

	}
}
