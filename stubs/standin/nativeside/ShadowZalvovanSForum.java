// Stand-in for the native game code behind ZalvovanSForum's native callbacks: records each call.
package standin.nativeside;

import com.zalvovan.revolutionjp.ZalvovanSForum;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric runs these bodies in place of ZalvovanSForum's native methods, so tests can call
 * them without loading the game's native library.
 */
@Implements(ZalvovanSForum.class)
public class ShadowZalvovanSForum {
	@Implementation
	protected static void OnIsNewsReceived(boolean isNews, int count) {
		NativeSide.record("OnIsNewsReceived", isNews, count);
	}

	@Implementation
	protected static void OnOfficialCafeId(boolean isSuccess, String cafeId) {
		NativeSide.record("OnOfficialCafeId", isSuccess, cafeId);
	}

	@Implementation
	protected static void OnShowZalvovanSForumWebViewOpened() {
		NativeSide.record("OnShowZalvovanSForumWebViewOpened");
	}

	@Implementation
	protected static void OnShowZalvovanSForumWebViewClosed() {
		NativeSide.record("OnShowZalvovanSForumWebViewClosed");
	}

	@Implementation
	protected static void OnShowZalvovanSForumWebViewFailed() {
		NativeSide.record("OnShowZalvovanSForumWebViewFailed");
	}

	@Implementation
	protected static void OnShowZalvovanSForumWebViewRewarded() {
		NativeSide.record("OnShowZalvovanSForumWebViewRewarded");
	}
}
