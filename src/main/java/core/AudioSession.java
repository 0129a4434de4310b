package core;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import io.dalvotia.rockd.ScreenHostJni;

/** Plays one audio handle of the media host through an AudioTrack on its own thread. */
public final class AudioSession {
    private final long handle;
    private volatile Thread thread;

    public AudioSession(long handle) {
        this.handle = handle;
    }

    public void start() {
        Thread t = new Thread(this::play, "rockd-audio-" + handle);
        thread = t;
        t.start();
    }

    public void stop() {
        Thread t = thread;
        thread = null;
        if (t != null) {
            t.interrupt();
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void play() {
        int rate = ScreenHostJni.SAMPLE_RATE;
        // 20 ms of 16-bit mono per read.
        byte[] pcm = new byte[rate / 50 * 2];
        AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(rate).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(Math.max(AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), pcm.length * 4))
                .build();
        try {
            track.play();
            while (!Thread.currentThread().isInterrupted()) {
                int n = ScreenHostJni.readAudio(handle, pcm);
                if (n < 0) {
                    break;
                }
                track.write(pcm, 0, n);
            }
        } finally {
            track.stop();
            track.release();
        }
    }
}
