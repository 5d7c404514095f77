/*
 * Opens a self-pay view in fraud mode for a transaction and forwards its result to an optional
 * OnFraudListener. launchFraudView checks four transaction fields, sets the mode flag to "FR", and
 * starts PayView with a front URL taken from manifest metadata or a default for the dev or
 * production zone. It then sends an anti-fraud log right after starting the view, without waiting
 * for the result.
 */
package net.zalvovan.m.billing.raven.pay.proxy;

import android.app.Activity;
import android.content.Context;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.pay.PayView;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.TransactionData;

public class FraudProxy {
    private static final String TAG = "FraudProxy";

    public void launchFraudView(Activity activity, TransactionData transactionData, final OnFraudListener listener) {
        // A rejected transaction is reported as PARAMETER_INVALIDATE; no view is started and no
        // log is sent.
        if (!checkTransactionData(transactionData)) {
            if (listener != null)
                listener.onFraud(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE));
            return;
        }

        transactionData.setModeFlag("FR");
        PayView.startSelfPay(activity, getEnvironmentConfig(activity), transactionData, '5', new OnPayCallback() {
            // Only the result is forwarded; mode and url are dropped.
            @Override
            public void onPay(IAPResult result, int mode, String url) {
                if (listener != null)
                    listener.onFraud(result);
            }
        });

        // Sent as soon as startSelfPay returns, whatever the later pay result.
        LogManager.sendAntiFraudLog(activity, transactionData);
    }

    private boolean checkTransactionData(TransactionData data) {
        return data != null &&
                !Utility.isEmpty(data.getGameCode()) && !Utility.isEmpty(data.getPlatformId()) &&
                !Utility.isEmpty(data.getPlatformCode()) && !Utility.isEmpty(data.getStoreType());
    }

    private PayEnvironment getEnvironmentConfig(Context context) {
        // A metadata value replaces the whole URL as is; Utility.isDevZone chooses between the two
        // defaults only when it is empty.
        String fraudFrontHostName = Utility.getMetaData(context, "net.zalvovan.m.billing.raven.fraud.host");
        String fraudFrontUrl;
        if (!Utility.isEmpty(fraudFrontHostName)) {
            fraudFrontUrl = fraudFrontHostName;
        } else {
            if (Utility.isDevZone())
                fraudFrontUrl = "https://dev-fraud.example/refund/main";
            else
                fraudFrontUrl = "https://fraud.example/refund/main";
        }

        return new PayEnvironment.Builder().setFrontUrl(fraudFrontUrl).build(context);
    }

    /**
     * Each call returns a new instance, and instances share no state.
     */
    public static FraudProxy newInstance() {
        return new FraudProxy();
    }
}
