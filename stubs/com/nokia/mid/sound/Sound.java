// Stand-in for the Nokia UI API's Sound, a sound device that no registry serves: it keeps the
// tune's data, the gain and the state, and makes no sound.
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private final byte[] data;
    private final int type;
    private int gain = 255;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public int getState() {
        return state;
    }

    public void setGain(int gain) {
        this.gain = gain < 0 ? 0 : gain > 255 ? 255 : gain;
    }

    public void play(int loops) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }
}
