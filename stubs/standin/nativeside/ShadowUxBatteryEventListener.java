// Stand-in for the native game code behind UxBatteryEventListener's native callbacks: records each call.
package standin.nativeside;

import com.zalvovan.revolutionjp.UxBatteryEventListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UxBatteryEventListener.class)
public class ShadowUxBatteryEventListener {
	@Implementation
	protected static void OnBatteryChanged(int status, float ratio) {
		NativeSide.record("OnBatteryChanged", status, ratio);
	}
}
