/*
 * Drives a point-of-interest screen: it works out which POI to show from the fragment arguments,
 * then fills the main image or image pager, short text, action buttons, audio player and
 * previous/next bar, and styles them from a ClassStyleDescription. initContentViews runs the
 * content steps in a fixed order because each one reads state set by an earlier one:
 * restrictedTourPOI first, the slideshow timecodes before the audio listener that reads them, the
 * main image before the pager that may hide it, and the buttons before the animation that picks
 * the visible ones. initDesign stores classStyleDescription, which the content steps and share()
 * also read and treat as optional. The audio progress callback ties the player to the seek bar,
 * the remaining-time label and the slideshow image, and the lifecycle overrides pause playback and
 * drop view references.
 */
package fr.solrivo.smartguide.ui.fragment.base;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.Map;
import fr.solrivo.smartguide.data.content.Media;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.content.RestrictedTourPOI;
import fr.solrivo.smartguide.data.content.Tour;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.data.structure.ClassStyleDescription;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.dialog.SMADialog;
import fr.solrivo.smartguide.ui.components.pager.SMAViewPager;
import fr.solrivo.smartguide.ui.components.player.SoundManagerView;
import fr.solrivo.smartguide.ui.dialogfragment.LongTextDialogFragment;
import fr.solrivo.smartguide.ui.fragment.MediaImageFragment;
import fr.solrivo.smartguide.utils.AnalyticsUtils;
import fr.solrivo.smartguide.utils.CalendarUtils;
import fr.solrivo.smartguide.utils.Favorites;
import fr.solrivo.smartguide.utils.StructureManager;
import fr.solrivo.smartguide.utils.Utils;
import fr.solrivo.smartguide.utils.assets.SMADrawable;
import fr.solrivo.smartguide.utils.assets.audio.HeadsetManager;
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayer;
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayerListener;
import fr.solrivo.smartguide.utils.assets.webview.SMAWebView;
import fr.solrivo.smartguide.utils.assets.webview.SMAWebViewListener;
import fr.solrivo.smartguide.utils.sensors.ProximityWakeLock;
import fr.solrivo.smartguide.utils.urls.UrlInterface;
import fr.solrivo.smartguide.utils.urls.UrlManager;
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation;

import it.moondroid.coverflow.components.ui.containers.FeatureCoverFlow;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.slf4j.LoggerFactory;

import timber.log.Timber;

/**
 * Subclasses must store the inflated layout in view before initContentViews or initDesign runs,
 * since both find every widget through it.
 */
public abstract class POIBaseFragment extends BaseFragment {
    private final String TAG = POIBaseFragment.class.getSimpleName();

    public ImageView imagePOI;
    protected SMAViewPager pagerImageGalleryPOI;
    protected Button btnAdditionalImages;
    protected Button btnMap;
    protected Button btnLongText;
    protected Button btnVideo;
    public Button btnRelatedPoi;
    protected Button btnUrl;
    protected Button btnSecondaryUrl;
    protected Button btnFavorite;
    protected Button btnShare;
    protected FeatureCoverFlow coverflowGallery;
    protected ToggleButton btnAudio;
    protected SeekBar seekBar;
    /**
     * Playback position in milliseconds, saved by audioOnImageTouch just before the image viewer
     * opens; updateAudioBarTimings moves the bar and the player back to it on every onResume, so
     * it stays 0 until an image is touched.
     */
    protected int saveProgress = 0;
    protected TextView timeAudio;
    protected LinearLayout backgroundPOI;
    protected ConstraintLayout audioLayout;
    protected TextView titlePOI;
    protected TextView shortTextPOI;
    protected SMAWebView shortTextPOIHtml;
    public RestrictedTourPOI restrictedTourPOI;
    /**
     * Seek-bar style defaults; initDesignAudio replaces each one whose key is present in the
     * style, and initAudio reads them when it builds the bar's drawable and thumb.
     */
    protected String FILE_PROGRESS_THUMB = "scrubber_control.png";
    protected String COLOR_BACKGROUND_PROGRESS = "#555555";
    protected String COLOR_PROGRESS = "#ffffff";
    protected String COLOR_FILTER_PROGRESS_THUMB = "#ffffff";
    protected SMAAudioPlayer audioPlayer;
    /** The player of the last audio link, kept so that the next link or leaving the screen stops it. */
    protected SMAAudioPlayer secondAudioPlayer;
    protected LinearLayout volumeLayout;
    /**
     * When true the map button stays hidden; initContentValueButtons reads it from the view
     * controller's initFromMap entry.
     */
    protected boolean initFromMap = false;
    /**
     * Main audio first, then each additional audio media; only the entry at index 0 is loaded into
     * audioPlayer, and an empty list hides the audio area.
     */
    protected List<Media> audioList;
    public ClassStyleDescription classStyleDescription;
    protected View view;
    /**
     * Last value given to setUserVisibleHint; false pauses playback there.
     */
    protected boolean isVisible = false;
    protected boolean displaySlideshow = false;
    private HeadsetManager headsetManager;
    private ProximityWakeLock proximityWakeLock;
    private SoundManagerView soundManagerView;

    /**
     * Incremented once per progress callback of the main player.
     */
    protected int timerCountSecondsForStatistics = 0;
    protected ViewControllerDescription viewController;
    private String KEY = null;
    /**
     * Request code of the storage permission asked for before sharing; onRequestPermissionsResult
     * only reacts to this code.
     */
    private int STORAGE_PERMISSION_SHARE_REQUEST_CODE = 40;
    /**
     * Slideshow timecode in seconds mapped to the media index shown from that second on, filled
     * from the POI extras by initContentValueAudioSlideShow.
     */
    protected HashMap<Integer,Integer> slideShowAssociativeMap = new HashMap<>();
    /**
     * Timecodes in the order they appear in the extras; the progress callback steps through this
     * list by position, so slides change in list order.
     */
    protected ArrayList<Integer> slideShowTimecodes = new ArrayList<>();
    /**
     * Timecode whose slide is shown once playback passes it; after the last slide it stays on the
     * last timecode.
     */
    protected int nextTimecode = 0;
    /**
     * First parsed timecode; before it the main photo is shown, and releasing the seek bar resets
     * nextTimecode to it before scanning.
     */
    protected int firstTimecode = 0;

