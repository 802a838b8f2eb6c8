/*
 * Holds one set of speech settings as a plain mutable bean that can be serialized; its five fields
 * match the arguments of TTSRequest.addTTS.
 */
package cn.drabevex.queue.ui.tts;

import java.io.Serializable;

public class TTS implements Serializable {
    /**
     * The setters store pit, spd and vol as given; only addTTS maps values outside 1 to 10 to 5.
     */
    private int pit;
    private int spd;
    private String speaker;
    private String voice;
    private int vol;

    public int getPit() {
        return pit;
    }

    public int getSpd() {
        return spd;
    }

    public String getSpeaker() {
        return speaker;
    }

    public String getVoice() {
        return voice;
    }

    public int getVol() {
        return vol;
    }

    public void setPit(int pit) {
        this.pit = pit;
    }

    public void setSpd(int spd) {
        this.spd = spd;
    }

    public void setSpeaker(String speaker) {
        this.speaker = speaker;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }

    public void setVol(int vol) {
        this.vol = vol;
    }
}
