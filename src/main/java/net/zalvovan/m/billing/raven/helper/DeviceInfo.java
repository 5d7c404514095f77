package net.zalvovan.m.billing.raven.helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device fields every billing log record carries.
 */
public class DeviceInfo {
	private final String storeType;
	private final String model;
	private final String osVersion;
	private final String packageName;
	private final String appVersion;

	DeviceInfo(String storeType, String model, String osVersion, String packageName, String appVersion) {
		this.storeType = storeType;
		this.model = model;
		this.osVersion = osVersion;
		this.packageName = packageName;
		this.appVersion = appVersion;
	}

	/** A new object on every call, so each record can add its own fields. */
	public JSONObject getJSONObject() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("storeType", storeType == null ? "" : storeType);
		o.put("deviceModel", model);
		o.put("osVersion", osVersion);
		o.put("packageName", packageName);
		o.put("appVersion", appVersion);
		return o;
	}
}
