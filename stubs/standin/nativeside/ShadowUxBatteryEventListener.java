// Stand-in for the native game code behind UxBatteryEventListener's native callbacks: records each call.
package standin.nativeside;

import com.zalvovan.revolutionjp.UxBatteryEventListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

// It extends Robolectric's receiver shadow, which broadcast delivery expects of every receiver.
@Implements(UxBatteryEventListener.class)
public class ShadowUxBatteryEventListener extends ShadowBroadcastReceiver {
	@Implementation
	protected static void OnBatteryChanged(int status, float ratio) {
		NativeSide.record("OnBatteryChanged", status, ratio);
	}
}
