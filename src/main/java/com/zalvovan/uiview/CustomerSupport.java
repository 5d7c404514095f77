/*
 * Shows a customer-support web page in a full-screen dialog over the current activity and keeps
 * that dialog in step with the host's lifecycle callbacks. A call to show goes to showConsult,
 * which checks the activity and permissions, reads the game code, player ID and phone number into
 * fields, and gets the "consultUrl" from the session. It then sets the session's common cookies,
 * builds a long query string in getConsultUrl and opens the dialog on the UI thread.
 * initializeConsult must run before getConsultUrl, because the URL reads the fields it fills. Page
 * locations are numbers offset by setLocation and mapped back to page names by getPageName.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.UIView;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.customersupport.CustomerSupportDataManager;
import com.zalvovan.uiview.customersupport.CustomerSupportDialog;
import com.zalvovan.uiview.customersupport.CustomerSupportLog;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.Utils;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A single instance is created lazily through the holder class, and the private constructor logs
 * the plug-in version once.
 */
@SuppressWarnings("unused")
public class CustomerSupport implements IUIView {
    private static final String TAG = CustomerSupport.class.getName();
    private static final String VERSION = "1.0.2.4002";

    /**
     * Indexed by the LOC_ offsets, so the order of names must match those constants.
     */
    private static final String[] CUSTOMER_SUPPORT_PAGE_NAMES = {"home", "faq", "consult", "guide", "myList"};

    private static final int LOC_HOME = 0;
    private static final int LOC_FAQ = 1;
    private static final int LOC_INQUIRY = 2;
    private static final int LOC_GUIDE = 3;
    private static final int LOC_INQUIRY_HISTORY = 4;

    /**
     * Set only by setLocation; before that call they keep Java's default of 0, so locations 0 to 4
     * map straight onto the page names.
     */
    public static int HOME;
    public static int FAQ;
    public static int INQUIRY;
    public static int GUIDE;
    public static int INQUIRY_HISTORY;

    private static int DEFAULT_LOCATION;

    /**
     * Replaced on every show; the lifecycle callbacks act on whichever dialog was created last.
     */
    private CustomerSupportDialog customerSupportDialog;

    /**
     * gameCode, pinId and mobileNumber are filled by initializeConsult and read by getConsultUrl.
     */
    private String gameCode;

    private String pinId;
    private String mobileNumber;

    /**
     * Sent unchanged as the consultType, partnerCode and osType query parameters.
     */
    private String consultType = "SDTY0003";
    private String partnerCode = "zalvovan";
    private final String osType = "DVTY0001";

    private CustomerSupport() {
        Log.i(TAG, "[Plug-in Version] CustomerSupport : " + VERSION);
    }

    /**
     * Class loading of the holder creates the instance on first use, which the JVM performs only
     * once even across threads.
     */
    public static CustomerSupport getInstance() {
        return CustomerSupportHolder.instance;
    }

    private static class CustomerSupportHolder {
        final static CustomerSupport instance = new CustomerSupport();
    }

    @Override
    public void setLocation(int lower, int upper) {
        DEFAULT_LOCATION = lower;
        HOME = DEFAULT_LOCATION + LOC_HOME;
        FAQ = DEFAULT_LOCATION + LOC_FAQ;
        INQUIRY = DEFAULT_LOCATION + LOC_INQUIRY;
        GUIDE = DEFAULT_LOCATION + LOC_GUIDE;
        INQUIRY_HISTORY = DEFAULT_LOCATION + LOC_INQUIRY_HISTORY;
    }

    @Override
    public void show(int location, UIView.UIViewListener uiViewListener) {
        Activity activity = ActivityManager.getInstance().getActivity();
        showConsult(activity, location, uiViewListener);
    }

