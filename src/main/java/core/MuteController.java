package core;

import android.content.Context;
import android.media.AudioManager;

/** Mutes the microphone during a call. */
public final class MuteController {
    public static final MuteController INSTANCE = new MuteController();

    private MuteController() {
    }

    public void setMuted(boolean on) {
        AudioManager am = (AudioManager) AppStorage.INSTANCE.getContext().getSystemService(Context.AUDIO_SERVICE);
        am.setMicrophoneMute(on);
    }
}
