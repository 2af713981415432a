/*
 * Wraps one MMAPI Player for a track index, creating it lazily through the owning controller and
 * clearing started when the media ends. The output level is gain scaled by fadeLevel in 1/1024
 * units, so 1024 plays at full gain. The fade fields are public and nothing here steps them; only
 * play, setLoopCount and reset write them.
 */
package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements PlayerListener {
    public Player player;
    public int gain;
    public int fadeLevel;
    public int fadeStep;
    public int fadeTarget = -1;
    public boolean started;
    public boolean resume;
    public boolean noListener;
    private SoundController owner;
    private int index;

    public void init(SoundController owner, int table, int index) {
        this.owner = owner;
        this.index = index;
    }

    public void play() {
        if (player == null) {
            // The player is created on the first play only; if registering the listener throws,
            // noListener records that END_OF_MEDIA will not reach playerUpdate to clear started.
            player = owner.createPlayer(index);
            try {
                player.addPlayerListener(this);
            } catch (Exception e) {
                noListener = true;
            }
        }
        // Each play restarts at full fade level and cancels any fade step before the volume is
        // applied.
        fadeLevel = 1024;
        fadeStep = 0;
        applyVolume();
        try {
            player.start();
        } catch (Exception e) {
        }
        started = true;
        resume = false;
    }

    // a negative count fades the player out; Sound.tick runs the fade down
    public void setLoopCount(int count) {
        if (count < 0) {
            fadeStep = -128;
        }
    }

    public void pauseAndHold() {
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    public void stop() {
        pauseAndHold();
        try {
            player.setMediaTime(0);
        } catch (Exception e) {
        }
        started = false;
        resume = false;
    }

    public void reset() {
        stop();
        fadeLevel = 0;
        fadeStep = 0;
    }

    public void setVolume(int volume) {
        gain = volume;
        applyVolume();
    }

    public void applyVolume() {
        // gain * fadeLevel >> 10: gain 80 at fadeLevel 512 sets level 40. Any failure, such as a
        // missing VolumeControl, is ignored.
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(gain * fadeLevel >> 10);
        } catch (Exception e) {
        }
    }

    /**
     * Only END_OF_MEDIA is acted on: started turns false when playback runs out, and resume is
     * left as it is.
     */
    public void playerUpdate(Player source, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
            started = false;
        }
    }
}
