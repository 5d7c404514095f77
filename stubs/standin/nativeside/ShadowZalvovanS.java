// Stand-in for the native game code behind ZalvovanS's native callbacks: records each call.
package standin.nativeside;

import com.zalvovan.revolutionjp.ZalvovanS;
import com.zalvovan.Session.ChannelConnectOption;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Unlike ShadowAqua, these shadows record no thread, so NativeSide cannot show whether a callback
 * came on the main thread.
 */
@Implements(ZalvovanS.class)
public class ShadowZalvovanS {
	@Implementation
	protected static void OnSessionCreated() {
		NativeSide.record("OnSessionCreated");
	}

	@Implementation
	protected static void OnShowViewRewarded(int uiViewType) {
		NativeSide.record("OnShowViewRewarded", uiViewType);
	}

	@Implementation
	protected static void OnShowViewOpened(int uiViewType) {
		NativeSide.record("OnShowViewOpened", uiViewType);
	}

	@Implementation
	protected static void OnShowViewFailed(int uiViewType) {
		NativeSide.record("OnShowViewFailed", uiViewType);
	}

	@Implementation
	protected static void OnShowViewClosed(int uiViewType) {
		NativeSide.record("OnShowViewClosed", uiViewType);
	}

	/**
	 * NativeSide keeps commonLog only as its text at the time of the call, so later changes to the
	 * map do not show in the record.
	 */
	@Implementation
	protected static void OnSignInSuccess(String token, Map<String, Object> commonLog) {
		NativeSide.record("OnSignInSuccess", token, commonLog);
	}

	@Implementation
	protected static void OnSignInFailure() {
		NativeSide.record("OnSignInFailure");
	}

	/**
	 * optionList is also kept as text, with each option written by its own toString.
	 */
	@Implementation
	protected static void OnConnectToChannel(int channel, int result, List<ChannelConnectOption> optionList) {
		NativeSide.record("OnConnectToChannel", channel, result, optionList);
	}

	@Implementation
	protected static void OnDisconnectFromChannelSuccess(int channel) {
		NativeSide.record("OnDisconnectFromChannelSuccess", channel);
	}

	@Implementation
	protected static void OnSelectChannelConnectOption(boolean result) {
		NativeSide.record("OnSelectChannelConnectOption", result);
	}

	@Implementation
	protected static void OnRewarded() {
		NativeSide.record("OnRewarded");
	}

	@Implementation
	protected static void OnDeepLink(String deepLink) {
		NativeSide.record("OnDeepLink", deepLink);
	}

	@Implementation
	protected static void OnGetAllowPushNotification(boolean result, boolean notice, boolean game, boolean nightNotice) {
		NativeSide.record("OnGetAllowPushNotification", result, notice, game, nightNotice);
	}

	@Implementation
	protected static void OnGetWorldsAllowPushNotification(boolean result, String worldID, boolean notice, boolean game, boolean nightNotice) {
		NativeSide.record("OnGetWorldsAllowPushNotification", result, worldID, notice, game, nightNotice);
	}

	@Implementation
	protected static void OnSetAllowPushNotification(boolean result) {
		NativeSide.record("OnSetAllowPushNotification", result);
	}

	@Implementation
	protected static void OnSetWorldsAllowPushNotification(boolean result) {
		NativeSide.record("OnSetWorldsAllowPushNotification", result);
	}

	@Implementation
	protected static void OnShowUIViewRewarded(int uiViewType) {
		NativeSide.record("OnShowUIViewRewarded", uiViewType);
	}

	@Implementation
	protected static void OnShowUIViewOpened(int uiViewType) {
		NativeSide.record("OnShowUIViewOpened", uiViewType);
	}

	@Implementation
	protected static void OnShowUIViewFailed(int uiViewType) {
		NativeSide.record("OnShowUIViewFailed", uiViewType);
	}

	@Implementation
	protected static void OnShowUIViewClosed(int uiViewType) {
		NativeSide.record("OnShowUIViewClosed", uiViewType);
	}

	@Implementation
	protected static void OnSetLocalPushNotification(int localPushType, int localPushID) {
		NativeSide.record("OnSetLocalPushNotification", localPushType, localPushID);
	}

	@Implementation
	protected static void OnGameClosed(boolean result) {
		NativeSide.record("OnGameClosed", result);
	}
}