    @Override
    public void close() {
        if (customerSupportDialog != null) {
            customerSupportDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        // Forwarded only while the dialog is on screen, so a dismissed dialog gets no resume call.
        if (customerSupportDialog != null && customerSupportDialog.isShowing()) {
            customerSupportDialog.onResume();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        if (customerSupportDialog != null) {
            customerSupportDialog.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (customerSupportDialog != null && customerSupportDialog.isShowing()) {
            customerSupportDialog.onConfigurationChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the dialog's file-upload request is passed on; results for other request codes are
        // ignored here.
        if (requestCode == CustomerSupportDialog.UPLOAD_FILE_REQUEST_CODE) {
            if (customerSupportDialog != null) {
                customerSupportDialog.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onCreatedSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (isNewVersion(context)) {
            String kitName = "CustomerSupport";
            String version = VERSION;
            String gameCode = ConfigurationImpl.getInstance().getGameCode();
            CustomerSupportLog.sendNewVersion(kitName, version, gameCode);
        }
    }

    @Override
    public void onInitializedSession() {
    }

    @Override
    public void onSignedSession() {
    }

    @Override
    public void onUpdatedSession(int action) {
    }

    /**
     * Returns true and saves VERSION when the stored version differs from it, so a second call
     * with the same version returns false.
     */
    boolean isNewVersion(Context context) {
        String foundVersion = CustomerSupportDataManager.getVersion(context);
        String currentVersion = VERSION;
        boolean result = false;
        if (!foundVersion.equals(currentVersion)) {
            CustomerSupportDataManager.setVersion(context, currentVersion);
            result = true;
        }
        return result;
    }

    /**
     * Each failure path (no activity, failed initialization, no consult URL) calls onFailed if a
     * listener exists; onOpened and onClosed come later from the dialog code.
     */
    private void showConsult(final Activity activity, final int location, final UIView.UIViewListener uiViewListener) {
        if (activity == null) {
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
        } else {
            // Must run before the URL is built, because it fills gameCode, pinId and mobileNumber.
            boolean checkInitialize = initializeConsult(activity.getApplicationContext());
            if (!checkInitialize) {
                if (uiViewListener != null) {
                    uiViewListener.onFailed();
                }
            } else {
                SessionImpl sessionImpl = SessionImpl.getInstance();
                String url = sessionImpl.getUrl("consultUrl");
                if (url == null) {
                    com.zalvovan.Log.e(TAG, "consultUrl: " + url);
                    if (uiViewListener != null) {
                        uiViewListener.onFailed();
                    }
                } else {
                    com.zalvovan.Log.d(TAG, "consultUrl: " + url);

                    Map<String, String> cookies = sessionImpl.getCommonCookies();
                    // Cookies are set before the dialog is created and its URL is used.
                    CookieHelper.setZalvovanCookies(activity, cookies);
                    showCustomerSupportDialog(activity, url, location, uiViewListener);
                    // runOnUiThread may only post the dialog work, so this log call can run before
                    // the dialog is actually shown.
                    CustomerSupportLog.showConsultView();
                }
            }
        }
    }

    private boolean initializeConsult(Context context) {
        // Only INTERNET is required; a missing READ_PHONE_STATE just logs a warning and skips
        // reading the phone number.
        boolean result = true;

        boolean checkPassPermission = Utils.checkPermission(context, android.Manifest.permission.INTERNET);
        boolean checkPermissionReadPhoneState = Utils.checkPermission(context, android.Manifest.permission.READ_PHONE_STATE);

        StringBuffer errMsg = new StringBuffer();
        if (!checkPassPermission) {
            errMsg.append("Permission Denied\n");
            errMsg.append("Please Check AndroidManifest\n");
            errMsg.append("<uses-permission android:name=\"android.permission.INTERNET\"/>\n");
            result = false;
        }
        if (!checkPermissionReadPhoneState) {
            StringBuffer warningMsg = new StringBuffer();
            warningMsg.append("Permission Denied\n");
            warningMsg.append("Please Check AndroidManifest\n");
            warningMsg.append("<uses-permission android:name=\"android.permission.READ_PHONE_STATE\"/>\n");
            com.zalvovan.Log.w(TAG, warningMsg.toString());
        }

        if (!result) {
            com.zalvovan.Log.i(TAG, errMsg.toString());
        } else {
            // Fields are filled only when the check passes; on failure they keep whatever values
            // they had before.
            gameCode = com.zalvovan.Configuration.getGameCode();

            SessionImpl sessionImpl = SessionImpl.getInstance();
            pinId = sessionImpl.getPlayerID();

            if (checkPermissionReadPhoneState) {
                mobileNumber = Utils.getMobileNumber(context);
                // With TOA_International, PhoneNumberUtils puts a leading "+" on the number if it
                // lacks one.
                mobileNumber = PhoneNumberUtils.stringFromStringAndTOA(mobileNumber, PhoneNumberUtils.TOA_International);
            }
        }
        return result;
    }

    private void showCustomerSupportDialog(final Activity activity, final String url, final int location, final UIView.UIViewListener uiViewListener) {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The old orientation is saved here and restored in onDismiss, while SENSOR lets
                // the dialog rotate freely in the meantime.
                final int requestedOrientation = activity.getRequestedOrientation();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                customerSupportDialog = null;
                String consultUrl = getConsultUrl(activity.getApplicationContext(), url, location);
                int theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
                com.zalvovan.Log.d(TAG, "consultUrl : " + consultUrl);
                customerSupportDialog = new CustomerSupportDialog(activity, theme, consultUrl);

                customerSupportDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        activity.setRequestedOrientation(requestedOrientation);
                        if (uiViewListener != null) {
                            uiViewListener.onClosed();
                        }
                    }
                });
                customerSupportDialog.show();
                if (uiViewListener != null) {
                    uiViewListener.onOpened();
                }
            }
        });
    }

