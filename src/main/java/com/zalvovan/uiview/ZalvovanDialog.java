package com.zalvovan.uiview;

import android.app.Dialog;
import android.content.Context;

/**
 * Base of the SDK's full-screen dialogs. The kit that owns a showing dialog passes the activity's
 * resume and configuration change on through these hooks; a dialog overrides the ones it needs.
 */
public class ZalvovanDialog extends Dialog {

	public ZalvovanDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Called by the owning kit when the activity resumes while this dialog is showing.
	 */
	public void onResume() {
	}

	/**
	 * Called by the owning kit when the activity's configuration changes while this dialog is
	 * showing.
	 */
	public void onConfigurationChanged() {
	}
}
