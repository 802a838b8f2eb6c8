/*
 * Turns a social-login server reply into a login result: accept parses the JSON under the
 * listener's platform name and passes the result to the listener's activity.
 */
package cn.drabevex.android.user;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import io.reactivex.rxjava3.functions.Consumer;

class SocialLoginCallback implements Consumer<JsonObject> {
    final SocialLoginListener listener;

    SocialLoginCallback(SocialLoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void accept(@NonNull JsonObject json) throws Throwable {
        listener.activity.handleLoginResult(UserBaseUtils.parseUserLogin(listener.activity, json, listener.media.name(), true));
    }
}
