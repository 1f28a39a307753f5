package fr.solrivo.smartguide.utils.assets.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import fr.solrivo.smartguide.utils.assets.SMAAssetManager;

import org.slf4j.LoggerFactory;

/**
 * Plays one audio file, read through the asset manager (or streamed when the path is an http(s)
 * URL). The file is prepared when the player is created, so its length is known at once. While
 * playing, the listener gets the position about once a second, in milliseconds.
 */
public class SMAAudioPlayer implements MediaPlayer.OnCompletionListener {

    private static String TAG = SMAAudioPlayer.class.getSimpleName();
    private static final int PROGRESS_INTERVAL_MS = 1000;

    /**
     * AudioManager.STREAM_MUSIC (speakers) or STREAM_VOICE_CALL (earpiece).
     */
    public Integer streamType = AudioManager.STREAM_MUSIC;

    protected SMAAssetManager assetManager;
    protected String path;
    protected SMAAudioPlayerListener listener;
    protected MediaPlayer mediaPlayer;
    protected boolean prepared = false;
    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself every second only while the player is prepared and playing, so the loop also
     * ends by itself once playback stops.
     */
    protected Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (prepared && mediaPlayer.isPlaying()) {
                if (listener != null) {
                    listener.onSongProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                }
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public SMAAudioPlayer(SMAAssetManager assetManager, String path, SMAAudioPlayerListener listener) {
        this.assetManager = assetManager;
        this.path = path;
        this.listener = listener;
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnCompletionListener(this);
        // Preparation is synchronous, so for an http(s) path the constructor blocks until the
        // stream is ready.
        prepare();
    }

    /**
     * Sets the data source with the current stream type and prepares it synchronously.
     */
    protected void prepare() {
        // Cleared first, so that a missing file or a failed prepare leaves start, pause, seekTo
        // and getMaxTimeMilli as no-ops instead of calling an unprepared MediaPlayer.
        prepared = false;
        try {
            // A null streamType falls back to the speakers. The stream type only takes effect when
            // it is set before preparing.
            mediaPlayer.setAudioStreamType(streamType != null ? streamType : AudioManager.STREAM_MUSIC);
            // Remote paths bypass the asset manager and go to MediaPlayer as URLs.
            if (path.startsWith("http://") || path.startsWith("https://")) {
                mediaPlayer.setDataSource(path);
            } else {
                AssetFileDescriptor afd = assetManager.getAssetFileDescriptor(path);
                if (afd == null) {
                    Log.e(TAG, "audio file not found: " + path);
                    LoggerFactory.getLogger(SMAAudioPlayer.class).error("audio file not found: " + path);
                    return;
                }
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed once setDataSource has returned.
                afd.close();
            }
            mediaPlayer.prepare();
            prepared = true;
        } catch (Exception e) {
            Log.e(TAG, "prepare " + path + ": " + e.getMessage());
            LoggerFactory.getLogger(SMAAudioPlayer.class).error("prepare " + path + ": " + e.getMessage());
        }
    }

    public void start() {
        if (!prepared) return;
        mediaPlayer.start();
        // Removing first keeps a single progress loop when start is called while already playing.
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);
    }

    public void pause() {
        if (!prepared) return;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        handler.removeCallbacks(progressRunnable);
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void seekTo(int milliseconds) {
        if (!prepared) return;
        mediaPlayer.seekTo(milliseconds);
    }

    /**
     * Length of the file in milliseconds, 0 when it could not be read.
     */
    public int getMaxTimeMilli() {
        if (!prepared) return 0;
        return mediaPlayer.getDuration();
    }

    /**
     * Moves the playback to the given stream (AudioManager.STREAM_MUSIC for the speakers,
     * STREAM_VOICE_CALL for the earpiece), keeping the position and the playing state.
     */
    public void updateMediaPlayerStreamType(int newStreamType) {
        boolean wasPlaying = isPlaying();
        // The position is read now, because reset below drops it.
        int position = prepared ? mediaPlayer.getCurrentPosition() : 0;
        handler.removeCallbacks(progressRunnable);

        Context context = assetManager.getContext();
        if (context != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (newStreamType == AudioManager.STREAM_VOICE_CALL) {
                // The voice call stream reaches the earpiece only in communication mode with the
                // speakerphone off.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(false);
            } else {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }

        // Must be set before prepare, which reads it. reset returns the player to the idle state,
        // the only state that accepts a new stream type and data source.
        streamType = newStreamType;
        mediaPlayer.reset();
        prepare();
        // If the second prepare fails, the player stays unprepared and silent.
        if (prepared) {
            mediaPlayer.seekTo(position);
            if (wasPlaying) {
                start();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progressRunnable);
        if (listener != null) {
            listener.onSongFinish(mp.getCurrentPosition());
        }
    }
}