    /**
     * Opens the long-text dialog for the current POI, passing the POI and the session index
     * through its arguments; nothing opens while the fragment has no fragment manager, which is
     * the case when it is not attached.
     */
    protected void launchLongText() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_restricted_tour_poi", restrictedTourPOI);
        bundle.putInt("extra_app_session_idx", appSessionIdx);
        LongTextDialogFragment longTextDialogFragment = new LongTextDialogFragment();
        longTextDialogFragment.setArguments(bundle);
        if (getFragmentManager() != null) {
            longTextDialogFragment.show(getFragmentManager().beginTransaction(), "LongTextDialogFragment");
        }
    }


    /**
     * Fills the screen for the POI taken from the arguments, step by step in dependency order.
     */
    @Override
    protected void initContentViews() {
        // Must run first: it sets restrictedTourPOI, and viewController on the view-controller
        // path, which every later step reads.
        initContentValueBundle();
        if (restrictedTourPOI != null) {
            // Parsed before initAudio because the progress listener created there reads the
            // timecode map and list.
            initContentValueAudioSlideShow();
            // The image is set up before the pager, since initContentValuePager hides imagePOI
            // when the slideshow style is on.
            initContentValueImage(view);
            initContentValuePager(view);
            titlePOI = view.findViewById(R.id.poi_title);
            initContentValueShortText(view);
            // Buttons settle their visibility before startAnimation, which animates only the
            // visible ones.
            initContentValueButtons(view);
            initAudio(view);
            initBottomBar(view);
            startAnimation();
        } else {
            // With no POI none of the views are filled; the error goes to both Timber and SLF4J.
            Timber.e("Error initContentViews : restrictedTourPOI is null");
            LoggerFactory.getLogger(POIBaseFragment.class).error("Error initContentViews : restrictedTourPOI is null");
        }
    }

    /**
     * Pops each visible action button in from zero scale, one after another, in the fixed order
     * below; hidden or absent buttons take no slot in the sequence.
     */
    protected void startAnimation() {
        List<View> items = new ArrayList<>();
        if (btnMap != null && btnMap.getVisibility() == View.VISIBLE)      items.add(btnMap);
        if (btnAdditionalImages != null && btnAdditionalImages.getVisibility() == View.VISIBLE)    items.add(btnAdditionalImages);
        if (btnLongText != null && btnLongText.getVisibility() == View.VISIBLE)    items.add(btnLongText);
        if (btnVideo != null && btnVideo.getVisibility() == View.VISIBLE)   items.add(btnVideo);
        if (btnRelatedPoi != null && btnRelatedPoi.getVisibility() == View.VISIBLE) items.add((btnRelatedPoi));
        if (btnUrl != null && btnUrl.getVisibility() == View.VISIBLE)  items.add(btnUrl);
        if (btnSecondaryUrl != null && btnSecondaryUrl.getVisibility() == View.VISIBLE)  items.add(btnSecondaryUrl);
        if (btnFavorite != null && btnFavorite.getVisibility() == View.VISIBLE)  items.add(btnFavorite);
        if (btnShare != null && btnShare.getVisibility() == View.VISIBLE)  items.add(btnShare);

        final int baseTime = getResources().getInteger(R.integer.animation_base_time);
        // i starts at 1, so even the first button waits a third of the base time plus half of it.
        // With a base time of 300 ms each pop lasts 200 ms and the delays are 250, 350, 450 ms and
        // so on, 100 ms apart; all arithmetic is integer.
        int i = 1;
        for (final View item : items) {
            item.setScaleX(0f);
            item.setScaleY(0f);
            item.animate()
                    .setDuration(2 * baseTime / 3)
                    .setStartDelay(baseTime * i / 3 + baseTime / 2)
                    .setInterpolator(new OvershootInterpolator())
                    .scaleX(1f)
                    .scaleY(1f)
                    .start();
            i++;
        }
    }


    /**
     * Collects the POI's audio media; when there is any and the layout has an audio area, it
     * creates the player for the first one and wires the play toggle, the headset or speaker
     * handling, the seek bar and the remaining-time label. With no audio the area is hidden
     * instead.
     */
    protected void initAudio(@NonNull final View view) {
        audioList = new ArrayList<>();
        if (restrictedTourPOI.mainAudio() != null)
            audioList.add(restrictedTourPOI.mainAudio());
        for (Media media : restrictedTourPOI.mediasWithRoleAndCategory(Media.MediaRoleType.MediaRoleAdditional, Media.MediaCategory.MediaCategoryAudio))
            audioList.add(media);

        if (audioList.size() > 0) {
            audioLayout = view.findViewById(R.id.background_audio);
            if (audioLayout != null) {
                volumeLayout = audioLayout.findViewById(R.id.audio_volume_container);
                audioLayout.setVisibility(View.VISIBLE);
                // Volume keys drive the music stream by default; the speaker branch below may
                // switch them to the player's stream.
                requireActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

                // The volume widget is only built when the style sets the display-volume-manager
                // flag to true.
                if (classStyleDescription != null &&
                        classStyleDescription.getDescription(getString(R.string.display_volume_manager)) != null
                        && (Boolean)classStyleDescription.getDescription(getString(R.string.display_volume_manager))) {
                    soundManagerView = new SoundManagerView(getContext(), assetManager, view.findViewById(R.id.volume_button));
                    soundManagerView.init();
                }

                btnAudio = view.findViewById(R.id.btn_sound);
                if (btnAudio != null && audioList.size() > 0) {
                    // Empty texts leave only the background drawable from initDesignAudio visible:
                    // the pause icon when checked, the play icon otherwise.
                    btnAudio.setTextOn("");
                    btnAudio.setTextOff("");
                    btnAudio.setText("");
                    // The listener runs on each progress tick of the player and keeps the bar, the
                    // label, the speaker rule and the slideshow image in step with playback.
                    audioPlayer = assetManager.getAudioPlayer(audioList.get(0).filename, requireActivity().getApplicationContext(), new SMAAudioPlayerListener() {
                        @Override
                        public void onSongProgress(int currentProgress, int maxProgress) {
                            // A tick can arrive before the seek bar is assigned further down, so
                            // the listener looks the bar up itself.
                            if (seekBar == null) seekBar = view.findViewById(R.id.seek_bar_sound);
                            if (seekBar != null) {
                                // The maximum is only set when the duration differs, not on every
                                // tick.
                                if (seekBar.getMax() != maxProgress)
                                    seekBar.setMax(maxProgress);
                                seekBar.setProgress(currentProgress);
                            }
                            // When speakers are blocked and no headset is connected, playback is
                            // stopped as soon as a tick sees it running. headsetManager is only
                            // read when the speaker rule is on, which is also the only case in
                            // which it is created.
                            if (AppStructure.getInstance().getDisableSpeakersSound() && !headsetManager.isHeadsetConnected() && audioPlayer.isPlaying()) {
                                audioPlayer.pause();
                                if(btnAudio != null)
                                    btnAudio.setChecked(false);
                            }
                            updateAudioTimeRemaining(currentProgress, maxProgress);
                            timerCountSecondsForStatistics++;

                            // Progress is in milliseconds and timecodes in whole seconds: 12999 ms
                            // gives 12.
                            int currentTimecode = currentProgress / 1000;
                            if(!slideShowAssociativeMap.isEmpty() && !slideShowTimecodes.isEmpty()) {
                                // Before the first timecode the main photo is shown again, which
                                // covers seeking back before the first slide.
                                if(currentTimecode < firstTimecode){
                                    imagePOI.setImageDrawable(assetManager.getDrawable(Utils.getImageNameToLoad(restrictedTourPOI.mainPhoto().filename, 1, assetManager)));
                                }
                                // Strictly greater: with timecodes [5, 12] the first slide appears
                                // at second 6, the pointer moves to 12 and the second slide
                                // appears at second 13. At the last timecode the index runs past
                                // the list, the pointer stays put and that slide is set again on
                                // each later tick.
                                if(currentTimecode > nextTimecode){
                                    Media media = AppContent.getInstance().getMedia(slideShowAssociativeMap.get(nextTimecode));
                                    imagePOI.setImageDrawable(assetManager.getDrawable(Utils.getImageNameToLoad(media.filename, 1, assetManager)));
                                    // indexOf finds the pointer's position; with a repeated
                                    // timecode it finds the first copy.
                                    int nextTimecodeIndex = slideShowTimecodes.indexOf(nextTimecode) + 1;
                                    if(nextTimecodeIndex < slideShowTimecodes.size())
                                        nextTimecode = slideShowTimecodes.get(nextTimecodeIndex);
                                }
                            }
                        }

                        @Override
                        public void onSongFinish(int currentProgress) {
                        }
                    });

                    btnAudio.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_AUDIO_PLAY));
                    // The checked state is the play state: checking starts playback, unchecking
                    // pauses it. A setChecked call elsewhere that changes the state goes through
                    // this listener, so unchecking the toggle is enough to pause and to release
                    // the headset listener.
                    btnAudio.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (isChecked) {
                            // Speakers blocked and no headset: playback is refused, the toggle is
                            // reset and a one-button dialog offers the Bluetooth settings.
                            if (AppStructure.getInstance().getDisableSpeakersSound() && !headsetManager.isHeadsetConnected()) {
                                if (audioPlayer.isPlaying())
                                    audioPlayer.pause();
                                // Unchecking here re-enters this listener with false, which
                                // pauses, releases the headset listener and restores the play
                                // description.
                                btnAudio.setChecked(false);

                                new SMADialog(getContext())
                                        .setCustomlayout(R.layout.dialog_1_button, dialogView -> {
                                            // First button (primary)
                                            ((Button) dialogView.findViewById(R.id.poi_button_view_map))
                                                    .setText(getString(R.string.HEADSET_DETECT_HEADSET_CONNECTION_TEXT));
                                            ((Button) dialogView.findViewById(R.id.poi_button_view_map))
                                                    .setOnClickListener(smadialog -> startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)));
                                            dialogView.findViewById(R.id.poi_button_view_map).setVisibility(View.VISIBLE);

                                            // Second button (not present on this dialog)
                                            dialogView.findViewById(R.id.poi_button_dismiss).setVisibility(View.GONE);
                                        })
                                        .show();
                            } else {
                                // With the speaker rule on, the callback registered with the
                                // headset manager unchecks the toggle, which pauses through the
                                // branch below.
                                if (AppStructure.getInstance().getDisableSpeakersSound())
                                    headsetManager.registerNoisyListener(() -> btnAudio.setChecked(false));

                                audioPlayer.start();
                                btnAudio.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_AUDIO_PAUSE));
                                // Re-reads isPlaying: if start did not take effect, the toggle is
                                // unchecked again, which runs the pause branch.
                                toggleSoundButton();
                                AnalyticsUtils.get().sendMediaOpen(restrictedTourPOI.mainAudio().idx + "", "audio");
                            }
                        } else {
                            // The headset listener is only released when the speaker rule is on,
                            // matching where it was registered.
                            if (AppStructure.getInstance().getDisableSpeakersSound())
                                headsetManager.unregisterNoisyListener();
                            audioPlayer.pause();
                            btnAudio.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_AUDIO_PLAY));
                            toggleSoundButton();
                        }
                    });

                    // Only one of the two helpers is created here: the headset manager when
                    // speakers are blocked, otherwise the proximity wake lock together with the
                    // speaker/earpiece switch.
                    if (AppStructure.getInstance().getDisableSpeakersSound())
                        headsetManager = new HeadsetManager(requireContext());
                    else {
                        proximityWakeLock = new ProximityWakeLock(requireContext());
                        // An unset stream type counts as music for the volume keys and the volume
                        // widget.
                        requireActivity().setVolumeControlStream(audioPlayer.streamType != null ? audioPlayer.streamType : AudioManager.STREAM_MUSIC);
                        if (soundManagerView != null)
                            soundManagerView.setStreamType(audioPlayer.streamType != null ? audioPlayer.streamType : AudioManager.STREAM_MUSIC);
                        // Starting on the voice-call stream enables the proximity wake lock right
                        // away.
                        if (audioPlayer.streamType != null && audioPlayer.streamType == AudioManager.STREAM_VOICE_CALL)
                            proximityWakeLock.enableProximityWakeLock();

                        final ImageView voiceCallButton = audioLayout.findViewById(R.id.voice_call_button);

                        // Icon choice: speakers_on for any set stream other than music,
                        // speakers_off for music or an unset stream.
                        voiceCallButton.setImageDrawable(audioPlayer.streamType != null && audioPlayer.streamType != AudioManager.STREAM_MUSIC ?
                                assetManager.getDrawable("speakers_on.png")
                                :
                                assetManager.getDrawable("speakers_off.png"));

                        voiceCallButton.setVisibility(View.VISIBLE);
                        // Toggles between the music and voice-call streams; an unknown stream
                        // counts as music, as the icon above shows it. The player, the
                        // proximity lock, the volume widget, the volume keys and the icon must all
                        // be switched together to stay consistent.
                        voiceCallButton.setOnClickListener(v -> {
                            if (audioPlayer != null && (audioPlayer.streamType == null || audioPlayer.streamType == AudioManager.STREAM_MUSIC)) {
                                audioPlayer.updateMediaPlayerStreamType(AudioManager.STREAM_VOICE_CALL);
                                proximityWakeLock.enableProximityWakeLock();
                                if (soundManagerView != null)
                                    soundManagerView.setStreamType(AudioManager.STREAM_VOICE_CALL);
                                // Only the switch to the voice-call stream shows a notice.
                                Snackbar.make(view, getString(R.string.VOICE_CALL_OUTPUT), Snackbar.LENGTH_LONG).show();
                                requireActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                                voiceCallButton.setImageDrawable(assetManager.getDrawable("speakers_on.png"));
                            } else if (audioPlayer != null && audioPlayer.streamType == AudioManager.STREAM_VOICE_CALL) {
                                audioPlayer.updateMediaPlayerStreamType(AudioManager.STREAM_MUSIC);
                                proximityWakeLock.disableProximityWakeLock();
                                if (soundManagerView != null)
                                    soundManagerView.setStreamType(AudioManager.STREAM_MUSIC);
                                requireActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
                                voiceCallButton.setImageDrawable(assetManager.getDrawable("speakers_off.png"));
                            }
                        });
                    }
                }
                // This block runs whenever the audio layout exists, even if the sound button was
                // not found. In that case audioPlayer is null and the bar has nothing to seek.
                seekBar = view.findViewById(R.id.seek_bar_sound);
                // The bar takes the style colours as they stand at this moment, so initDesignAudio
                // must already have run for configured colours to apply.
                seekBar.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_AUDIO_BAR));
                seekBar.setProgressDrawable(assetManager.getLayerDrawable()
                        .backgroundProgressColor(COLOR_BACKGROUND_PROGRESS)
                        .progressColor(COLOR_PROGRESS)
                        .getLayer());

                seekBar.setVisibility(View.VISIBLE);

                // The thumb variant follows screen density: up to 1.5 uses 1, up to 2.5 uses 3,
                // above that 4; a density of 2.0 gives 3 and 3.0 gives 4. With no thumb image the
                // platform thumb stays.
                float density = Utils.getDp(getActivity().getApplicationContext());
                if (assetManager.getDrawable(FILE_PROGRESS_THUMB) != null) {

                    SMADrawable thumb;
                    if (density <= 1.5) {
                        thumb = assetManager.getDrawable(FILE_PROGRESS_THUMB).density(1);
                    } else if (density <= 2.5) {
                        thumb = assetManager.getDrawable(FILE_PROGRESS_THUMB).density(3);
                    } else {
                        thumb = assetManager.getDrawable(FILE_PROGRESS_THUMB).density(4);
                    }

                    seekBar.setThumb(thumb);
                }

                // onProgressChanged refreshes the label for user drags and for the player
                // listener's own updates alike.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        updateAudioTimeRemaining(seekBar.getProgress(), seekBar.getMax());
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The player is moved only here, when the finger lifts, and only if one
                        // exists.
                        updateAudioTimeRemaining(seekBar.getProgress(), seekBar.getMax());
                        if (audioPlayer != null)
                            audioPlayer.seekTo(seekBar.getProgress());
                        // The pointer goes back to the last timecode before the new position, so
                        // the next progress callback shows that slide (or the main photo before
                        // the first one).
                        nextTimecode = firstTimecode;
                        // The last timecode in list order below the new second wins. With [5, 12,
                        // 20], releasing at 15000 ms sets the pointer to 12, so the next tick
                        // shows the slide for 12; releasing at 3000 ms leaves it at 5 and the tick
                        // restores the main photo.
                        for(int timecode : slideShowTimecodes){
                            if(timecode < (seekBar.getProgress() / 1000)) {
                                nextTimecode = timecode;
                            }
                        }
                    }
                });

                timeAudio = view.findViewById(R.id.time_remaining);
                // Shows the full length before playback starts, or 0 when no player was created.
                timeAudio.setText(CalendarUtils.getFormattedTimeRemaining(audioPlayer != null ? audioPlayer.getMaxTimeMilli() : 0));
            }
        }
        else {
            // No audio media: the audio area is hidden even if the layout has one.
            audioLayout = view.findViewById(R.id.background_audio);
            if(audioLayout != null)
                audioLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the toggle match the player. A change of checked state fires the toggle listener, so a
     * player that is not playing turns a checked toggle off and goes through the pause branch.
     * Needs audioPlayer whenever btnAudio is set.
     */
    protected void toggleSoundButton() {
        if (btnAudio == null) return;
        if (audioPlayer.isPlaying()) {
            btnAudio.setChecked(true);
        } else {
            btnAudio.setChecked(false);
        }
    }

    /**
     * Stores the bar position before the image viewer replaces this screen; onResume puts it back
     * through updateAudioBarTimings.
     */
    protected void audioOnImageTouch() {
        if(audioPlayer != null && seekBar != null) {
            saveProgress = seekBar.getProgress();
        }
    }

    /**
     * Remaining time is max minus current in milliseconds: a 90000 ms track at 30000 ms shows
     * 60000 ms formatted. The label is looked up here because ticks may arrive before initAudio
     * assigns it.
     */
    protected void updateAudioTimeRemaining(int current, int max) {
        if (timeAudio == null) {
            timeAudio = view.findViewById(R.id.time_remaining);
        }

        if (timeAudio != null) {
            timeAudio.setText(CalendarUtils.getFormattedTimeRemaining(max - current));
        }
    }

    /**
     * Called from onResume: resets the bar's maximum to the track length, then moves bar and
     * player to saveProgress. Without an earlier image tap saveProgress is 0, so the player is
     * sought to the start.
     */
    public void updateAudioBarTimings(){
        if(seekBar != null && audioPlayer != null) {
            seekBar.setMax(audioPlayer.getMaxTimeMilli());
            seekBar.setProgress(saveProgress);
            updateAudioTimeRemaining(seekBar.getProgress(), seekBar.getMax());
            audioPlayer.seekTo(saveProgress);
        }
    }

    /**
     * Looks the style up by type name and applies the design steps only when one is found; the
     * style stays in classStyleDescription for the content steps and share().
     */
    @Override
    protected void initDesign(String type) {
        if(AppStructure.getInstance() != null) {
            classStyleDescription = AppStructure.getInstance().getClassStyleDescription(type);

            // Falls back to the style registered under the runtime class name.
            if (classStyleDescription == null) {
                this.classStyleDescription = AppStructure.getInstance().getClassStyleDescription(this.getClass().getName());
            }

            if (classStyleDescription != null) {
                initDesignImage(view);
                initDesignTitle(view);
                initDesignShortText(view);
                initDesignBackground(view);
                initDesignButtons(view);
                initDesignAudio(view);
                initDesignBottomBar(view);
            }
        }
    }

    /**
     * Takes the seek-bar colours and thumb file from the style, colours the remaining-time label,
     * sets the audio area background and gives the play toggle its pause and play icons.
     */
    protected void initDesignAudio(@NonNull View view) {
        if (classStyleDescription.getDescription(resourceString(R.string.poi_color_progress_bar)) != null)
            COLOR_PROGRESS = (String) classStyleDescription.getDescription(resourceString(R.string.poi_color_progress_bar));
        if (classStyleDescription.getDescription(resourceString(R.string.poi_color_progress_bar_background)) != null) {
            COLOR_BACKGROUND_PROGRESS = (String) classStyleDescription.getDescription(resourceString(R.string.poi_color_progress_bar_background));
        }
        if (classStyleDescription.getDescription(resourceString(R.string.poi_color_filter_progress_bar_thumb)) != null) {
            COLOR_FILTER_PROGRESS_THUMB = (String) classStyleDescription.getDescription(resourceString(R.string.poi_color_filter_progress_bar_thumb));
        }
        if (classStyleDescription.getDescription(resourceString(R.string.poi_file_progress_thumb)) != null) {
            FILE_PROGRESS_THUMB = (String) classStyleDescription.getDescription(resourceString(R.string.poi_file_progress_thumb));
        }

        timeAudio = view.findViewById(R.id.time_remaining);
        if (timeAudio != null && classStyleDescription.getDescription(resourceString(R.string.poi_color_audio_text_time_remaining)) != null) {
            timeAudio.setTextColor(Color.parseColor((String)classStyleDescription.getDescription(resourceString(R.string.poi_color_audio_text_time_remaining))));
        }

        audioLayout = view.findViewById(R.id.background_audio);
        if (audioLayout != null) {
            if (classStyleDescription.getDescription(resourceString(R.string.poi_background_audio)) != null) {
                // A value starting with # is a colour; any other value is taken as an image asset
                // name. The page background follows the same rule.
                if (classStyleDescription.getDescription(resourceString(R.string.poi_background_audio)).toString().startsWith("#"))
                    audioLayout.setBackground(assetManager.getColorDrawable((String) classStyleDescription.getDescription(resourceString(R.string.poi_background_audio))));
                else
                    audioLayout.setBackground(assetManager.getDrawable((String) classStyleDescription.getDescription(resourceString(R.string.poi_background_audio))));
            }
        }

        btnAudio = view.findViewById(R.id.btn_sound);
        if (btnAudio != null) {
            // Checked shows btn_pause.png and unchecked shows btn_play.png, matching the playing
            // state kept by the toggle listener.
            btnAudio.setBackgroundDrawable(assetManager.getStateListDrawable()
                    .checked("btn_pause.png")
                    .inverse("btn_play.png"));
        }
    }

    /**
     * poi_background must exist in the layout whenever the style sets a page background.
     */
    protected void initDesignBackground(@NonNull View view) {
        backgroundPOI = view.findViewById(R.id.poi_background);
        if (classStyleDescription.getDescription(resourceString(R.string.poi_bkg)) != null) {
            if (classStyleDescription.getDescription(resourceString(R.string.poi_bkg)).toString().startsWith("#"))
                backgroundPOI.setBackground(assetManager.getColorDrawable((String) classStyleDescription.getDescription(resourceString(R.string.poi_bkg))));
            else
                backgroundPOI.setBackground(assetManager.getDrawable((String) classStyleDescription.getDescription(resourceString(R.string.poi_bkg))));
        }
    }

    /**
     * Styles the previous/next bar: background and title colours are only applied when the value
     * is a # colour, the arrows load from asset images, and a false display-image flag hides both
     * POI thumbnails.
     */
    protected void initDesignBottomBar(@NonNull View view) {
        LinearLayout bottomBar = view.findViewById(R.id.poi_bottom_bar);
        if (bottomBar != null) {
            if (classStyleDescription.getDescription(resourceString(R.string.poi_bottom_bar_background)) != null) {
                if (classStyleDescription.getDescription(resourceString(R.string.poi_bottom_bar_background)).toString().startsWith("#"))
                    bottomBar.setBackgroundColor(Color.parseColor((classStyleDescription.getDescription(resourceString(R.string.poi_bottom_bar_background))).toString()));
            }

            TextView prevTitle = view.findViewById(R.id.previous_poi_title);
            TextView nextTitle = view.findViewById(R.id.next_poi_title);

            // Both title views must exist for either colour to apply.
            if (prevTitle != null && nextTitle != null) {
                if (classStyleDescription.getDescription(resourceString(R.string.poi_bottom_bar_text_color)) != null) {
                    if (classStyleDescription.getDescription(resourceString(R.string.poi_bottom_bar_text_color)).toString().startsWith("#")) {
                        prevTitle.setTextColor(Color.parseColor(
                                (classStyleDescription.getDescription(resourceString(R.string.poi_bottom_bar_text_color))).toString()));
                        nextTitle.setTextColor(Color.parseColor(
                                (classStyleDescription.getDescription(resourceString(R.string.poi_bottom_bar_text_color))).toString()));
                    }
                }
            }

            ImageView prevArrow = view.findViewById(R.id.previous_poi_arrow);
            if (prevArrow != null) {
                Glide.with(getActivity())
                        .load(assetManager.getDrawable("ic_previous_arrow.png"))
                        .into(prevArrow);
            }

            ImageView nextArrow = view.findViewById(R.id.next_poi_arrow);
            if (nextArrow != null) {
                Glide.with(getActivity())
                        .load(assetManager.getDrawable("ic_next_arrow.png"))
                        .into(nextArrow);
            }

            // An absent flag keeps the thumbnails; only an explicit false hides them.
            if (classStyleDescription.getDescription(resourceString(R.string.poi_bottom_bar_display_image)) != null
            && !(boolean)classStyleDescription.getDescription(resourceString(R.string.poi_bottom_bar_display_image))) {
                ImageView prevImage = view.findViewById(R.id.previous_poi_image);
                if (prevImage != null) {
                    prevImage.setVisibility(View.GONE);
                }
                ImageView nextImage = view.findViewById(R.id.next_poi_image);
                if (nextImage != null) {
                    nextImage.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Positions the image container against the button column. The cast requires RelativeLayout
     * layout params, so the container's parent must be a RelativeLayout.
     */
    protected void initDesignButtons(@NonNull View view) {
        ConstraintLayout imageContainer = view.findViewById(R.id.poi_image_container);

        if (imageContainer != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imageContainer.getLayoutParams();

            // With overlap disabled the image ends where the button container starts, so the
            // buttons sit beside it; otherwise it stretches to the parent's end and the buttons
            // lie over it. If overlap is disabled but the button container is missing, no rule is
            // added.
            if (classStyleDescription.getDescription(resourceString(R.string.poi_disable_button_overlap)) != null && (boolean)classStyleDescription.getDescription(resourceString(R.string.poi_disable_button_overlap))) {
                View buttonContainer = view.findViewById(R.id.button_container);
                if (buttonContainer != null) {
                    layoutParams.addRule(RelativeLayout.START_OF, R.id.button_container);
                    imageContainer.setLayoutParams(layoutParams);
                }
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                imageContainer.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Scale type from the style integer: 1 is FIT_CENTER, 2 is FIT_START, any other value or no
     * value is CENTER_CROP.
     */
    protected void initDesignImage(@NonNull View view) {
        imagePOI = view.findViewById(R.id.poi_image);
        if (imagePOI != null && classStyleDescription.getDescription(resourceString(R.string.poi_int_image_scale_type)) != null) {
            switch ((Integer) (classStyleDescription.getDescription(resourceString(R.string.poi_int_image_scale_type)))) {
                case 1:
                    imagePOI.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    break;
                case 2:
                    imagePOI.setScaleType(ImageView.ScaleType.FIT_START);
                    break;
                default:
                    imagePOI.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    break;
            }
        } else if (imagePOI != null && classStyleDescription.getDescription(resourceString(R.string.poi_int_image_scale_type)) == null) {
            imagePOI.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /**
     * The font is only set for a non-empty name; the size always starts from 14 and goes through
     * the app's font-size correction.
     */
    protected void initDesignShortText(@NonNull View view) {
        shortTextPOI = view.findViewById(R.id.poi_short_text);
        if (shortTextPOI != null) {
            if (classStyleDescription.getDescription(resourceString(R.string.poi_font_short_text)) != null &&
                    !classStyleDescription.getDescription(resourceString(R.string.poi_font_short_text)).equals("")) {
                shortTextPOI.setTypeface(assetManager.getTypeFace(((String) classStyleDescription.getDescription(resourceString(R.string.poi_font_short_text)))));
            }
            if (classStyleDescription.getDescription(resourceString(R.string.poi_color_short_text)) != null) {
                shortTextPOI.setTextColor(Color.parseColor(((String) classStyleDescription.getDescription(resourceString(R.string.poi_color_short_text)))));
            }
            shortTextPOI.setTextSize(Utils.getCorrectedDefaultFontSize(14, AppStructure.getInstance()));
        }
    }

    protected void initDesignTitle(@NonNull View view) {
        titlePOI = view.findViewById(R.id.poi_title);
        if (titlePOI != null) {
            if (classStyleDescription.getDescription(resourceString(R.string.poi_font_title)) != null &&
                    !classStyleDescription.getDescription(resourceString(R.string.poi_font_title)).equals("")) {
                titlePOI.setTypeface(assetManager.getTypeFace((String) classStyleDescription.getDescription(resourceString(R.string.poi_font_title))));
            }
            if (classStyleDescription.getDescription(resourceString(R.string.poi_color_title)) != null) {
                titlePOI.setTextColor(Color.parseColor((String) classStyleDescription.getDescription(resourceString(R.string.poi_color_title))));
            }
            // The title size starts from 16 and goes through the app's title-size correction.
            titlePOI.setTextSize(Utils.getCorrectedTitleFontSize(16, AppStructure.getInstance()));

            // Global font title applied on titlePOI (override POI font)
            if (classStyleDescription.getDescription(resourceString(R.string.app_global_title_font)) != null) {
                // Set after the POI title font, so a global title font replaces it.
                String globalTitleFont = (String) classStyleDescription.getDescription(resourceString(R.string.app_global_title_font));
                titlePOI.setTypeface(assetManager.getTypeFace(globalTitleFont));
            }
        }
    }

    /**
     * Parses slideshow timecodes from the POI extras, a comma-separated list whose first entry is
     * slideshow followed by mediaIdx:seconds pairs. "slideshow,41:5,42:12" gives timecodes [5,
     * 12], the map 5 to 41 and 12 to 42, and both pointers at 5.
     */
    protected void initContentValueAudioSlideShow(){
        if(restrictedTourPOI.extras != null){
            String extras = restrictedTourPOI.extras;
            String[] tags = extras.split(",");
            // Map and list are emptied whenever extras exist, even if the first entry is not
            // slideshow; the two pointers are not reset here.
            slideShowAssociativeMap = new HashMap<>();
            slideShowTimecodes = new ArrayList<>();
            // Only extras whose first entry is exactly slideshow are parsed.
            if(tags[0].equals("slideshow")) {
                for (String tag : tags) {
                    if(!tag.equals("slideshow")) {
                        String[] slideShowTag = tag.split(":");
                        // A tag without ":" has no second part and is skipped.
                        if (slideShowTag.length > 1 && slideShowTag[0].matches("[0-9]+") && slideShowTag[1].matches("[0-9]+")) {
                            // Entries are not trimmed, so " 42:12" with a leading space fails the
                            // digit test and is skipped. A repeated timecode is listed twice but
                            // maps to the later media.
                            slideShowTimecodes.add(Integer.valueOf(slideShowTag[1]));
                            slideShowAssociativeMap.put(Integer.valueOf(slideShowTag[1]), Integer.valueOf(slideShowTag[0]));
                            // The pointers only take a value while still 0, so a first pair at
                            // second 0 leaves them at 0 and the next pair sets them.
                            if (nextTimecode == 0)
                                nextTimecode = Integer.valueOf(slideShowTag[1]);
                            if (firstTimecode == 0)
                                firstTimecode = Integer.valueOf(slideShowTag[1]);
                        }
                    }
                }
            }
        }

    }

    /**
     * Resolves the POI to show: a RestrictedTourPOI passed directly in the arguments, or one built
     * from the view controller's POI and tour indexes. Without arguments restrictedTourPOI keeps
     * its current value.
     */
    protected void initContentValueBundle() {
        // Derived from the tour count: 3 tours give "FAV/12288".
        KEY = "FAV/" + (AppContent.getInstance().getTours().size() * 4096);

        Bundle bundle = getArguments();
        if (bundle != null) {
            restrictedTourPOI = (RestrictedTourPOI) bundle.getSerializable("extra_restricted_tour_poi");
            // The view-controller path runs only when no ready POI was passed.
            if (restrictedTourPOI == null) {
                viewController = (ViewControllerDescription) bundle.getSerializable("extra_view_controller");
                // The tour index comes from global_tour_idx, or from global_tour when that key is
                // absent; the int cast needs the chosen value to be present.
                int tour_idx = viewController.getDescription(getString(R.string.global_tour_idx)) != null
                        ? (int) viewController.getDescription(getString(R.string.global_tour_idx))
                        : (int) viewController.getDescription(getString(R.string.global_tour));
                // The view controller must hold the POI index; a missing value fails the int cast.
                int poi_idx = (int) viewController.getDescription(getString(R.string.poi_poi_idx));
                POI poi = AppContent.getInstance().getPOI(poi_idx);
                restrictedTourPOI = new RestrictedTourPOI(poi, tour_idx);
            }
        }
    }

    /**
     * Sets up each action button the layout has: shown and wired when the POI has matching
     * content, hidden otherwise. The visibility decided here is what startAnimation later
     * animates.
     */
    protected void initContentValueButtons(@NonNull View view) {
        btnAdditionalImages = view.findViewById(R.id.poi_button_additional_media);
        if (btnAdditionalImages != null) {
            // The gallery button needs at least one additional media.
            if (restrictedTourPOI.additionalMediasCount() > 0) {
                // With the slideshow style on, the pager shows the extra images inline, so the
                // gallery button is hidden.
                if (classStyleDescription != null
                                && classStyleDescription.getDescription(getString(R.string.poi_display_slideshow)) != null
                                && (Boolean) classStyleDescription.getDescription(getString(R.string.poi_display_slideshow))) {
                    btnAdditionalImages.setVisibility(View.GONE);
                } else {
                    btnAdditionalImages.setBackground(Utils.getIconStateList("player_slideshow.png", "", assetManager));
                    btnAdditionalImages.setVisibility(View.VISIBLE);
                    btnAdditionalImages.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_GALLERY));
                    btnAdditionalImages.setOnClickListener(view1 -> ((MainActivity) Objects.requireNonNull(requireActivity())).replaceFragment(StructureManager.getMediaPagerViewController(requireActivity().getApplicationContext()), restrictedTourPOI));
                }
            } else
                btnAdditionalImages.setVisibility(View.GONE);
        }

        btnMap = view.findViewById(R.id.poi_button_map);
        // viewController is only read when the POI was built from the view-controller arguments;
        // a POI passed directly keeps initFromMap false.
        if (viewController != null && viewController.getDescription("initFromMap") != null)
            initFromMap = (boolean)viewController.getDescription("initFromMap");
        // Map points are required, and the button stays hidden when the screen was opened from the
        // map.
        if (btnMap != null) {
            if (restrictedTourPOI.map_points.size() > 0 && !initFromMap) {
                // The map comes from the POI's tour; the button is hidden when the tour or its map
                // cannot be found, even with map points.
                if (AppContent.getInstance().getTour(restrictedTourPOI.tour_idx) != null && AppContent.getInstance().getMap(AppContent.getInstance().getTour(restrictedTourPOI.tour_idx).map_idx) != null) {
                    final Map map = AppContent.getInstance().getMap(AppContent.getInstance().getTour(restrictedTourPOI.tour_idx).map_idx);
                    btnMap.setBackground(Utils.getIconStateList("player_map.png", "", assetManager));
                    btnMap.setVisibility(View.VISIBLE);
                    btnMap.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_MAP));
                    btnMap.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A map whose media role is a 360 panorama opens the panorama viewer;
                            // any other map opens the map controller with the map's engine.
                            if (map.media_role.role == Media.MediaRoleType.MediaRolePanorama360) {
                                ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getPanoramaViewController(getActivity().getApplicationContext(), restrictedTourPOI.title, restrictedTourPOI.tour_idx, restrictedTourPOI.idx));
                            } else {
                                ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getMapViewController(getActivity().getApplicationContext(), map.getEngine(), restrictedTourPOI.title, restrictedTourPOI.tour_idx, restrictedTourPOI.idx));
                            }
                        }
                    });
                } else {
                    btnMap.setVisibility(View.GONE);
                }
            } else {
                btnMap.setVisibility(View.GONE);
            }
        }

        btnLongText = view.findViewById(R.id.poi_button_long_text);
        if (btnLongText != null) {
            // The long-text, video, URL and secondary URL buttons each appear only when the POI
            // has that content; a null or empty text or URL hides the button.
            if (restrictedTourPOI.long_text != null && restrictedTourPOI.long_text.length() > 0) {
                btnLongText.setBackground(Utils.getIconStateList("player_transcript.png", "", assetManager));
                btnLongText.setVisibility(View.VISIBLE);
                btnLongText.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_TRANSCRIPT));
                btnLongText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchLongText();
                    }
                });
            } else {
                btnLongText.setVisibility(View.GONE);
            }
        }

        btnVideo = view.findViewById(R.id.poi_button_video);
        if (btnVideo != null) {
            if (restrictedTourPOI.mainVideo() != null) {
                btnVideo.setBackground(Utils.getIconStateList("player_video.png", "", assetManager));
                btnVideo.setVisibility(View.VISIBLE);

                btnVideo.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_VIDEO));
                btnVideo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The analytics event is sent before the video controller replaces this
                        // screen.
                        AnalyticsUtils.get().sendMediaOpen(restrictedTourPOI.mainVideo().idx + "", "video");
                        ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getVideoViewController(getActivity().getApplicationContext(), restrictedTourPOI.title, restrictedTourPOI.mainVideo().filename));

                    }
                });
            } else {
                btnVideo.setVisibility(View.GONE);
            }
        }

        btnUrl = view.findViewById(R.id.poi_button_url);
        if (btnUrl != null) {
            if (restrictedTourPOI.button_url != null && restrictedTourPOI.button_url.length() > 0) {
                btnUrl.setBackground(Utils.getIconStateList("player_generic.png", "", assetManager));
                btnUrl.setVisibility(View.VISIBLE);
                btnUrl.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_ADDITIONAL_URL));
                btnUrl.setOnClickListener(view1 -> {
                    AnalyticsUtils.get().sendUrlOpen(restrictedTourPOI.button_url);
                    try {
                        // The button URL is routed through UrlManager. Only the audio, video and
                        // view controller callbacks act. A malformed URL is only printed.
                        UrlManager.Companion.onUrlCall(getActivity(), new URI(restrictedTourPOI.button_url), restrictedTourPOI.title, true, new UrlInterface() {
                            @Override
                            public void onStartAudio(@Nullable String audioPath) {
                                if (audioPath != null) {
                                    // A null path resumes this screen's player. A given path
                                    // starts a separate player that this fragment keeps, so the
                                    // next one or leaving the screen stops it.
                                    if (secondAudioPlayer != null)
                                        secondAudioPlayer.pause();
                                    secondAudioPlayer = new SMAAudioPlayer(assetManager, audioPath, new SMAAudioPlayerListener() {
                                        @Override
                                        public void onSongProgress(int current_timing, int audioMaxTime) {
                                        }

                                        @Override
                                        public void onSongFinish(int current_timing) {
                                        }
                                    });
                                    secondAudioPlayer.start();
                                } else if (audioPath == null && audioPlayer != null) {
                                    audioPlayer.start();
                                }
                            }

                            @Override
                            public void onStartVideo(@Nullable String videoPath) {
                                if (videoPath == null) {
                                    if (restrictedTourPOI.mainVideo() != null) {
                                        ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getVideoViewController(getActivity(), restrictedTourPOI.title, restrictedTourPOI.mainVideo().filename));
                                    }
                                } else {
                                    String parsedVideopath = videoPath.replace(assetManager.getExternalPrivateStorageSuffix(), "")
                                            .replace(assetManager.getExternalPublicStorageSuffix(), "")
                                            .replace(assetManager.getAssetsSuffix(), "")
                                            .replace(assetManager.getExtensionDirectory(),"")
                                            .replace("file://", "");

                                    ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getVideoViewController(getActivity(), restrictedTourPOI.title, parsedVideopath));
                                }
                            }

                            @Override
                            public void onStartDefaultAction() {

                            }

                            @Override
                            public void onLaunchMap() {

                            }

                            @Override
                            public void onLaunchSlideshow() {

                            }

                            @Override
                            public void onLaunchRelatedPois() {

                            }

                            @Override
                            public void onLaunchTranscript() {

                            }

                            @Override
                            public void onLaunchPoi(int poiId) {

                            }

                            @Override
                            public void onStartMediaImage() {

                            }

                            @Override
                            public void onLaunchExternalWebPage() {

                            }

                            @Override
                            public void onLaunchViewController(int idx) {
                                // View-controller links are handed to ViewControllerUrlInterface
                                // together with this fragment.
                                new ViewControllerUrlInterface(POIBaseFragment.this).onLaunchViewController(idx);
                            }

                            @Override
                            public void onSkipIntroduction() {

                            }
                        });
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                });
            } else {
                btnUrl.setVisibility(View.GONE);
            }
        }
        btnSecondaryUrl = view.findViewById(R.id.poi_button_secondary_url);
        if (btnSecondaryUrl != null) {
            if (restrictedTourPOI.button_url_2 != null && restrictedTourPOI.button_url_2.length() > 0) {
                btnSecondaryUrl.setBackground(Utils.getIconStateList("player_secondary_url.png", "", assetManager));
                btnSecondaryUrl.setVisibility(View.VISIBLE);
                btnSecondaryUrl.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_ADDITIONAL_URL));
                // Here only the view controller callback acts, besides the actions UrlManager
                // performs itself.
                btnSecondaryUrl.setOnClickListener(view1 -> {
                    AnalyticsUtils.get().sendUrlOpen(restrictedTourPOI.button_url_2);
                    try {
                        UrlManager.Companion.onUrlCall(getActivity(),
                                new URI(restrictedTourPOI.button_url_2), restrictedTourPOI.title, true,
                                new UrlInterface() {
                                    @Override
                                    public void onStartMediaImage() { }
                                    @Override
                                    public void onStartAudio(@Nullable String audioPath) { }
                                    @Override
                                    public void onLaunchSlideshow() { }
                                    @Override
                                    public void onLaunchRelatedPois() { }
                                    @Override
                                    public void onLaunchPoi(int idx) { }
                                    @Override
                                    public void onLaunchMap() { }
                                    @Override
                                    public void onLaunchExternalWebPage() { }
                                    @Override
                                    public void onLaunchTranscript() { }
                                    @Override
                                    public void onStartDefaultAction() { }
                                    @Override
                                    public void onStartVideo(@Nullable String videoPath) { }
                                    @Override
                                    public void onLaunchViewController(int idx) { new ViewControllerUrlInterface(POIBaseFragment.this).onLaunchViewController(idx); }
                                    @Override
                                    public void onSkipIntroduction() { }
                                });
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                });
            } else {
                btnSecondaryUrl.setVisibility(View.GONE);
            }
        }

        btnFavorite = view.findViewById(R.id.poi_button_favorite);
        if (btnFavorite != null){
            // Favourites are keyed by tour index and POI index, so tour 3 and POI 17 give "3:17"
            // and the same POI in two tours has two entries.
            if (Favorites.isPoiFavorite(getActivity().getApplicationContext(), restrictedTourPOI.tour_idx + ":" + restrictedTourPOI.idx)) {
                btnFavorite.setBackground(Utils.getIconStateList("player_bookmark_selected.png", "", assetManager));
            } else {
                btnFavorite.setBackground(Utils.getIconStateList("player_bookmark.png", "", assetManager));
            }

            // A POI-level player flag shows the button even when favourites are off app-wide;
            // otherwise the button is hidden only when the app structure exists and has favourites
            // disabled.
            if (AppContent.getInstance() != null && AppContent.getInstance().getPOI(restrictedTourPOI.idx).isPlayerFavoritesEnabled()) {
                btnFavorite.setVisibility(View.VISIBLE);
            } else if (AppStructure.getInstance() != null && !AppStructure.getInstance().isFavoritesEnabled()) {
                btnFavorite.setVisibility(View.GONE);
            } else {
                btnFavorite.setVisibility(View.VISIBLE);
            }

            btnFavorite.setContentDescription("Add the POI to favorites");
            // Each tap re-reads the stored state and flips it, updating the icon to match.
            btnFavorite.setOnClickListener(view1 -> {
                if (Favorites.isPoiFavorite(getActivity().getApplicationContext(), restrictedTourPOI.tour_idx + ":" + restrictedTourPOI.idx)) {
                    Favorites.removePoiAsFavorite(getActivity().getApplicationContext(), restrictedTourPOI.tour_idx + ":" + restrictedTourPOI.idx);
                    btnFavorite.setBackground(Utils.getIconStateList("player_bookmark.png", "", assetManager));
                } else {
                    Favorites.addPoiAsFavorite(getActivity().getApplicationContext(), restrictedTourPOI.tour_idx + ":" + restrictedTourPOI.idx);
                    btnFavorite.setBackground(Utils.getIconStateList("player_bookmark_selected.png", "", assetManager));
                }
            });
        }

        btnRelatedPoi = view.findViewById(R.id.poi_button_related_poi);
        if (btnRelatedPoi != null) {
            if (restrictedTourPOI.related_pois_idx != null && restrictedTourPOI.related_pois_idx.size() > 0) {
                btnRelatedPoi.setBackground(Utils.getIconStateList("player_more.png", "", assetManager));
                btnRelatedPoi.setVisibility(View.VISIBLE);
                btnRelatedPoi.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_SONS));
                btnRelatedPoi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The outer check guarantees at least one entry, so this branch handles
                        // exactly one related POI and opens it directly; more open the related-POI
                        // list.
                        if (restrictedTourPOI.related_pois_idx.size() <= 1) {
                            POI poi = AppContent.getInstance().getPOI(restrictedTourPOI.related_pois_idx.get(0));
                            RestrictedTourPOI restrictedTourPOI;
                            // A related POI on a map opens in the tour of that map; otherwise it
                            // keeps the current tour.
                            if (poi.getMapIdx() != null) {
                                Map map = AppContent.getInstance().getMap(poi.getMapIdx());
                                Tour tour = map.getTour();
                                restrictedTourPOI = new RestrictedTourPOI(poi, tour.idx);
                            } else {
                                restrictedTourPOI = new RestrictedTourPOI(poi, POIBaseFragment.this.restrictedTourPOI.tour_idx);
                            }
                            ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getPOIViewController(getActivity(), restrictedTourPOI.title, restrictedTourPOI.player_type, restrictedTourPOI.tour_idx, restrictedTourPOI.idx));
                        } else {
                            ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getListRelatedPOIViewController(getActivity().getApplicationContext(), restrictedTourPOI.tour_idx, restrictedTourPOI.title, restrictedTourPOI.related_pois_idx, 1));
                        }
                    }
                });
            } else {
                btnRelatedPoi.setVisibility(View.GONE);
            }
        }

        btnShare = view.findViewById(R.id.poi_button_share);
        if(btnShare != null){
            btnShare.setBackground(Utils.getIconStateList("player_share.png", "", assetManager));
            // Visibility is decided by initShare, not here. From Android 6 on, storage permissions
            // are requested while read access is denied and sharing continues in
            // onRequestPermissionsResult; earlier versions share at once.
            btnShare.setOnClickListener(btnShare -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (getContext().checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_DENIED) {
                        requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, STORAGE_PERMISSION_SHARE_REQUEST_CODE);
                    } else {
                        share();
                    }
                } else {
                    share();
                }
            });
        }
    }

    /**
     * Shows the main photo, or hides the image view when the POI has none. A tap saves the audio
     * position first, so onResume can restore it after the image viewer closes.
     */
    protected void initContentValueImage(@NonNull View view) {
        imagePOI = view.findViewById(R.id.poi_image);
        if (imagePOI != null) {
            if (restrictedTourPOI.mainPhoto() != null) {
                SMADrawable drawable = assetManager.getDrawable(Utils.getImageNameToLoad(restrictedTourPOI.mainPhoto().filename, 3, assetManager));
                Glide.with(getActivity().getApplicationContext())
                        .load(drawable)
                        .into(imagePOI);

                imagePOI.setOnClickListener(imagePOI -> {
                    AnalyticsUtils.get().sendMediaOpen(restrictedTourPOI.mainPhoto().idx + "", "image");
                    audioOnImageTouch();
                    ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getMediaImageViewController(getActivity().getApplicationContext(), restrictedTourPOI.title, restrictedTourPOI.mainPhoto().idx));
                });
                imagePOI.setVisibility(View.VISIBLE);
            } else {
                imagePOI.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaces the main image with a pager of the POI's images when the style turns the slideshow
     * on. It returns early when the pager is absent, the slideshow is off or the pager is already
     * visible, so a repeated call adds no pages or indicator dots.
     */
    protected void initContentValuePager(@NonNull View view) {
        if (classStyleDescription != null && classStyleDescription.getDescription(getString(R.string.poi_display_slideshow)) != null) {
            displaySlideshow = (boolean) classStyleDescription.getDescription(getString(R.string.poi_display_slideshow));
        }
        pagerImageGalleryPOI = view.findViewById(R.id.poi_pager);

        if(pagerImageGalleryPOI != null && displaySlideshow && pagerImageGalleryPOI.getVisibility() != View.VISIBLE){
            if(imagePOI != null)
                imagePOI.setVisibility(View.GONE);
            pagerImageGalleryPOI.setVisibility(View.VISIBLE);
        } else { return; }

        // Initialize images
        List<Fragment> fragments = new ArrayList<>();
        // Every image media except those in the list role becomes one page, in the order of the
        // POI's media roles.
        for (Media.MediaRole media : restrictedTourPOI.medias_roles) {
            if (media.media.media_category == Media.MediaCategory.MediaCategoryImage && media.role != Media.MediaRoleType.MediaRoleList) {
                try {
                    // The offset is the page index this image gets.
                    final int offset = fragments.size();
                    MediaImageFragment mediaImageFragment = new MediaImageFragment();
                    Bundle bundle = new Bundle();
                    // The scale-type value is cast to int when the style has it; otherwise 0.
                    bundle.putSerializable("extra_view_controller", StructureManager.getImageViewController(requireActivity().getApplicationContext(), null, media.media_idx, false, false,
                            classStyleDescription != null && classStyleDescription.getDescription(resourceString(R.string.poi_int_image_scale_type)) != null ? (int)classStyleDescription.getDescription(resourceString(R.string.poi_int_image_scale_type)) : 0));
                    bundle.putInt("extra_app_session_idx", appSessionIdx);
                    if (!displaySlideshow)
                        mediaImageFragment.setMediaImageListener(idx -> {
                            ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getMediaPagerViewController(getActivity(), offset, false), restrictedTourPOI);
                        });
                    mediaImageFragment.setArguments(bundle);
                    fragments.add(mediaImageFragment);
                } catch (Fragment.InstantiationException e) {
                    e.printStackTrace();
                }
            }
        }

        // The pages are child fragments of this fragment; onDestroyView empties the pager.
        pagerImageGalleryPOI.fragmentManager(getChildFragmentManager())
                .setFragments(fragments)
                .create();

        // Pager indicator
        LinearLayout linearLayout = view.findViewById(R.id.page_indicator_container);

        final List<ImageView> circleList = new ArrayList<ImageView>();

        if (linearLayout != null) {
            // The indicator container is only made visible for more than one page, though a dot is
            // created for every page.
            if (fragments.size() > 1)
                linearLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < fragments.size(); ++i) {
                ImageView circle = new ImageView(getContext());
                // Dots are 20 by 20 pixels with 5 px side margins; the first starts selected.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
                params.leftMargin = 5;
                params.rightMargin = 5;
                circle.setLayoutParams(params);
                if (i == 0) {
                    circle.setBackgroundResource(R.drawable.circle_selected);
                } else {
                    circle.setBackgroundResource(R.drawable.circle);
                }
                circleList.add(circle);
                linearLayout.addView(circle);
            }
        }

        pagerImageGalleryPOI.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Selecting page i marks dot i and clears the rest.
                if (circleList.size() > 0) {
                    for (int y = 0; y < circleList.size(); ++y) {
                        ImageView circle = circleList.get(y);
                        if (y == i) {
                            circle.setBackgroundResource(R.drawable.circle_selected);
                        } else {
                            circle.setBackgroundResource(R.drawable.circle);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Renders the short text as HTML from a template with %shorttext% and %css% filled in, handles
     * taps on its links, and hides poi_content afterwards.
     */
    protected void initContentValueShortText(@NonNull View view) {
        shortTextPOI = view.findViewById(R.id.poi_short_text);
        shortTextPOIHtml = view.findViewById(R.id.poi_short_text_html);
        if (shortTextPOI != null && shortTextPOIHtml != null) {
            // Both text views must exist; an empty short text leaves the screen as it is.
            if (restrictedTourPOI.short_text.isEmpty()) {
                return;
            }

            InputStream inputStream = assetManager.getInputStream("template_shorttext_smartguide.html");
            String html = "";
            if (inputStream != null) {
                // A missing template leaves html empty, and the css replacement then has nothing
                // to act on.
                html = Utils.getStringFromInputStream(inputStream).replace("%shorttext%", restrictedTourPOI.short_text);
            }
            InputStream cssInputStream = assetManager.getInputStream("template.css");
            if (cssInputStream != null) {
                String css = Utils.getStringFromInputStream(cssInputStream);
                html = html.replace("%css%", css);
            }

            shortTextPOIHtml.loadTemplate(html, assetManager, new SMAWebViewListener() {
                @Override
                public void onUrlCall(String url, boolean shouldLoadInWebview) throws URISyntaxException {
                    // A link tap pauses the main player and resets the toggle before the URL is
                    // handled.
                    if (audioPlayer != null) {
                        audioPlayer.pause();
                        toggleSoundButton();
                    }

                    UrlManager.Companion.onUrlCall(getActivity(), new URI(url), restrictedTourPOI.title, true, new UrlInterface() {

                        @Override
                        public void onStartDefaultAction() {
                        }

                        @Override
                        public void onStartAudio(@Nullable String filePath) {
                            if (filePath != null) {
                                if (secondAudioPlayer != null)
                                    secondAudioPlayer.pause();
                                secondAudioPlayer = new SMAAudioPlayer(assetManager, filePath, new SMAAudioPlayerListener() {
                                    @Override
                                    public void onSongProgress(int current_timing, int audioMaxTime) { }
                                    @Override
                                    public void onSongFinish(int current_timing) { }
                                });
                                secondAudioPlayer.start();
                            } else if (filePath == null && audioPlayer != null) {
                                audioPlayer.start();
                            }
                        }
                        @Override
                        public void onStartVideo(@Nullable String videoPath) {
                            if (videoPath == null) {
                                if (restrictedTourPOI.mainVideo() != null) {
                                    ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getVideoViewController(getActivity(), restrictedTourPOI.title, restrictedTourPOI.mainVideo().filename));
                                }
                            } else {
                                String parsedVideopath = videoPath.replace(assetManager.getExternalPrivateStorageSuffix(), "")
                                        .replace(assetManager.getExternalPublicStorageSuffix(), "")
                                        .replace(assetManager.getAssetsSuffix(), "")
                                        .replace(assetManager.getExtensionDirectory(),"")
                                        .replace("file://", "");
                                ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getVideoViewController(getActivity(), restrictedTourPOI.title, parsedVideopath));
                            }
                        }
                        @Override
                        public void onLaunchMap() {
                            // Needs the POI's tour and its map to exist.
                            final Map map = AppContent.getInstance().getMap(AppContent.getInstance().getTour(restrictedTourPOI.tour_idx).map_idx);
                            ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getMapViewController(getActivity(), map.getEngine(), restrictedTourPOI.title, restrictedTourPOI.tour_idx, restrictedTourPOI.idx));
                        }
                        @Override
                        public void onLaunchSlideshow() {
                            ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getMediaPagerViewController(getActivity()), restrictedTourPOI);
                        }
                        @Override
                        public void onLaunchRelatedPois() {
                            // An empty list does nothing; one related POI opens directly, several
                            // open the list.
                            if (restrictedTourPOI.related_pois_idx.size() > 0) {
                                if (restrictedTourPOI.related_pois_idx.size() == 1) {
                                    POI poi = AppContent.getInstance().getPOI(restrictedTourPOI.related_pois_idx.get(0));
                                    RestrictedTourPOI poi_rt;
                                    if (poi.getMapIdx() != null) {
                                        Tour tour = AppContent.getInstance().getTour(restrictedTourPOI.tour_idx);
                                        poi_rt = new RestrictedTourPOI(poi, tour.idx);
                                    } else {
                                        poi_rt = new RestrictedTourPOI(poi, restrictedTourPOI.tour_idx);
                                    }
                                    ((MainActivity) getActivity()).replaceFragment(StructureManager.getPOIViewController(getActivity(), poi_rt.title, poi_rt.player_type, poi_rt.tour_idx, poi_rt.idx));

                                } else {
                                    ((MainActivity) getActivity()).replaceFragment(StructureManager.getListRelatedPOIViewController(getActivity(), restrictedTourPOI.tour_idx, restrictedTourPOI.title, restrictedTourPOI.related_pois_idx, 1));
                                }
                            }
                        }
                        @Override
                        public void onLaunchTranscript() {
                            launchLongText();
                        }
                        @Override
                        public void onLaunchPoi(int poiIdx) {
                            // The catch logs the outer url string, not the int argument.
                            try {
                                // A POI opened from a link is always given tour index 0.
                                POI poi = AppContent.getInstance().getPOI(poiIdx);
                                ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getPOIViewController(getActivity().getApplicationContext(), poi.title, poi.player_type, 0, poi.idx));
                                return;
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "parse exception : wrong format exception : " + url);
                                LoggerFactory.getLogger(POIBaseFragment.class).error("parse exception : wrong format exception : " + url);
                            }
                        }
                        @Override
                        public void onStartMediaImage() {
                            AnalyticsUtils.get().sendMediaOpen(restrictedTourPOI.mainPhoto().idx + "", "image");
                            ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getMediaImageViewController(requireActivity().getApplicationContext(), restrictedTourPOI.title, restrictedTourPOI.mainPhoto().idx));
                        }
                        @Override
                        public void onLaunchExternalWebPage() { }
                        @Override
                        public void onLaunchViewController(int viewControllerIdx) { new ViewControllerUrlInterface(POIBaseFragment.this).onLaunchViewController(viewControllerIdx); }
                        @Override
                        public void onSkipIntroduction() { }
                    });
                }
                @Override
                public void onUrlLoadProgress(int progress, int max) { }
            });

            // The HTML view takes the place of poi_content, which is hidden once the template is
            // loaded.
            if (view.findViewById(R.id.poi_content) != null)
                view.findViewById(R.id.poi_content).setVisibility(View.GONE);
        }
    }

    /**
     * Pauses the main player, unchecks the toggle and turns off the proximity wake lock. When the
     * toggle was checked, unchecking runs the toggle listener, which also releases the headset
     * listener; only when the view is already gone is that listener released directly.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioPlayer != null) {
            audioPlayer.pause();
        }

        if (view != null){
            btnAudio = view.findViewById(R.id.btn_sound);
            if (btnAudio != null)
                btnAudio.setChecked(false);
        } else if (AppStructure.getInstance().getDisableSpeakersSound() && headsetManager != null)
            headsetManager.unregisterNoisyListener();

        if (proximityWakeLock != null)
            proximityWakeLock.disableProximityWakeLock();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (secondAudioPlayer != null)
            secondAudioPlayer.pause();
        // Views are dropped so the fragment keeps no reference to the destroyed layout; the next
        // initContentViews looks them up again.
        view = null;
        audioLayout = null;
        backgroundPOI = null;
        btnAdditionalImages = null;
        btnMap = null;
        btnLongText = null;
        btnVideo = null;
        btnRelatedPoi = null;
        btnUrl = null;
        coverflowGallery = null;
        btnAudio = null;
        seekBar = null;
        timeAudio = null;
        imagePOI = null;

        // The pager's child fragments are removed with it.
        if (pagerImageGalleryPOI != null)
            pagerImageGalleryPOI.setFragments(new ArrayList<>());

        titlePOI = null;
        shortTextPOI = null;
        shortTextPOIHtml = null;

        if (soundManagerView != null)
            soundManagerView.destroy();
    }

    /**
     * Pauses the main player when the fragment stops being visible to the user; btnAudio must
     * exist whenever the player is playing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisible = isVisibleToUser;

        if (!isVisible && audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pause();
            btnAudio.setChecked(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Appending "" turns a null title into the text null.
        AnalyticsUtils.get().sendOpenPOIEvent(restrictedTourPOI.title + "");
        // Restores the audio bar and player position saved before the image viewer opened.
        updateAudioBarTimings();
    }

    /**
     * Handles the answer to the storage request made by the share button. Results come in the
     * order requested, so grantResults[0] is the write permission; sharing goes ahead only when it
     * is granted, otherwise a toast explains why.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STORAGE_PERMISSION_SHARE_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                share();
            } else {
                Toast.makeText(getActivity().getApplicationContext(), "Storage access is needed in order to share the POI image.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The share button is shown when the POI enables sharing, else when the view controller's
     * shareable flag is true, else when the style's allShareable flag is true; otherwise it is
     * hidden. The layout must contain poi_button_share.
     */
    public void initShare(@NonNull View view) {
        if (AppContent.getInstance().getPOI(restrictedTourPOI.idx).isPlayerShareableEnabled()) {
            view.findViewById(R.id.poi_button_share).setVisibility(View.VISIBLE);
        } else if (viewController != null && viewController.getDescription("shareable") != null && (boolean) (viewController.getDescription("shareable"))) {
            view.findViewById(R.id.poi_button_share).setVisibility(View.VISIBLE);
        } else if (classStyleDescription != null && classStyleDescription.getDescription("allShareable") != null && (boolean) (classStyleDescription.getDescription("allShareable"))) {
            view.findViewById(R.id.poi_button_share).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.poi_button_share).setVisibility(View.GONE);
        }
    }

    /**
     * Builds an ACTION_SEND intent from up to four parts, each switched by a flag read from the
     * view controller first and the style second: title (on by default), short text (off), URL
     * (off) and the main photo (on). Nothing is shared when the POI has no main photo, even in
     * text-only mode.
     */
    public void share() {
        if (restrictedTourPOI == null || restrictedTourPOI.mainPhoto() == null) return;

        // Stays 0 or becomes 2 once the media part is enabled; any non-zero value selects text
        // with image.
        int sendMode = 0; // 0 = text only, otherwise text and image

        Intent intentShareSend = new Intent();

        intentShareSend.setAction(Intent.ACTION_SEND);
        String content_text = "";

        // ---------------------------------------------------------------------------------------------------------
        // Title
        {
            Object object = null;
            Boolean optional = true;

            // The view controller's flag wins over the style's; without either the default above
            // stands.
            if (viewController != null && viewController.getDescription(getString(R.string.poi_allow_share_title)) != null) {
                object = viewController.getDescription(getString(R.string.poi_allow_share_title));
                optional = (Boolean) object;
            } else if (classStyleDescription != null && classStyleDescription.getDescription(resourceString(R.string.poi_allow_share_title)) != null) {
                object = classStyleDescription.getDescription(resourceString(R.string.poi_allow_share_title));
                optional = (Boolean) object;
            }

            String serverValue = null;

            // An override string replaces the POI title; an empty override counts as none.
            if (viewController != null && viewController.getDescription(getString(R.string.poi_share_title)) != null) {
                serverValue = (String) viewController.getDescription(getString(R.string.poi_share_title));
            } else if (classStyleDescription != null && classStyleDescription.getDescription(resourceString(R.string.poi_share_title)) != null) {
                serverValue = (String) classStyleDescription.getDescription(resourceString(R.string.poi_share_title));
            }

            if (optional == null || optional == true) {
                if (serverValue == null || serverValue.isEmpty()) {
                    content_text += restrictedTourPOI.title;
                } else {
                    content_text += serverValue;
                }
            }
        }
        // ---------------------------------------------------------------------------------------------------------
        // Text
        {
            Object object = null;
            Boolean optional = false;

            if (viewController != null && viewController.getDescription(getString(R.string.poi_allow_share_text)) != null) {
                object = viewController.getDescription(getString(R.string.poi_allow_share_text));
                optional = (Boolean) object;
            } else if (classStyleDescription != null && classStyleDescription.getDescription(resourceString(R.string.poi_allow_share_text)) != null) {
                object = classStyleDescription.getDescription(getString(R.string.poi_allow_share_text));
                optional = (Boolean) object;
            }
            String serverValue = null;

            if (viewController != null && viewController.getDescription(getString(R.string.poi_share_text)) != null) {
                serverValue = (String) viewController.getDescription(getString(R.string.poi_share_text));
            } else if (classStyleDescription != null && classStyleDescription.getDescription(resourceString(R.string.poi_share_text)) != null) {
                serverValue = (String) classStyleDescription.getDescription(getString(R.string.poi_share_text));
            }

            // The text goes on its own line: with title and text on, a POI titled Castle gives
            // "Castle\n" followed by its short text, and with the title off the result starts with
            // the line break.
            if (optional != null && optional == true) {
                if (serverValue == null || serverValue.isEmpty()) {
                    content_text += "\n" + restrictedTourPOI.short_text;
                } else {
                    content_text += "\n" + serverValue;
                }
            }
        }
        // ---------------------------------------------------------------------------------------------------------
        // Url
        {
            Object object = null;
            Boolean optional = false;

            if (viewController != null && viewController.getDescription(getString(R.string.poi_allow_share_http_url)) != null) {
                object = viewController.getDescription(getString(R.string.poi_allow_share_http_url));
                optional = (Boolean) object;
            } else if (classStyleDescription != null && classStyleDescription.getDescription(resourceString(R.string.poi_allow_share_http_url)) != null) {
                object = classStyleDescription.getDescription(getString(R.string.poi_allow_share_http_url));
                optional = (Boolean) object;
            }

            String serverValue = null;

            if (viewController != null && viewController.getDescription(getString(R.string.poi_share_http_url)) != null) {
                serverValue = (String) viewController.getDescription(getString(R.string.poi_share_http_url));
            } else if (classStyleDescription != null && classStyleDescription.getDescription(resourceString(R.string.poi_share_http_url)) != null) {
                serverValue = (String) classStyleDescription.getDescription(getString(R.string.poi_share_http_url));
            }

            if (optional != null && optional == true) {
                if (serverValue == null || serverValue.isEmpty()) {
                    // Without an override only a button URL starting with http is added.
                    if (restrictedTourPOI.button_url != null && restrictedTourPOI.button_url.startsWith("http")) {
                        content_text += "\n" + restrictedTourPOI.button_url; // only add the url if the url comes from the button
                    }
                } else {
                    content_text += "\n" + serverValue;
                }
            }
        }
        // ---------------------------------------------------------------------------------------------------------
        // Media

        {
            Object object = null;
            Boolean optional = true;

            if (viewController != null && viewController.getDescription(getString(R.string.poi_allow_share_media)) != null) {
                object = viewController.getDescription(getString(R.string.poi_allow_share_media));
                optional = (Boolean) object;
            } else if (classStyleDescription != null && classStyleDescription.getDescription(resourceString(R.string.poi_allow_share_media)) != null) {
                object = classStyleDescription.getDescription(getString(R.string.poi_allow_share_media));
                optional = (Boolean) object;
            }

            // The image is attached unless a flag sets the media part to false.
            if (optional == null || optional == true) {
                sendMode += 2; // add the image
            }
        }

        // ---------------------------------------------------------------------------------------------------------

        switch (sendMode) {
            case 0: { // text only
                intentShareSend.setType("text/plain");
                break;
            }
            default: {// combi text and image
                intentShareSend.setType("image/*");

                SMADrawable drawable = assetManager.getDrawable(Utils.getImageNameToLoad(restrictedTourPOI.mainPhoto().filename, 3, assetManager));
                Bitmap bm = drawable.getBitmap();
                intentShareSend.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bm, restrictedTourPOI.title, null)));
                break;
            }
        }

        // The text extra is only set when some part produced text.
        if(content_text.isEmpty() == false){
            intentShareSend.putExtra(Intent.EXTRA_TEXT, content_text);
        }

        startActivity(intentShareSend);
    }


    /**
     * Fills the previous/next bar from the view controller's POI list; without that list the whole
     * bar is hidden. An end of the list makes that side invisible while keeping its space.
     */
    protected void initBottomBar(@NonNull View view){
        if(viewController != null && viewController.getDescription(getString(R.string.poi_next_previous_list)) != null) {
            final LinearLayout btnPrevious = view.findViewById(R.id.bottom_bar_previous_container);
            final LinearLayout btnNext = view.findViewById(R.id.bottom_bar_next_container);
            if (btnPrevious != null && btnNext != null) {
                // The list is read from the view controller through an unchecked cast to a list of
                // integers.
                List<Integer> nextPreviousListIdx = getPreviousNextListPoiIdx((List<Integer>) viewController.getDescription(getString(R.string.poi_next_previous_list)));
                // The pair is empty when the current POI is not in the list, and then neither side
                // is set up.
                if (nextPreviousListIdx.size() == 2) {
                    if (nextPreviousListIdx.get(0) != -1) {
                        ImageView previousImage = view.findViewById(R.id.previous_poi_image);
                        loadPrevNextPoiDatas(nextPreviousListIdx.get(0), btnPrevious, previousImage, FragmentAnimation.FADE);
                    }
                    else
                        btnPrevious.setVisibility(View.INVISIBLE);
                    if (nextPreviousListIdx.get(1) != -1) {
                        ImageView nextImage = view.findViewById(R.id.next_poi_image);
                        loadPrevNextPoiDatas(nextPreviousListIdx.get(1), btnNext, nextImage, FragmentAnimation.FADE);
                    }
                    else
                        btnNext.setVisibility(View.INVISIBLE);
                }
            }
        }
        else{
            LinearLayout bottomBar = view.findViewById(R.id.poi_bottom_bar);
            if(bottomBar != null)
                bottomBar.setVisibility(View.GONE);

        }
    }

    /**
     * Loads the neighbour's list photo and makes the container open that POI in the current tour
     * with a fade. The same list is passed on, so the new screen can build its own bar.
     */
    private void loadPrevNextPoiDatas(final int poiIdx, final LinearLayout container, final ImageView imageView, final FragmentAnimation anim) {
        final POI poi = AppContent.getInstance().getPOI(poiIdx);

        // Glide crops the photo to a circle.
        Glide.with(getActivity())
                .load(assetManager.getDrawable(Utils.getImageNameToLoad((poi.listPhoto() != null) ? poi.listPhoto().filename : "", 0, assetManager)))
                .apply(RequestOptions.circleCropTransform())
                .into(imageView);

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is read again at tap time, so viewController must still be set then.
                final List<Integer> nextPreviousPoisIdx = (List<Integer>) viewController.getDescription(getString(R.string.poi_next_previous_list));
                ((MainActivity) getActivity()).replaceFragment(StructureManager.getPOIViewController(getActivity(), poi.title, poi.player_type, restrictedTourPOI.tour_idx, poi.idx, nextPreviousPoisIdx), null, anim, false);
            }
        });
    }

    /**
     * Returns [previous, next] for the current POI in the list, with -1 for a missing neighbour,
     * or an empty list when the POI is absent. For [4, 9, 15]: 9 gives [4, 15], 4 gives [-1, 9]
     * and 15 gives [9, -1].
     */
    private ArrayList<Integer> getPreviousNextListPoiIdx(final List<Integer> poiIdx) {
        ArrayList<Integer> nextPreviousPoiList = new ArrayList<>();

        int itr = 0;
        for (int idx : poiIdx) {
            // Matched against the current POI's index.
            if (idx == restrictedTourPOI.idx) {
                if (itr > 0)
                    nextPreviousPoiList.add(poiIdx.get(itr - 1));
                else
                    nextPreviousPoiList.add(-1);
                itr++;
                // Past the last element get throws, and the catch records -1.
                try {
                    nextPreviousPoiList.add(poiIdx.get(itr));
                } catch (Exception e) {
                    nextPreviousPoiList.add(-1);
                }
                // Stops at the first match, so a POI listed twice takes its neighbours from its
                // first position.
                break;
            } else
                itr++;
        }

        return nextPreviousPoiList;
    }


}
