// Stand-in for the Tune (MAT) SDK's Tune: keeps every event it measures in Tune.MEASURED.
package com.tune;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tune {
	/** Events measured, in order. */
	public static final List<TuneEvent> MEASURED = Collections.synchronizedList(new ArrayList<TuneEvent>());

	private static final Tune INSTANCE = new Tune();

	public static Tune getInstance() {
		return INSTANCE;
	}

	public void measureEvent(TuneEvent event) {
		MEASURED.add(event);
	}
}
