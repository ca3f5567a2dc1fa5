/*
 * Wraps one MediaPlayer, which initPlayer can replace with one built from a raw resource; looping
 * and volume go to whichever player is current.
 */
package com.fenvinix.sound;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * A player for one raw resource. The volume is kept as set, 0 to 3.0, and given to the player as
 * 0 to 1.
 */
public class MusicPlayer {

    public static final float MAX_VOLUME = 3.0f;

    private Context context;
    private MediaPlayer player = new MediaPlayer();
    private float volume = MAX_VOLUME;

    public MusicPlayer(Context context) {
        this.context = context;
    }

    /**
     * A resource the device cannot play leaves an idle player, so getPlayer is never null.
     */
    public void initPlayer(int resId) {
        MediaPlayer created = MediaPlayer.create(context, resId);
        if (created != null) {
            // The old player is released only once a new one exists, so a failed create keeps the
            // current player.
            player.release();
            player = created;
        }
    }

    public void setRepeat(boolean repeat) {
        player.setLooping(repeat);
    }

    public void setVolume(float vol) {
        volume = vol;
        // Scaled to MediaPlayer's 0..1 range: 3.0 gives 1.0 and 1.5 gives 0.5.
        player.setVolume(vol / MAX_VOLUME, vol / MAX_VOLUME);
    }

    public float getVolume() {
        return volume;
    }

    public MediaPlayer getPlayer() {
        return player;
    }
}
