// Part of the replacement queue server (stand-in for the maker's server): uploads (kept in memory, served back under
// /files/), QR images (zxing core renders the PNG), feedback, help, preload and the few web pages the app opens.
package queueserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static queueserver.QueueServer.esc;
import static queueserver.QueueServer.fail;
import static queueserver.QueueServer.html;
import static queueserver.QueueServer.ok;
import static queueserver.QueueServer.page;

class CommonApi {
    static final Map<String, String> TYPES = Map.of("png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif", "webp", "image/webp",
            "mp3", "audio/mpeg", "wav", "audio/wav", "mp4", "video/mp4");

    /**
     * A 300 px QR image. A round one (shown cut to a circle, with a logo over its middle) draws the code in the middle
     * 180 px, inside the circle, with high error correction.
     */
    static byte[] qrPng(String content, boolean round) throws Exception {
        int size = round ? 180 : 300, off = (300 - size) / 2;
        BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.MARGIN, 1,
                EncodeHintType.ERROR_CORRECTION, round ? ErrorCorrectionLevel.Q : ErrorCorrectionLevel.L));
        BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) img.setRGB(x, y, 0xFFFFFFFF);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) if (m.get(x, y)) img.setRGB(x + off, y + off, 0xFF000000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static void register(QueueServer s) {
        Db db = s.db;
        s.on("/api/common/upload", r -> {
            r.me();
            byte[] bytes = r.files.get("file");
            if (bytes == null || bytes.length == 0) throw fail("No file");
            String original = r.fileNames.get("file"), ext = original.contains(".") ? original.substring(original.lastIndexOf('.') + 1).toLowerCase() : "bin";
            Db.Upload u = new Db.Upload();
            u.name = (r.has("dir") ? r.s("dir").replaceAll("\\W", "") + "_" : "") + db.nextId() + "." + ext.replaceAll("\\W", "");
            u.type = TYPES.getOrDefault(ext, "application/octet-stream");
            u.bytes = bytes;
            db.files.put(u.name, u);
            return ok("Uploaded", s.url() + "/files/" + u.name);
        });
        s.on("/files/", r -> {
            Db.Upload u = db.files.get(r.path.substring("/files/".length()));
            if (u == null) throw fail(404, "No such file");
            return new QueueServer.Raw(u.type, u.bytes);
        });
        s.on("/api/common/getQrCode", r -> {
            if (!r.has("content")) throw fail("No content");
            return new QueueServer.Raw("image/png", qrPng(r.s("content"), r.has("round")));
        });
        s.on("/api/common/preload", r -> ok("OK", List.of()));
        s.on("/api/help/list", r -> ok("OK", page(r, db.helps)));
        s.on("/api/feedback/add", r -> {
            Db.User u = r.me();
            if (!r.has("content")) throw fail("Please write your feedback");
            if (r.has("storeId") && !db.stores.containsKey(r.s("storeId"))) throw fail("No such store");
            Db.Feedback f = new Db.Feedback();
            f.feedbackId = db.nextId();
            f.storeId = r.s("storeId");
            f.userId = u.userId;
            f.nickName = u.nickName;
            f.avatar = u.avatar;
            f.title = r.s("title");
            f.tag = r.s("tag");
            f.content = r.s("content");
            f.phone = r.has("phone") ? r.s("phone") : u.phone;
            db.feedback.add(f);
            return ok("Thank you for your feedback", null);
        });
        s.on("/api/feedback/storeList", r -> {
            Db.Store st = StoreApi.store(r, 11);
            List<Db.Feedback> list = new ArrayList<>();
            for (Db.Feedback f : db.feedback) if (f.storeId.equals(st.storeId)) list.add(0, f);
            return ok("OK", page(r, list));
        });
        // web pages the app opens in its web view
        s.on("/help", r -> {
            for (Db.Help h : db.helps) if (h.id.equals(r.s("id"))) return html(h.title, "<p>" + esc(h.content) + "</p>");
            StringBuilder b = new StringBuilder();
            for (Db.Help h : db.helps) b.append("<p><a href=\"/help?id=").append(esc(h.id)).append("\">").append(esc(h.title)).append("</a></p>");
            return html("Help", b.toString());
        });
        // the terms that the sign-in screen and the VIP and SMS-combo screens link to (easy_config_url_*)
        s.on("/agreement", r -> html("User agreement", "<p>The queue service lets stores run queues and customers take numbers. "
                + "Use it lawfully; the store is responsible for the queues it runs and the notices it sends.</p>"));
        s.on("/policy", r -> html("Privacy policy", "<p>We keep your phone number, nickname and the numbers you take, to run the queues. "
                + "Stores see the numbers taken in them. Nothing is shared with anyone else.</p>"));
        s.on("/agreementVip", r -> html("VIP service agreement", "<p>A VIP tier or SMS combo applies to the account that buys it, "
                + "for the period or the number of messages shown at purchase. It is not refunded once used.</p>"));
        // the official-account article that the customer home's "subscribe" entry opens
        s.on("/s/3MFqScvPlf-0JqzlijUAeA", r -> html("Official account", "<p>Follow the official account: it tells you when your number is called.</p>"));
        s.on("/user/vipUserOrderList", r -> {
            if (r.user == null) return html("My orders", "<p>Please sign in first</p>");
            StringBuilder b = new StringBuilder();
            for (Db.VipOrder o : db.vipOrders.values()) {
                Db.VipGoods g = db.vipGoods.get(o.goodsId);
                if (!o.userId.equals(r.user.userId) || r.has("payGoodsType") && (g == null || !g.goodsType.equals(r.s("payGoodsType")))) continue;
                b.append("<p>").append(esc(o.orderPrefix + o.orderId)).append(" ").append(esc(o.subject)).append(" ￥").append(esc(o.payPrice))
                        .append(o.paid == 1 ? " paid" : " unpaid").append("<br><small>").append(esc(o.createTime)).append("</small></p>");
            }
            return html("My orders", b.length() == 0 ? "<p>No orders yet</p>" : b.toString());
        });
        // the location picker: submitting it loads ?choose=1&latitude=..&longitude=.., which the app takes as the choice
        s.on("/queue/storeLocationChoose", r -> html("Store location", "<form method=\"get\"><input type=\"hidden\" name=\"choose\" value=\"1\">"
                + "<p>Latitude <input name=\"latitude\" inputmode=\"decimal\" value=\"" + esc(r.s("latitude")) + "\"></p>"
                + "<p>Longitude <input name=\"longitude\" inputmode=\"decimal\" value=\"" + esc(r.s("longitude")) + "\"></p>"
                + "<p><button type=\"submit\">Choose</button> <a href=\"?back=1\">Back</a></p></form>"));
    }
}
