package com.zalvovan.log;

import com.zalvovan.log.impl.CommonLogManager;

/**
 * The common log fields shared by every log record, kept by CommonLogManager. Listeners are
 * called back on the main thread.
 */
public class CommonLog {

	public interface ElementListener {
		/**
		 * @param elements the common log fields as a JSON object text, "{}" when empty
		 */
		void onGetElements(String elements);
	}

	public interface CommonLogEventListener {
		void onUpdated();
	}

	public static void getElements(ElementListener elementListener) {
		CommonLogManager.getInstance().getElements(elementListener);
	}

	public static void setCommonLogEventListener(CommonLogEventListener listener) {
		CommonLogManager.getInstance().setCommonLogEventListener(listener);
	}
}
