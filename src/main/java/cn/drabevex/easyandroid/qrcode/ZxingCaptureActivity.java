package cn.drabevex.easyandroid.qrcode;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The scanner screen (camera preview and decoding come from zxing-android-embedded).
 */
public class ZxingCaptureActivity extends CaptureActivity {
}
