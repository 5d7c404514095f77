// Stand-in for the native game code behind Aqua's native callbacks: records each call.
package standin.nativeside;

import com.zalvovan.revolutionjp.Aqua;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Aqua.class)
public class ShadowAqua {
	@Implementation
	protected static void OnRun(long runnable) {
		NativeSide.record("OnRun", runnable);
	}
}
