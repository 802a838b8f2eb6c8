// Part of the replacement queue server (stand-in for the maker's server): saved broadcast phrases, the speaker list
// and the speech renderer. Speech synthesis is a renderer, so a plain stand-in makes the audio: a WAV of one beep per
// character, so its length follows the text and speed, its pitch the speaker and pitch, its loudness the volume.
package queueserver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static queueserver.QueueServer.fail;
import static queueserver.QueueServer.ok;
import static queueserver.QueueServer.page;

class TtsApi {
    // speaker, name, scene, type (the client picks the avatar by these type words), language
    static final String[][] SPEAKERS = {{"baidu_0", "Standard female", "General", "女声", "zh"}, {"baidu_1", "Standard male", "General", "男声", "zh"},
            {"baidu_3", "Warm male", "Service", "男声", "zh"}, {"baidu_4", "Child", "Service", "童声", "zh"}, {"baidu_5", "English female", "English", "女声", "en"}};

    static String speakerName(String speaker) {
        for (String[] s : SPEAKERS) if (s[0].equals(speaker)) return s[1];
        return speaker;
    }

    static int clamp(int v) {
        return v >= 1 && v <= 10 ? v : 5;
    }

    static byte[] wav(String text, String speaker, int spd, int pit, int vol) {
        int rate = 8000, perChar = rate * 25 / 100 * 5 / clamp(spd);
        String type = "女声";
        for (String[] s : SPEAKERS) if (s[0].equals(speaker)) type = s[3];
        double freq = (type.equals("男声") ? 220 : type.equals("童声") ? 660 : 440) * (0.75 + clamp(pit) / 20.0);
        int amp = clamp(vol) * 10, chars = Math.max(2, text.codePointCount(0, text.length()));
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (int c = 0; c < chars; c++)
            for (int i = 0; i < perChar; i++) pcm.write(128 + (i < perChar * 4 / 5 ? (int) (amp * Math.sin(2 * Math.PI * freq * i / rate)) : 0));
        byte[] data = pcm.toByteArray();
        ByteBuffer b = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(data.length).put(data);
        return b.array();
    }

    static void register(QueueServer s) {
        Db db = s.db;
        s.on("/api/tts/voiceUrl", r -> {
            if (!r.has("voice")) throw fail("No text");
            return new QueueServer.Raw("audio/wav", wav(r.s("voice"), r.s("speaker"), r.i("spd", 5), r.i("pit", 5), r.i("vol", 5)));
        });
        s.on("/api/tts/speakerList", r -> {
            List<Map<String, String>> list = new ArrayList<>();
            for (String[] x : SPEAKERS) {
                Map<String, String> m = new LinkedHashMap<>();
                m.put("speaker", x[0]);
                m.put("speakerName", x[1]);
                m.put("scene", x[2]);
                m.put("type", x[3]);
                m.put("supportLanguageCode", x[4]);
                list.add(m);
            }
            return ok("OK", list);
        });
        // a phrase is keyed by its text for each user: saving it again replaces the settings
        s.on("/api/tts/add", r -> {
            if (!r.has("voice")) throw fail("Please enter the text");
            db.ttsPhrases.removeIf(t -> t.userId.equals(r.me().userId) && t.voice.equals(r.s("voice")));
            Db.Tts t = new Db.Tts();
            t.userId = r.user.userId;
            t.voice = r.s("voice");
            t.speaker = r.has("speaker") ? r.s("speaker") : "baidu_0";
            t.spd = clamp(r.i("spd", 5));
            t.pit = clamp(r.i("pit", 5));
            t.vol = clamp(r.i("vol", 5));
            db.ttsPhrases.add(t);
            return ok("Saved", null);
        });
        s.on("/api/tts/delete", r -> {
            if (!db.ttsPhrases.removeIf(t -> t.userId.equals(r.me().userId) && t.voice.equals(r.s("voice")))) throw fail("No such phrase");
            return ok("Deleted", null);
        });
        s.on("/api/tts/list", r -> {
            List<Db.Tts> list = new ArrayList<>();
            for (Db.Tts t : db.ttsPhrases) if (t.userId.equals(r.me().userId)) list.add(0, t);
            return ok("OK", page(r, list));
        });
    }
}
