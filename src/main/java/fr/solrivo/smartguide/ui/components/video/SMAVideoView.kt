/*
 * Plays one video at a time through a MediaPlayer that renders onto the TextureView, with a
 * subtitle line and a control row stacked over the picture. create(..) discards any previous
 * player, attaches the surface if it already exists, and prepares asynchronously. The prepared
 * callback then sets up the seek bar, picks the subtitle track, and starts playback if autoPlay
 * was set or play() was called early. While the video plays, a main-thread runnable refreshes the
 * seek bar and the time every 500 ms. The surface and create(..) can arrive in either order, so
 * each side hands the surface to whichever player exists.
 */
package fr.solrivo.smartguide.ui.components.video

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.SurfaceTexture
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.utils.assets.SMAAssetManager
import java.util.Locale

/**
 * Video player with its own controls under the picture: play/pause button, progress bar, time,
 * subtitles button and a volume button (R.id.volume_button, hidden until a SoundManagerView
 * takes it). Set up as a builder: the colours, locale and icons first, then create(..).
 *
 * Subtitles are the timed-text tracks of the video: the track in the language of setLocale is
 * selected, and the subtitles button shows or hides it.
 *
 * A MediaPlayer drawing on a TextureView is used rather than a VideoView, because a VideoView
 * cannot play from an AssetFileDescriptor.
 */
class SMAVideoView : FrameLayout, TextureView.SurfaceTextureListener {

    private val textureView = TextureView(context)
    private val subtitleView = TextView(context)
    private val controls = LinearLayout(context)
    private val playPauseButton = ImageView(context)
    private val seekBar = SeekBar(context)
    private val timeView = TextView(context)
    private val subtitlesButton = ImageView(context)
    private val volumeButton = ImageView(context)

    /**
     * Replaced by each create(..) and set to null by release(). It is null before the first create
     * and after the view is detached.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Kept across players, so a player created after the TextureView's surface appeared still gets
     * it in newPlayer.
     */
    private var surface: Surface? = null
    /**
     * False until the current player's prepared callback runs. It guards the start, seekTo,
     * duration and position calls below, so none of them is made on a player that is still
     * preparing.
     */
    private var prepared = false
    /**
     * Set when play() is called during preparation, so that the prepared callback starts the
     * video. It also makes the button show pause in the meantime; pause() clears it.
     */
    private var startWhenPrepared = false
    private var autoPlay = false
    /**
     * Sizes in dp taken from create(..). When both are non-zero, resizeVideo uses them; otherwise
     * it fits the picture to the view.
     */
    private var forcedWidth = 0
    private var forcedHeight = 0
    private var locale: String? = null
    private var subtitlesIcon: String? = null
    private var playDrawable: Drawable? = null
    private var pauseDrawable: Drawable? = null
    private var playPauseColor: Int? = null
    /**
     * Starts true, so the subtitle line is visible as soon as a track is selected.
     */
    private var subtitlesShown = true
    private var videoEventInterface: VideoEventInterface? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself every 500 ms on the main looper. Each start removes pending copies first, so
     * only one loop runs at a time.
     */
    private val progressUpdater = object : Runnable {
        override fun run() {
            updateProgress()
            handler.postDelayed(this, 500)
        }
    }

    constructor(context: Context) : super(context) {
        build()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        build()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        build()
    }

