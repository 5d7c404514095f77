// Stand-in for the native game code behind Permission's native callbacks: records each call.
package standin.nativeside;

import com.zalvovan.revolutionjp.Permission;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric runs these bodies in place of Permission's native methods, which on the JVM would
 * throw UnsatisfiedLinkError with no native library loaded.
 */
@Implements(Permission.class)
public class ShadowPermission {
	@Implementation
	protected static void OnIsAboveMarshmallow(boolean isAboveMarshmallow) {
		NativeSide.record("OnIsAboveMarshmallow", isAboveMarshmallow);
	}

	@Implementation
	protected static void OnIsPermissionGranted(boolean granted) {
		NativeSide.record("OnIsPermissionGranted", granted);
	}

	@Implementation
	protected static void OnShouldShowRequestPermissionRationale(boolean shouldShowRationale) {
		NativeSide.record("OnShouldShowRequestPermissionRationale", shouldShowRationale);
	}

	@Implementation
	protected static void OnResult(boolean granted) {
		NativeSide.record("OnResult", granted);
	}
}
