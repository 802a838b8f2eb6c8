package cn.drabevex.android.alimama;

import android.app.Activity;

import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.http.EasyHttp;

import io.reactivex.rxjava3.functions.Consumer;

public class AliMamaHttpClient {

    /**
     * Applies to become a shopping-guide partner with the code of the partner authorisation page.
     * The reply reaches the consumer on the main thread; a failed request arrives as code -1.
     */
    public static void applyPartnerByCode(Activity activity, String code, final Consumer<EasyBaseEvent> consumer) {
        EasyHttp.post(activity).url("/api/daogouPartner/applyPartnerByCode").param("code", "" + code)
                .observeToEasyBase().subscribe(consumer, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        consumer.accept(new EasyBaseEvent(-1, throwable.getMessage()));
                    }
                });
    }
}
