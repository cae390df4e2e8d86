package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, a device that can't be had here: it plays nothing, and
 * its state follows play and stop (0 playing, 1 stopped).
 */
public class Sound {
    private int state = 1;

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }

    public int getState() {
        return state;
    }
}
