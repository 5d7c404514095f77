/*
 * An activity that receives an incoming deep link, runs the segment chosen by the link's host, and
 * answers the calling app with another deep link. onCreate checks the intent first. A "purchase"
 * host runs on the UI thread with this activity as the context. Any other host finishes the
 * activity at once and runs in an AsyncTask with the application context. segmentProcess goes from
 * query parameters to a data object to execute, and any step that yields nothing is reported as
 * PARAMETER_INVALIDATE. sendDeepLink either starts a purchase for a GAME_CALLBACK result or builds
 * an "nm"+gameCode reply URI with the result code, message and extras, and then finishes the
 * activity if mActivity is still set.
 */
package net.zalvovan.m.billing.raven.pay.proxy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.Map;

import net.zalvovan.m.billing.raven.ext.NativeProxy;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;
import net.zalvovan.m.billing.raven.pay.deeplink.BaseSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.pay.deeplink.factory.SegmentFactory;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PurchaseStartData;

public class DeepLinkProxy extends Activity {
    private static final String TAG = "DeepLinkProxy";

    /**
     * Cleared for non-purchase hosts, so the finally block in sendDeepLink does not finish an
     * activity that onCreate already finished.
     */
    private Activity mActivity = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        IAP.logIAP(TAG, "DeepLinkProxy onCreate");
        super.onCreate(savedInstanceState);
        mActivity = this;

        final Intent intent = getIntent();
        // A rejected intent is still answered through whatever gameCode and callbackUri its query
        // carries.
        if (!checkIntentData(intent)) {
            sendDeepLink(intent.getData(), new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE));
        } else {
            // The purchase segment receives this activity as its context, so the activity must
            // stay open until the result is sent.
            if (intent.getData().getHost().equalsIgnoreCase("purchase")) {
                segmentProcess(intent.getData());
            } else {
                // Non-purchase work does not need the activity, so the proxy leaves the screen
                // before the segment runs.
                finish();
                mActivity = null;

                AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        // Runs the whole segment chain off the UI thread.
                        segmentProcess(intent.getData());
                        return null;
                    }
                };
                task.execute();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IAP.logIAP(TAG, "DeepLinkProxy onDestroy");
    }

    /**
     * Leaves the proxy closable only through the finish calls in onCreate and sendDeepLink.
     */
    @Override
    public void onBackPressed() {
        // ignore back-key
    }

    private boolean checkIntentData(Intent intent) {
        IAP.logIAP(TAG, "receive uri : " + (intent != null ? intent.getData() : null));
        return intent != null &&
                !Utility.isEmpty(intent.getScheme()) &&
                intent.getScheme().toLowerCase().contains("nmiap") &&
                intent.getData() != null &&
                !Utility.isEmpty(intent.getData().getHost());
    }

    private void segmentProcess(final Uri uri) {
        // The factory picks the segment by host and gives null for a host it does not know, which
        // ends in PARAMETER_INVALIDATE below.
        ISegment segment = SegmentFactory.newInstance(uri.getHost());
        if (segment != null) {
            // These params are captured by the callbacks so the reply uses the incoming link's
            // gameCode and callbackUri.
            final Map<String, String> params = segment.getQueryParameters(uri);
            if (params != null) {
                Object objectData = segment.convertQueryToObject(params);
                if (objectData != null) {
                    if (uri.getHost().equalsIgnoreCase("purchase")) {
                        segment.execute(this, objectData, params, new OnSegmentCallback() {
                            @Override
                            public void onSegment(IAPResult iapResult, Map<String, String> extra) {
                                sendDeepLink(params, iapResult, extra);
                            }
                        });
                    } else {
                        segment.execute(getApplicationContext(), objectData, params, new OnSegmentCallback() {
                            @Override
                            public void onSegment(IAPResult iapResult, Map<String, String> extra) {
                                sendDeepLink(params, iapResult, extra);
                            }
                        });
                    }
                    // From here on the reply comes only through the segment's callback.
                    return;
                }
            }
        }
        sendDeepLink(uri, new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE));
    }

    /**
     * Used when no segment result exists; BaseSegment still parses the URI so gameCode and
     * callbackUri can be read.
     */
    private void sendDeepLink(Uri uri, IAPResult result) {
        BaseSegment baseSegment = new BaseSegment();
        final Map<String, String> params = baseSegment.getQueryParameters(uri);
        sendDeepLink(params, result, null);
    }

    private void sendDeepLink(final Map<String, String> params, IAPResult iapResult, Map<String, String> extra) {
        try {
            // A GAME_CALLBACK result sends no reply link. Its extra must carry "transactionData",
            // which starts the purchase either natively or through NativeProxy.
            if (iapResult.getResponse() == IAPResult.IAPResponse.GAME_CALLBACK.getResponse()) {
                if (Utility.isAndroidNative()) {
                    IAP.logIAP(TAG, "Android Native PUP");
                    IAP.onStartPurchase(new PurchaseStartData(extra.get("transactionData")));
                } else {
                    IAP.logIAP(TAG, "Unity PUP");
                    NativeProxy.onStartPurchaseDelegate(new PurchaseStartData(extra.get("transactionData")));
                }
            } else {
                String gameCode = params.get("gameCode");
                String cbUri = params.get("callbackUri");
                // Without both values there is nowhere to reply, so the result is only logged.
                if (!Utility.isEmpty(gameCode) && !Utility.isEmpty(cbUri)) {
                    Uri.Builder builder = new Uri.Builder();
                    builder.scheme("nm" + gameCode);
                    builder = setCallbackUri(builder, cbUri);
                    builder.appendQueryParameter("resultCode", Integer.toString(iapResult.getResponse()));
                    builder.appendQueryParameter("resultMsg", iapResult.getMessage());
                    if (extra != null && extra.size() > 0) {
                        for (String key : extra.keySet())
                            builder.appendQueryParameter(key, extra.get(key));
                    }

                    Uri uri = builder.build();
                    IAP.logIAP(TAG, "sendDeepLink : " + uri.toString());
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(uri);
                    startActivity(intent);
                } else {
                    IAP.logIAP(TAG, "sendDeepLink fail : invalid params");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block runs for every outcome, exceptions included.
            if (mActivity != null) {
                IAP.logIAP(TAG, "finish DeepLinkProxy Activity : " + mActivity.isFinishing());
                mActivity.finish();
            }
        }
    }

    /**
     * Splits at the first '/'. "host/a/b" gives authority "host" and path "a/b", and "/a" sets
     * only the path "a". "host/" sets only the authority, and a value without a slash becomes the
     * whole authority.
     */
    private Uri.Builder setCallbackUri(Uri.Builder builder, String cbUri) {
        if (cbUri.contains("/")) {
            String host = cbUri.substring(0, cbUri.indexOf('/'));
            String path = cbUri.substring(cbUri.indexOf('/') + 1, cbUri.length());
            if (!Utility.isEmpty(host))
                builder.authority(host);
            if (!Utility.isEmpty(path))
                builder.path(path);
        } else {
            builder.authority(cbUri);
        }

        return builder;
    }
}