    /**
     * Appends one encoded parameter per value after "?urlparam=", the page name for location;
     * pinId is reused for four parameters, and mobileNumber and the cache entries are added only
     * when present.
     */
    private String getConsultUrl(Context context, String url, int location) {
        String lcCountry = SessionImpl.getInstance().getCountryCode();
        String lcLocale = Locale.getDefault().getLanguage();
        String osVersion = Build.VERSION.RELEASE;
        String gameVersion = Utils.getAppVersion(context);
        String device = Build.MODEL;

        StringBuffer queryStringBuilder = new StringBuffer();
        queryStringBuilder.append(url);
        queryStringBuilder.append("?urlparam=");
        queryStringBuilder.append(Uri.encode(getPageName(location)));
        queryStringBuilder.append("&gameCode=");
        queryStringBuilder.append(Uri.encode(gameCode));
        queryStringBuilder.append("&consultType=");
        queryStringBuilder.append(Uri.encode(consultType));
        queryStringBuilder.append("&consultUserPinId=");
        queryStringBuilder.append(Uri.encode(pinId));
        queryStringBuilder.append("&pinId=");
        queryStringBuilder.append(Uri.encode(pinId));
        queryStringBuilder.append("&nickName=");
        queryStringBuilder.append(Uri.encode(pinId));
        queryStringBuilder.append("&userId=");
        queryStringBuilder.append(Uri.encode(pinId));
        queryStringBuilder.append("&partnerCode=");
        queryStringBuilder.append(Uri.encode(partnerCode));
        queryStringBuilder.append("&osType=");
        queryStringBuilder.append(Uri.encode(osType));
        queryStringBuilder.append("&osVersion=");
        queryStringBuilder.append(Uri.encode(osVersion));
        queryStringBuilder.append("&gameVersion=");
        queryStringBuilder.append(Uri.encode(gameVersion));
        queryStringBuilder.append("&lcCountry=");
        queryStringBuilder.append(Uri.encode(lcCountry));
        queryStringBuilder.append("&lcLocale=");
        queryStringBuilder.append(Uri.encode(lcLocale));
        queryStringBuilder.append("&device=");
        queryStringBuilder.append(Uri.encode(device));
        queryStringBuilder.append("&channelUserId=");
        queryStringBuilder.append(Uri.encode(getChannelUserIDList()));
        queryStringBuilder.append("&nickNameOpenFlag=1");

        // The parameter is left out entirely when no number was read or the number is empty.
        if (!TextUtils.isEmpty(mobileNumber)) {
            queryStringBuilder.append("&mobileNumber=");
            queryStringBuilder.append(Uri.encode(mobileNumber));
        }

        queryStringBuilder.append("&store=");
        queryStringBuilder.append(Uri.encode(com.zalvovan.Configuration.getMarket()));

        queryStringBuilder.append("&sdkVer=");
        queryStringBuilder.append(Uri.encode(com.zalvovan.Configuration.getSDKVersion()));
        queryStringBuilder.append("&nmlocalizedlevel=");
        queryStringBuilder.append(Uri.encode(com.zalvovan.Configuration.getLocalizedLevel()));

        // Each cache entry becomes an extra parameter; the key is appended as-is and only the
        // value is passed through Uri.encode.
        Set<String> keySet = NetworkExtensionCache.getInstance().keySet();
        if (null != keySet) {
            for (String key : keySet) {
                String value = NetworkExtensionCache.getInstance().get(key);
                queryStringBuilder.append("&").append(key).append("=").append(Uri.encode(value));
            }
        }

        return queryStringBuilder.toString();
    }

    private String getPageName(int location) {
        String result;
        // With base 100, location 102 gives index 2, "consult"; anything outside 100 to 104 gives
        // null.
        if (DEFAULT_LOCATION <= location && INQUIRY_HISTORY >= location) {
            result = CUSTOMER_SUPPORT_PAGE_NAMES[location - DEFAULT_LOCATION];
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Builds a JSON-style object of channel name to channel ID, skipping channels with an empty
     * ID; channels a→"1", b→"", c→"3" give {"a":"1","c":"3"}.
     */
    private String getChannelUserIDList() {
        StringBuilder queryStringBuilder = new StringBuilder();
        Set<String> channelNameSet = ChannelManager.getInstance().getChannelKeys();
        Iterator<String> iterator = channelNameSet.iterator();
        String platformID;
        String channelName;
        while (iterator.hasNext()) {
            channelName = iterator.next();
            platformID = ChannelManager.getInstance().getChannelID(channelName);
            if (!TextUtils.isEmpty(platformID)) {
                // The first entry opens the object; each later one first closes the previous
                // value's quote and adds a comma.
                if (0 == queryStringBuilder.length()) {
                    queryStringBuilder.append("{\"");
                } else {
                    queryStringBuilder.append("\",\"");
                }
                queryStringBuilder.append(channelName);
                queryStringBuilder.append("\":\"");
                queryStringBuilder.append(platformID);
            }
        }
        // The closing quote and brace are added only if some entry was written, so with no IDs the
        // result is an empty string rather than "{}".
        if (0 != queryStringBuilder.length()) {
            queryStringBuilder.append("\"}");
        }
        return queryStringBuilder.toString();
    }
}
