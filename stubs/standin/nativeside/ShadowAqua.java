// Stand-in for the native game code behind Aqua's native callbacks: records each call and whether it ran
// on the main (UI) thread.
package standin.nativeside;

import android.os.Looper;

import com.zalvovan.revolutionjp.Aqua;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Aqua.class)
public class ShadowAqua {
	@Implementation
	protected static void OnRun(long runnable) {
		NativeSide.record("OnRun", runnable, "mainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
	}
}
