/*
 * Plays short sound effects by Android resource id through one shared SoundPool that is built and
 * filled on the first play call. play, playWithVolume and playLooped form a chain that fixes the
 * volume and loop count, and all three end in a lookup from resource id to the pool's sample id.
 * stop takes the stream id returned by a play call, not a resource id.
 */
package net.pelvania.hackers.util;

import android.annotation.SuppressLint;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import net.pelvania.hackers.abc.R;

import java.util.HashMap;
import java.util.Map;

import net.pelvania.hackers.App;

@SuppressWarnings("deprecation")
public class SoundManager {
    /**
     * Set only after every sample has been queued for loading, so loadSounds runs once, on the
     * first play call.
     */
    private static boolean loaded = false;
    private static SoundPool soundPool;
    /**
     * Maps resource id to SoundPool sample id; a resource not put here makes get return null, and
     * unboxing that in playLooped throws NullPointerException.
     */
    private static Map<Integer, Integer> soundIds = new HashMap<>();


    public static int play(int soundId) {
        return playWithVolume(soundId, 1.0f);
    }

    public static int playWithVolume(int soundId, float volume) {
        // A loop count of 0 plays the sound once.
        return playLooped(soundId, volume, 0);
    }

    /**
     * looped is the SoundPool loop count, where -1 repeats until stopped; both channels get the
     * same volume, with priority 1 and normal rate.
     */
    public static int playLooped(int soundId, float volume, int looped) {
        if (!loaded) {
            loadSounds();
        }

        // Returns the stream id SoundPool assigns, which stop needs; SoundPool returns 0 when
        // playback fails.
        return soundPool.play(soundIds.get(soundId), volume, volume, 1, looped, 1f);
    }

    @SuppressLint("NewApi")
    private static void loadSounds() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder sp = new SoundPool.Builder();
            sp.setMaxStreams(5);
            AudioAttributes a = (new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)).build();
            sp.setAudioAttributes(a);
            soundPool = sp.build();
        } else {
            soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        }

        // Each load call queues the sample for decoding and returns its sample id, which is stored
        // under the resource id.
        soundIds.put(R.raw.selected,
                soundPool.load(App.getInstance().getContext(), R.raw.selected, 1));
        soundIds.put(R.raw.connected,
                soundPool.load(App.getInstance().getContext(), R.raw.connected, 1));
        soundIds.put(R.raw.connection_main_connected,
                soundPool.load(App.getInstance().getContext(), R.raw.connection_main_connected, 3));
        soundIds.put(R.raw.click_on,
                soundPool.load(App.getInstance().getContext(), R.raw.click_on, 1));

        soundIds.put(R.raw.computer_error,
                soundPool.load(App.getInstance().getContext(), R.raw.computer_error, 3));
        soundIds.put(R.raw.notification,
                soundPool.load(App.getInstance().getContext(), R.raw.notification, 3));
        soundIds.put(R.raw.hard_drive_working,
                soundPool.load(App.getInstance().getContext(), R.raw.hard_drive_working, 3));
        soundIds.put(R.raw.misc_silent_mic,
                soundPool.load(App.getInstance().getContext(), R.raw.misc_silent_mic, 3));
        soundIds.put(R.raw.misc_modem,
                soundPool.load(App.getInstance().getContext(), R.raw.misc_modem, 3));
        soundIds.put(R.raw.misc_time_travel,
                soundPool.load(App.getInstance().getContext(), R.raw.misc_time_travel, 3));
        soundIds.put(R.raw.connect_1,
                soundPool.load(App.getInstance().getContext(), R.raw.connect_1, 3));
        soundIds.put(R.raw.connect_2,
                soundPool.load(App.getInstance().getContext(), R.raw.connect_2, 3));
        soundIds.put(R.raw.connect_3,
                soundPool.load(App.getInstance().getContext(), R.raw.connect_3, 3));
        soundIds.put(R.raw.connect_4,
                soundPool.load(App.getInstance().getContext(), R.raw.connect_4, 3));
        soundIds.put(R.raw.connect_5,
                soundPool.load(App.getInstance().getContext(), R.raw.connect_5, 3));
        soundIds.put(R.raw.danger3,
                soundPool.load(App.getInstance().getContext(), R.raw.danger3, 3));
        soundIds.put(R.raw.switcher,
                soundPool.load(App.getInstance().getContext(), R.raw.switcher, 3));
        soundIds.put(R.raw.chat_1,
                soundPool.load(App.getInstance().getContext(), R.raw.chat_1, 3));
        soundIds.put(R.raw.chat_2,
                soundPool.load(App.getInstance().getContext(), R.raw.chat_2, 3));
        soundIds.put(R.raw.coinflic,
                soundPool.load(App.getInstance().getContext(), R.raw.coinflic, 3));
        soundIds.put(R.raw.coin_clatter,
                soundPool.load(App.getInstance().getContext(), R.raw.coin_clatter, 3));
        soundIds.put(R.raw.coin_fall,
                soundPool.load(App.getInstance().getContext(), R.raw.coin_fall, 3));
        soundIds.put(R.raw.coins,
                soundPool.load(App.getInstance().getContext(), R.raw.coins, 3));
        soundIds.put(R.raw.normal,
                soundPool.load(App.getInstance().getContext(), R.raw.normal, 3));
        soundIds.put(R.raw.swipe2,
                soundPool.load(App.getInstance().getContext(), R.raw.swipe2, 3));
        soundIds.put(R.raw.swipe,
                soundPool.load(App.getInstance().getContext(), R.raw.swipe, 3));
        soundIds.put(R.raw.woof,
                soundPool.load(App.getInstance().getContext(), R.raw.woof, 3));
        loaded = true;
    }

    /**
     * Needs a prior play call so the pool exists; before that, soundPool is still null.
     */
    public static void stop(int soundStreamId) {
        soundPool.stop(soundStreamId);
    }

}
