// Stand-in for the Unreal Engine 4 host activity (the engine is not rebuilt here): a plain Activity
// whose static Get() returns the running instance, as the engine's GameActivity does for its plug-ins,
// and which hands the permission result for Permission.REQUEST_CODE on to the game's Java code.
package com.epicgames.ue4;

import android.app.Activity;
import android.os.Bundle;

import com.zalvovan.revolutionjp.Permission;

public class GameActivity extends Activity {
	private static GameActivity instance;

	public static GameActivity Get() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == Permission.REQUEST_CODE) {
			Permission.OnResult(Permission.CheckAllGranted(grantResults));
		}
	}
}
