package cn.drabevex.easyandroid.qrcode;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * QR code scanning over zxing-android-embedded: create(activity).captureActivity(cls).start()
 * starts the scanner for result with request code 10051.
 */
public class ZxingCapture {

    private static final int REQUEST_CODE = 10051;

    private final IntentIntegrator integrator;

    private ZxingCapture(Activity activity) {
        integrator = new IntentIntegrator(activity);
        integrator.setRequestCode(REQUEST_CODE);
    }

    public static ZxingCapture create(Activity activity) {
        return new ZxingCapture(activity);
    }

    public ZxingCapture captureActivity(Class<?> captureActivity) {
        integrator.setCaptureActivity(captureActivity);
        return this;
    }

    public void start() {
        integrator.initiateScan();
    }

    /**
     * The scan result of an activity result of the scanner; null when the request code is not
     * 10051. Its contents are null when the scan was cancelled.
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == REQUEST_CODE ? IntentIntegrator.parseActivityResult(resultCode, data) : null;
    }
}
