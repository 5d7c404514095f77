// Stand-in for the game's native side (the engine's C++ code is not rebuilt here): the Robolectric
// shadows in this package answer each `native` callback of the bridge classes by recording it here.
package standin.nativeside;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeSide {
	private static final List<String> calls = new ArrayList<>();

	private NativeSide() {}

	/** Records one native callback and prints it, e.g. "OnSignInSuccess(token, {..})". */
	public static synchronized void record(String name, Object... args) {
		String text = Arrays.deepToString(args);
		String call = name + "(" + text.substring(1, text.length() - 1) + ")";
		calls.add(call);
		System.out.println("native: " + call);
	}

	/** The callbacks received so far, oldest first. */
	public static synchronized List<String> calls() {
		return new ArrayList<>(calls);
	}

	/** The last recorded callback whose text starts with prefix, or null. */
	public static synchronized String last(String prefix) {
		for (int i = calls.size() - 1; i >= 0; i--) {
			if (calls.get(i).startsWith(prefix)) return calls.get(i);
		}
		return null;
	}

	public static synchronized void clear() {
		calls.clear();
	}
}