    /**
     * Children are added in drawing order (picture, then subtitles, then controls), so the last
     * two are drawn over the video.
     */
    private fun build() {
        setBackgroundColor(Color.BLACK)
        textureView.surfaceTextureListener = this
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))

        subtitleView.setTextColor(Color.WHITE)
        subtitleView.setShadowLayer(4f, 0f, 0f, Color.BLACK)
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        subtitleView.gravity = Gravity.CENTER
        val subtitleParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
        // Lifts the subtitles above the control row: 40 dp of button plus 8 dp of padding above
        // and below gives 56 dp.
        subtitleParams.bottomMargin = dp(56)
        addView(subtitleView, subtitleParams)

        val padding = dp(8)
        controls.orientation = LinearLayout.HORIZONTAL
        controls.gravity = Gravity.CENTER_VERTICAL
        controls.setPadding(padding, padding, padding, padding)
        controls.setBackgroundColor(Color.parseColor("#99000000"))

        playPauseButton.setImageResource(android.R.drawable.ic_media_play)
        playPauseButton.setOnClickListener { if (isPlaying()) pause() else play() }
        controls.addView(playPauseButton, LinearLayout.LayoutParams(dp(40), dp(40)))

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // updateProgress also triggers this listener, with fromUser false. Only drags by
                // the user seek, so periodic updates never seek back.
                if (fromUser && prepared) {
                    mediaPlayer?.seekTo(progress)
                    updateTime(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        // Width 0 with weight 1 makes the seek bar take all the width left by the buttons and the
        // time.
        controls.addView(seekBar, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        timeView.setTextColor(Color.WHITE)
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        timeView.text = formatTime(0)
        controls.addView(timeView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // Stays hidden unless selectSubtitles finds a track in the chosen language.
        subtitlesButton.visibility = View.GONE
        subtitlesButton.setOnClickListener {
            subtitlesShown = !subtitlesShown
            // Only the text view is hidden. The track stays selected and the timed-text listener
            // keeps updating the text underneath.
            subtitleView.visibility = if (subtitlesShown) View.VISIBLE else View.INVISIBLE
        }
        val subtitlesParams = LinearLayout.LayoutParams(dp(32), dp(32))
        subtitlesParams.leftMargin = padding
        controls.addView(subtitlesButton, subtitlesParams)

        // The id lets other views find this button through findViewById. No click handler is set
        // on it here.
        volumeButton.id = R.id.volume_button
        volumeButton.setImageResource(android.R.drawable.ic_lock_silent_mode_off)
        volumeButton.visibility = View.GONE
        val volumeParams = LinearLayout.LayoutParams(dp(32), dp(32))
        volumeParams.leftMargin = padding
        controls.addView(volumeButton, volumeParams)

        addView(controls, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    /**
     * Every colour setter uses Color.parseColor, which throws IllegalArgumentException on a string
     * it cannot read, such as one without "#".
     */
    fun setVideoBackgroundColor(color: String): SMAVideoView {
        setBackgroundColor(Color.parseColor(color))
        return this
    }

    fun setPlayerBackgroundColor(color: String): SMAVideoView {
        controls.setBackgroundColor(Color.parseColor(color))
        return this
    }

    fun setThumbColor(color: String): SMAVideoView {
        seekBar.thumbTintList = ColorStateList.valueOf(Color.parseColor(color))
        return this
    }

    fun setProgressFinishedColor(color: String): SMAVideoView {
        seekBar.progressTintList = ColorStateList.valueOf(Color.parseColor(color))
        return this
    }

    fun setProgressUnfinishedColor(color: String): SMAVideoView {
        seekBar.progressBackgroundTintList = ColorStateList.valueOf(Color.parseColor(color))
        return this
    }

    fun setTimeColor(color: String): SMAVideoView {
        timeView.setTextColor(Color.parseColor(color))
        return this
    }

    /**
     * Tint of the default play and pause icons; icons given with playDrawable and pauseDrawable
     * are shown as they are.
     */
    fun setPlayPauseBtnColor(color: String): SMAVideoView {
        playPauseColor = Color.parseColor(color)
        updatePlayPauseButton()
        return this
    }

    /**
     * Language of the subtitles, such as "fr" or "en".
     */
    fun setLocale(locale: String): SMAVideoView {
        this.locale = locale
        return this
    }

    /**
     * Asset file name of the subtitles button icon, loaded by create.
     */
    fun setSubtitlesIcon(filename: String): SMAVideoView {
        subtitlesIcon = filename
        return this
    }

    fun playDrawable(drawable: Drawable): SMAVideoView {
        playDrawable = drawable
        updatePlayPauseButton()
        return this
    }

    fun pauseDrawable(drawable: Drawable): SMAVideoView {
        pauseDrawable = drawable
        updatePlayPauseButton()
        return this
    }

    /**
     * Whether the video starts as soon as it is ready.
     */
    fun autoPlay(autoPlay: Boolean): SMAVideoView {
        this.autoPlay = autoPlay
        return this
    }

    /**
     * Loads a remote video. A width or height of 0 means the picture takes the size of the view,
     * keeping its proportions; otherwise it gets that size, in dp.
     */
    fun create(url: String, width: Int, height: Int, assetManager: SMAAssetManager): SMAVideoView {
        // newPlayer releases the previous player first, so calling create again replaces the
        // video.
        val player = newPlayer(width, height, assetManager)
        player.setDataSource(context, Uri.parse(url))
        // prepareAsync returns at once; playback can begin only in the prepared listener.
        player.prepareAsync()
        return this
    }

    /**
     * Loads a video file of the assets; see create(url, ..) for the size.
     */
    fun create(afd: AssetFileDescriptor?, width: Int, height: Int, assetManager: SMAAssetManager): SMAVideoView {
        // A null descriptor loads nothing and leaves any current player as it was.
        if (afd == null) return this
        val player = newPlayer(width, height, assetManager)
        player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
        // Closed only after setDataSource has returned, and before preparation starts.
        afd.close()
        player.prepareAsync()
        return this
    }

    fun play() {
        if (prepared) {
            mediaPlayer?.start()
            // Removing before posting means repeated play() calls never start a second update
            // loop.
            handler.removeCallbacks(progressUpdater)
            handler.post(progressUpdater)
        } else {
            startWhenPrepared = true
        }
        updatePlayPauseButton()
        // The listener is told even when the start is only deferred until preparation ends.
        videoEventInterface?.onPlayPauseVideo()
    }

    fun pause() {
        startWhenPrepared = false
        // Also works before preparation: it cancels a deferred start without touching the player.
        if (prepared && mediaPlayer?.isPlaying == true) mediaPlayer?.pause()
        handler.removeCallbacks(progressUpdater)
        updatePlayPauseButton()
        videoEventInterface?.onPlayPauseVideo()
    }

    fun isPlaying(): Boolean {
        return prepared && mediaPlayer?.isPlaying == true
    }

    /**
     * Told of each play or pause.
     */
    fun setVideoEventInterface(videoEventInterface: VideoEventInterface) {
        this.videoEventInterface = videoEventInterface
    }

    private fun newPlayer(width: Int, height: Int, assetManager: SMAAssetManager): MediaPlayer {
        // Stops the old loop, frees the old player and clears prepared, so the new player's
        // callbacks start from a clean state.
        release()
        forcedWidth = width
        forcedHeight = height
        // Loaded at each create. If the file is missing or is not an image, the previous icon
        // stays.
        subtitlesIcon?.let { icon -> assetManager.getDrawable(icon)?.let { subtitlesButton.setImageDrawable(it) } }
        val player = MediaPlayer()
        mediaPlayer = player
        // If the surface does not exist yet, onSurfaceTextureAvailable attaches it later.
        surface?.let { player.setSurface(it) }
        player.setOnPreparedListener { mp ->
            prepared = true
            // The range is in milliseconds, so progress maps straight to seekTo and formatTime; a
            // 200000 ms video gives max 200000.
            seekBar.max = mp.duration
            updateTime(0)
            selectSubtitles(mp)
            if (autoPlay || startWhenPrepared) {
                // Cleared first; otherwise, once the video ended, updatePlayPauseButton would
                // still see a pending start and keep showing pause.
                startWhenPrepared = false
                play()
            }
        }
        player.setOnVideoSizeChangedListener { _, videoWidth, videoHeight -> resizeVideo(videoWidth, videoHeight) }
        player.setOnCompletionListener {
            // At the end the loop stops and one last update shows the final position. The button
            // then returns to play because isPlaying is now false.
            handler.removeCallbacks(progressUpdater)
            updateProgress()
            updatePlayPauseButton()
            videoEventInterface?.onPlayPauseVideo()
        }
        // A null TimedText or null text clears the line.
        player.setOnTimedTextListener { _, text -> subtitleView.text = text?.text ?: "" }
        return player
    }

    // Selects the timed-text track in the language of the locale; the subtitles button is shown
    // only when there is one
    private fun selectSubtitles(mp: MediaPlayer) {
        // Without a locale no track is selected and the subtitles button stays hidden.
        val language = locale ?: return
        // Both two-letter and three-letter codes are compared, for example "fr" and "fra". If
        // isO3Language throws, only the code as given is compared.
        val iso3 = try {
            Locale(language).isO3Language
        } catch (e: Exception) {
            language
        }
        val tracks = mp.trackInfo
        // The first matching timed-text track wins.
        for (i in tracks.indices) {
            val track = tracks[i]
            if (track.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT
                    && (track.language == language || track.language == iso3)) {
                mp.selectTrack(i)
                subtitlesButton.visibility = View.VISIBLE
                return
            }
        }
    }

    // Fits the picture in the view keeping its proportions, unless a size was forced
    private fun resizeVideo(videoWidth: Int, videoHeight: Int) {
        val params = textureView.layoutParams as LayoutParams
        // Both forced values must be non-zero; if either is zero, the picture is fitted instead.
        if (forcedWidth != 0 && forcedHeight != 0) {
            params.width = dp(forcedWidth)
            params.height = dp(forcedHeight)
        } else if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            // For example, a 1080x600 view and a 1920x1080 video give min(0.5625, 0.5556) =
            // 0.5556, so the picture is 1066x600, centred by Gravity.CENTER.
            val ratio = Math.min(width.toFloat() / videoWidth, height.toFloat() / videoHeight)
            params.width = (videoWidth * ratio).toInt()
            params.height = (videoHeight * ratio).toInt()
        }
        textureView.layoutParams = params
    }

    private fun updatePlayPauseButton() {
        // A pending start counts as playing, so the button shows pause while the video loads.
        val playing = isPlaying() || startWhenPrepared
        val drawable = if (playing) pauseDrawable else playDrawable
        if (drawable != null) {
            playPauseButton.setImageDrawable(drawable)
            // Removes any tint left from the default icons.
            playPauseButton.clearColorFilter()
        } else {
            playPauseButton.setImageResource(if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
            playPauseColor?.let { playPauseButton.setColorFilter(it, PorterDuff.Mode.SRC_IN) }
        }
    }

    private fun updateProgress() {
        val mp = mediaPlayer ?: return
        if (!prepared) return
        seekBar.progress = mp.currentPosition
        updateTime(mp.currentPosition)
    }

    // Shows the elapsed time and the duration, such as "1:05 / 3:20"
    private fun updateTime(position: Int) {
        // Duration counts as 0 before preparation, which shows "0:00 / 0:00".
        val duration = if (prepared) mediaPlayer?.duration ?: 0 else 0
        timeView.text = formatTime(position) + " / " + formatTime(duration)
    }

    private fun formatTime(millis: Int): String {
        // Negative values count as 0. For example, 65000 ms is 65 s, shown "1:05"; minutes are not
        // split into hours, so 3725000 ms gives "62:05".
        val seconds = Math.max(0, millis) / 1000
        return String.format("%d:%02d", seconds / 60, seconds % 60)
    }

    private fun dp(value: Int): Int {
        // Multiplies by the screen density and truncates; 56 dp at density 2.75 gives 154 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
    }

    private fun release() {
        handler.removeCallbacks(progressUpdater)
        // A released MediaPlayer cannot be reused, which is why each create builds a new one.
        mediaPlayer?.release()
        mediaPlayer = null
        prepared = false
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // After detaching, prepared is false and the icon shows play. A reattached view needs a
        // new create(..) before it can play.
        release()
        updatePlayPauseButton()
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // The Surface wrapping the texture goes to the current player now, and is kept for any
        // player created later.
        val newSurface = Surface(surfaceTexture)
        surface = newSurface
        mediaPlayer?.setSurface(newSurface)
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        mediaPlayer?.setSurface(null)
        surface?.release()
        surface = null
        // Returning true leaves the release of the SurfaceTexture to the TextureView; the Surface
        // wrapping it was released just above.
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}
}
