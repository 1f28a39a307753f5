package fr.solrivo.smartguide.utils.assets.audio;

public interface SMAAudioPlayerListener {

    /**
     * Called about once a second while playing; times are in milliseconds.
     */
    void onSongProgress(int currentProgress, int maxProgress);

    /**
     * Called once when playback reaches the end, with the position at that moment in milliseconds.
     */
    void onSongFinish(int currentProgress);
}
