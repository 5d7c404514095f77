// Stand-in for the NmssSa security service: holds the user it runs for and answers cert values computed from them.
package nmss.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NmssSa {
	private static final NmssSa INSTANCE = new NmssSa();

	/** The channel user id of the last run, null before any. */
	public volatile String userId;
	/** The last detectApkIntgError settings: exit the app on an integrity error, show an OK dialog. */
	public volatile boolean exitOnApkIntgError;
	public volatile boolean okOnApkIntgError;

	public static NmssSa getInstObj() {
		return INSTANCE;
	}

	public void run(String channelUserId) {
		userId = channelUserId;
	}

	/**
	 * The hex SHA-256 of "userId:requestCode"; "" before run or without a request code.
	 */
	public String getCertValue(String requestCode) {
		String user = userId;
		if (user == null || requestCode == null) {
			return "";
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((user + ":" + requestCode).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}

	/** This APK is intact here, so the settings are only kept. */
	public void detectApkIntgError(boolean exit, boolean ok) {
		exitOnApkIntgError = exit;
		okOnApkIntgError = ok;
	}
}
