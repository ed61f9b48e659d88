/*
 * Plays a local media file by first asking FileCryptoManager for the file's raw key and iv, then
 * building an ExoPlayer whose data source factory is given that key and iv. The player is created
 * in onResume and released in onPause. On release, the current window and position are saved so
 * the next onResume can seek back to them. A new intent drops both the player and the saved
 * position, so the next resume loads the new file from the start. The activity finishes itself
 * whenever the device root state reads ROOTED, checked at create and at every resume.
 */
package bramevio.trueme.newfile.player;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import bramevio.trueme.model.CasperAgentManager;

import com.fiziico.r2.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import app.util.DebugLog;

import app.crypto.EncryptedDataSourceFactory;

import util.FileUtils;

import crypto.FileCryptoManager;

import callback.RawKeyCallback;

import java.io.File;

/**
 * The player and trackSelector exist only between a successful key callback and the next
 * releasePlayer; at other times both are null.
 */
public class PlayerActivity extends AppCompatActivity
        implements View.OnClickListener, ExoPlayer.EventListener, PlaybackControlView.VisibilityListener {
    private SimpleExoPlayerView playerView;
    private SimpleExoPlayer player;
    /**
     * Window to resume in, or C.INDEX_UNSET when playback should start fresh.
     */
    private int resumeWindowIndex;
    /**
     * Milliseconds into that window, or C.TIME_UNSET to use the window's default position.
     */
    private long resumePosition;
    private TrackSelector trackSelector;

    private void initPlayer() {
        Intent intent = getIntent();
        // A non-null player means it is already loaded, so a repeated resume does not request the
        // key again.
        if (player == null) {
            final String decryptedPath = intent.getStringExtra("file_original_path");
            Log.i("#_PlayerActivity", "initPlayer path = " + decryptedPath);
            // Only paths that FileUtils.isIxfFile accepts are played; any other path, or a null
            // extra, leaves the screen without a player.
            if (decryptedPath != null && FileUtils.isIxfFile(decryptedPath)) {
                FileCryptoManager.getInstance(this).requestRawKey(decryptedPath, new RawKeyCallback() {
                    @Override
                    public void onRawKey(String keyId, byte[] rawKey, byte[] iv) {
                        Log.i("#_PlayerActivity", "onRawKey: " + keyId + ", raw key size= " + rawKey.length);
                        // The view is looked up and shown only after the key arrives, and
                        // loadPlayerResource needs playerView set before it calls setPlayer.
                        playerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
                        playerView.setControllerVisibilityListener(PlayerActivity.this);
                        playerView.setVisibility(View.VISIBLE);
                        playerView.requestFocus();

                        loadPlayerResource(decryptedPath, rawKey, iv);
                    }

                    @Override
                    public void onFailed(int errorCode, String errorInfo) {
                        // On failure the player stays null and nothing else happens, so the next
                        // onResume will request the key again.
                        Log.w("#_PlayerActivity", "onFailed " + errorInfo);
                    }
                });
            }
        }
    }

    private void loadPlayerResource(String path, byte[] rawKey, byte[] iv) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveVideoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        DefaultLoadControl loadControl = new DefaultLoadControl();
        player = ExoPlayerFactory.newSimpleInstance(PlayerActivity.this, trackSelector, loadControl);
        playerView.setPlayer(player);
        player.addListener(this);

        // The data source factory is given the raw key and iv, so the media source reads the file
        // through it rather than opening it directly.
        EncryptedDataSourceFactory dsFactory = new EncryptedDataSourceFactory(this, rawKey, iv);

        Uri videoUri = Uri.fromFile(new File(path));

        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

        ExtractorMediaSource videoSource =
                new ExtractorMediaSource(videoUri, dsFactory, extractorsFactory, null, null);

        Log.i("#_PlayerActivity", "loadPlayerResource: mResumeWindowInt: " + resumeWindowIndex
                + ", mResumePosition: " + resumePosition);
        // After a pause, for example at window 0 and position 42000 ms, the player seeks to (0,
        // 42000). It then prepares without resetting the position and with playWhenReady false. So
        // a resumed video comes back paused, while a first load starts playing.
        boolean haveResumePosition = resumeWindowIndex != C.INDEX_UNSET;
        Log.i("#_PlayerActivity", "haveResumePosition: " + haveResumePosition);
        if (haveResumePosition) {
            player.seekTo(resumeWindowIndex, resumePosition);
        }
        // resetPosition is false when a seek was just made, so prepare keeps that seek instead of
        // jumping back to the start.
        player.prepare(videoSource, !haveResumePosition, false);
    }

    /**
     * Marks that no saved position exists, so the next load starts from the beginning and
     * auto-plays.
     */
    private void resetResumeState() {
        resumeWindowIndex = C.INDEX_UNSET;
        resumePosition = C.TIME_UNSET;
    }

    private void releasePlayer() {
        if (player != null) {
            Log.i("#_PlayerActivity", "releasePlayer");
            // The position must be read before release, because the player cannot be queried
            // afterwards.
            updateResumePosition();
            player.release();
            // Clearing the field lets initPlayer build a new player on the next resume.
            player = null;
            trackSelector = null;
        }
    }

    private void updateResumePosition() {
        resumeWindowIndex = player.getCurrentWindowIndex();
        // Negative positions are clamped to 0. A window that cannot be seeked stores C.TIME_UNSET,
        // and seekTo then goes to that window's default position.
        resumePosition = player.isCurrentWindowSeekable() ? Math.max(0, player.getCurrentPosition())
                : C.TIME_UNSET;
        Log.i("#_PlayerActivity", "updateResumePosition: mResumeWindowInt: " + resumeWindowIndex
                + ", mResumePosition: " + resumePosition);
    }

    /**
     * Called from both onCreate and onResume, so a root state that changes while the activity is
     * in the background is caught when it returns.
     */
    protected void checkDeviceRooted() {
        CasperAgentManager.DEVICE_ROOT_STATE rootState = CasperAgentManager.getInstance().getDeviceRootState();
        if (rootState == CasperAgentManager.DEVICE_ROOT_STATE.ROOTED) {
            DebugLog.logError("#_PlayerActivity", "checkDeviceRooted: state is rooted. finish this activity");
            if (!isFinishing()) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_activity);
        // A fresh activity has no saved position, so the first load auto-plays from the start.
        resetResumeState();
        checkDeviceRooted();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.i("#_PlayerActivity", "onLoadingChanged: " + isLoading);
    }

    /**
     * The old player is released and its saved position discarded, and the intent is replaced so
     * the following onResume reads the new file path.
     */
    @Override
    public void onNewIntent(Intent intent) {
        releasePlayer();
        resetResumeState();
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        Log.i("#_PlayerActivity", "onPause");
        super.onPause();
        // Releasing here saves the resume position; onResume then rebuilds the player from it.
        releasePlayer();
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.i("#_PlayerActivity", "onPlayerError: " + error.toString());
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.i("#_PlayerActivity", "onPlayerStateChanged: " + playWhenReady);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        Log.i("#_PlayerActivity", "onPositionDiscontinuity: ");
    }

    @Override
    protected void onResume() {
        Log.i("#_PlayerActivity", "onResume");
        super.onResume();
        // The player is rebuilt before the root check runs; when the device is rooted, finish is
        // called after the key request has already started.
        initPlayer();
        checkDeviceRooted();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        Log.i("#_PlayerActivity", "onTimelineChanged: " + timeline.toString());
        Log.i("#_PlayerActivity", timeline.getPeriodCount() + "; ");
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        Log.i("#_PlayerActivity", "onTracksChanged: ");
    }

    @Override
    public void onVisibilityChange(int visibility) {
        Log.i("#_PlayerActivity", "onVisibilityChange: " + visibility);
    }
}
