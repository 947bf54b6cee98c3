package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays the dial pad's DTMF tones: 0 to 9 for the digits, 10 for '*' and 11 for '#', which are
 * ToneGenerator's own TONE_DTMF_* numbers.
 */
public final class TonePlayer {
    private final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);

    public void play(int tone) {
        toneGenerator.startTone(tone, 150);
    }
}
