// Stand-in for the native game code behind TwitterKit's native callbacks: records each call.
package standin.nativeside;

import com.zalvovan.revolutionjp.TwitterKit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TwitterKit.class)
public class ShadowTwitterKit {
	@Implementation
	protected static void OnRootListenOpenURL(String urlParam) {
		NativeSide.record("OnRootListenOpenURL", urlParam);
	}

	@Implementation
	protected static void OnTweetResult(boolean result) {
		NativeSide.record("OnTweetResult", result);
	}

	@Implementation
	protected static void OnOAuthResult(boolean result) {
		NativeSide.record("OnOAuthResult", result);
	}
}
