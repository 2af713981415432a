/*
 * Music driver contract: indexed track playback, pause, mute, per-frame tick, release and
 * per-index player creation.
 */
package unnamed;

import javax.microedition.media.Player;

public interface SoundController {
    void setDataIndex(int dataIndex);

    void play(int index);

    void pause();

    void stop();

    void setMute(boolean mute);

    void tick();

    void release();

    Player createPlayer(int index);
}
