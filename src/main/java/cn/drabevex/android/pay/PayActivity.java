package cn.drabevex.android.pay;

import android.content.Intent;
import android.os.Bundle;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.util.ToastUtils;

/**
 * Billing stand-in for the payment screen: no payment service is reachable here, so every order
 * stays unpaid. It calls no server, shows why and answers RESULT_CANCELED with the same text in
 * the extra "message". Started by name with the order as extras (orderPrefix, orderId, subject,
 * body, payPrice).
 */
public class PayActivity extends EasyActivity {

    public static final int REQUEST_PAY = 20081;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToastUtils.show(this, R.string.pay_not_available);
        setResult(RESULT_CANCELED, new Intent().putExtra("message", getString(R.string.pay_not_available)));
        finish();
    }
}
