package cn.drabevex.easyandroid.util.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

/**
 * Glide entry with a roundedCorners(px) shortcut: with(context).load(model)...into(imageView).
 */
public final class GlideUtils {

    private GlideUtils() {
    }

    public static Requests with(Context context) {
        return new Requests(Glide.with(context));
    }

    public static class Requests {

        private final RequestManager manager;

        Requests(RequestManager manager) {
            this.manager = manager;
        }

        public Request load(Object model) {
            return new Request(manager.load(model));
        }
    }

    public static class Request {

        private RequestBuilder<Drawable> builder;

        Request(RequestBuilder<Drawable> builder) {
            this.builder = builder;
        }

        public Request circleCrop() {
            builder = builder.circleCrop();
            return this;
        }

        public Request roundedCorners(int radiusPx) {
            builder = builder.transform(new RoundedCorners(Math.max(radiusPx, 1)));
            return this;
        }

        public void into(ImageView imageView) {
            builder.into(imageView);
        }
    }
}
