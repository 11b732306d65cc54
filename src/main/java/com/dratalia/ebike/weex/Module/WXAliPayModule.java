/*
 * Exposes callPay to Weex scripts. It runs an Alipay payV2 request on an AsyncTask background
 * thread and tells the script's callback only whether the returned status equals "9000".
 * AliPayTask holds the module weakly and takes the host Activity from the module's Weex instance,
 * and PayResult picks the named fields out of the raw result map.
 */
package com.dratalia.ebike.weex.Module;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class WXAliPayModule extends WXModule {

    @JSMethod
    public void callPay(String orderInfo, JSCallback callback) {
        AliPayTask task = new AliPayTask(this, orderInfo, callback);
        task.execute();
    }

    /**
     * Static, with only a weak reference to the module, so a payment in progress does not keep the
     * module alive.
     */
    private final static class AliPayTask extends AsyncTask<Void, Void, Map<String, String>> {
        private JSCallback callback;
        private WeakReference<WXAliPayModule> moduleRef;
        private String orderInfo;

        public AliPayTask(WXAliPayModule module, String orderInfo, JSCallback callback) {
            moduleRef = new WeakReference<>(module);
            this.orderInfo = orderInfo;
            this.callback = callback;
        }

        @Override
        protected Map<String, String> doInBackground(Void... params) {
            // If the module, its instance or its context is gone, null is returned and
            // onPostExecute still reports suc as false. The context must be an Activity, or the
            // cast below throws.
            if (moduleRef != null
                    && moduleRef.get() != null
                    && moduleRef.get().mWXSDKInstance != null
                    && moduleRef.get().mWXSDKInstance.getContext() != null) {
                Activity payActivity = (Activity) moduleRef.get().mWXSDKInstance.getContext();
                PayTask alipay = new PayTask(payActivity);
                // payV2 blocks until the payment returns, so it runs here, off the main thread.
                return alipay.payV2(orderInfo, true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);
            PayResult payResult = new PayResult(result);
            String resultStatus = payResult.getResultStatus();
            if (callback != null) {
                HashMap<String, Object> rstMap = new HashMap<>();
                // A null map or a missing status leaves resultStatus null, which does not equal
                // "9000", so suc is false.
                rstMap.put("suc", TextUtils.equals(resultStatus, "9000"));
                callback.invoke(rstMap);
            }
        }
    }

    public static final class PayResult {
        private String resultStatus;
        private String result;
        private String memo;

        /**
         * A null map leaves all three fields null, and keys other than the three named ones are
         * ignored.
         */
        public PayResult(Map<String, String> rawResult) {
            if (rawResult == null) {
                return;
            }

            for (String key : rawResult.keySet()) {
                if (TextUtils.equals(key, "resultStatus")) {
                    resultStatus = rawResult.get(key);
                } else if (TextUtils.equals(key, "result")) {
                    result = rawResult.get(key);
                } else if (TextUtils.equals(key, "memo")) {
                    memo = rawResult.get(key);
                }
            }
        }

        @Override
        public String toString() {
            return "resultStatus={" + resultStatus + "};memo={"
                    + memo + "};result={" + result + "}";
        }

        public String getResultStatus() {
            return resultStatus;
        }

        public String getResult() {
            return result;
        }
    }
}
