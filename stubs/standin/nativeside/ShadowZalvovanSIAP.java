// Stand-in for the native game code behind ZalvovanSIAP's native callbacks: records each call.
package standin.nativeside;

import com.zalvovan.revolutionjp.ZalvovanSIAP;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZalvovanSIAP.class)
public class ShadowZalvovanSIAP {
	/**
	 * These only record: no purchase is checked, kept or consumed, so tests see the results only
	 * through NativeSide.
	 */
	@Implementation
	protected static void OnPurchase(int response, String message, boolean isSuccess, String transaction) {
		NativeSide.record("OnPurchase", response, message, isSuccess, transaction);
	}

	@Implementation
	protected static void OnConsumeItems(int response, String message, boolean isSuccess) {
		NativeSide.record("OnConsumeItems", response, message, isSuccess);
	}

	@Implementation
	protected static void OnAntiFraud(int response, String message) {
		NativeSide.record("OnAntiFraud", response, message);
	}

	@Implementation
	protected static void OnGetRemainTransactions(String data) {
		NativeSide.record("OnGetRemainTransactions", data);
	}
}
