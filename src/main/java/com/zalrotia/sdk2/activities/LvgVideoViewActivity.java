/*
 * Plays a list of videos in an ExoPlayer view, with the list and optional ticket handed over
 * through static fields that the starter methods set before launching. onCreate builds the player
 * and its controls and picks the first video, or the saved index after a restore. onResume then
 * calls playVideo, which plays a local file when the video has no id or a local HLS copy exists,
 * and otherwise streams the HLS URL over HTTP and records a view audit. Previous and next buttons,
 * list taps and the end of a video move through the list, and the player window and time are kept
 * across state saves. Upload progress is recomputed from the upload database on resume and when
 * upload events arrive.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.log.audit3.JSONAudit;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.services.Events.EventUploadComplete;
import com.zalrotia.sdk.services.Events.EventUploadInfo;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.adapters.VideoViewsAdapter;
import com.zalrotia.sdk2.utils.DateUtils;
import com.zalrotia.sdk2.utils.LvgCommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.video.Video;

/**
 * Which layout is in use is decided by the sdk_dual_pane boolean resource, not by the live
 * orientation, so portrait-only views such as the date, name and progress texts stay null whenever
 * that resource is true.
 */
public class LvgVideoViewActivity extends LvgAbstractActivity {
    private static final String TAG = "LvgVideoViewActivity";

    private static final String KEY_WINDOW = "KEY_WINDOW";
    private static final String KEY_TIME = "KEY_TIME";
    private static final String KEY_INDEX = "KEY_INDEX";

    /**
     * Static, so the value set by a starter reaches the new instance and is shared by every
     * instance; onBackPressed clears both fields, and a null list at onCreate makes the activity
     * finish at once.
     */
    private static List<Video> videoList;
    private static TicketDetailed claim;

    private PlayerView mExoPlayerView;
    private SimpleExoPlayer mExoPlayer;

    private ImageView mFullScreenIcon;
    private ImageView mCloseScreen;
    private View mFullScreenButton;

    private ImageButton mPlayPrevVideo;
    private ImageButton mPlayNextVideo;
    private TextView dateTv;
    private TextView progress;
    private TextView claimNameTv;

    private View.OnClickListener closeFullScreenListener;
    private View.OnClickListener exitFromActivityListener;
    private AdapterView.OnItemClickListener adapterClickListener;
    private Player.EventListener mPlayerEventListener;
    private VideoViewsAdapter mAdapter;
    private Video currentVideo;

    /**
     * Resume point for the player: startWindow equal to C.INDEX_UNSET means none, and any other
     * value makes the play methods seek to startWindow and startTimePosition before prepare.
     */
    private int startWindow;
    private long startTimePosition;

    /**
     * Leaves claim untouched, so claim keeps any value still set from an earlier launch that was
     * not cleared by onBackPressed.
     */
    public static void starter(AppCompatActivity activity, List<Video> videos) {
        Intent intent = new Intent(activity, LvgVideoViewActivity.class);
        videoList = videos;
        activity.startActivity(intent);
    }

    public static void starter(AppCompatActivity activity, TicketDetailed ticketDetailed, List<Video> videos) {
        Intent intent = new Intent(activity, LvgVideoViewActivity.class);
        claim = ticketDetailed;
        videoList = videos;
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lvg_video_view_activity);
        // Index into videoList of the video to show first; 0 unless a saved state holds another.
        int initialItemIndexInList = 0;

        // After a recreation the saved window, time and list index are restored; on a fresh start
        // the resume point is cleared so playback begins at the default position.
        if (savedInstanceState != null) {
            startWindow = savedInstanceState.getInt(KEY_WINDOW);
            startTimePosition = savedInstanceState.getLong(KEY_TIME);
            initialItemIndexInList = savedInstanceState.getInt(KEY_INDEX, 0);
        } else {
            clearStartPosition();
        }

        final View first_box = findViewById(R.id.first_box);
        final View box_two = findViewById(R.id.box_two);

        // Here the real configuration orientation is checked, unlike isLandscapeMode, which reads
        // a resource.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LvgCommonUtils.setStatusBarVisibility(this, false);
        }
        if (videoList == null) {
            Log.e(TAG, "force close cause videoList is null!");
            finish();
            return;
        }
        // The player is built even for an empty list, so onResume and onDestroy always find it.
        initPlayerViews();
        // With no videos, no listeners are attached and nothing plays; the portrait layout shows a
        // message and both boxes are hidden when the layout has them.
        if (videoList.isEmpty()) {
            if (isPortraitMode()) {
                findViewById(R.id.noPlayableTv).setVisibility(View.VISIBLE);
            }

            if (first_box != null && box_two != null) {
                first_box.setVisibility(View.GONE);
                box_two.setVisibility(View.GONE);
            }

        } else {

            // Must run before the list view is set up below, because it is what creates
            // adapterClickListener.
            initPlayerListeners();

            if (isPortraitMode()) {
                dateTv = findViewById(R.id.date_tv);
                claimNameTv = findViewById(R.id.customerN);
                progress = findViewById(R.id.progress_txt);
                ListView listView = findViewById(R.id.list_view);
                TextView claimName = findViewById(R.id.claimName);
                TextView sync_tv = findViewById(R.id.sync_tv);
                TypefaceUtils.setTypeface(R.string.helveticaneue_roman, dateTv, claimName, progress, sync_tv);

                // Without a claim no adapter is set, so the list shows nothing and mAdapter stays
                // null.
                if (claim != null) {
                    mAdapter = new VideoViewsAdapter(videoList, claim.getDisplayName());
                    listView.setAdapter(mAdapter);
                    listView.setOnItemClickListener(adapterClickListener);
                    claimName.setText(TextFormatterUtils.customerDisplayedName(claim.getCustomer()));
                }
            }

            // Only chooses the video; playback itself starts in onResume.
            currentVideo = videoList.get(initialItemIndexInList);
            setHeaderViewData(videoList.get(initialItemIndexInList));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Reads the live player position first so the saved window and time are current; the index
        // is found by identity lookup in getCurrentVideoPositionInList.
        updateStartTimePosition();
        outState.putInt(KEY_WINDOW, startWindow);
        outState.putLong(KEY_TIME, startTimePosition);
        outState.putInt(KEY_INDEX, getCurrentVideoPositionInList());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /**
     * The close, previous and next buttons are looked up inside the player's control view, so
     * their ids must exist in the controller layout.
     */
    private void initPlayerViews() {
        mExoPlayer = new SimpleExoPlayer.Builder(this).build();
        mExoPlayerView = findViewById(R.id.exoplayer);
        mExoPlayerView.setPlayer(mExoPlayer);
        PlayerControlView view = mExoPlayerView.findViewById(R.id.exo_controller);

        mFullScreenButton = view.findViewById(R.id.exo_fullscreen_button);
        mFullScreenIcon = view.findViewById(R.id.exo_fullscreen_icon);

        mCloseScreen = view.findViewById(R.id.close_screen);
        mPlayPrevVideo = view.findViewById(R.id.play_prev_video);
        mPlayNextVideo = view.findViewById(R.id.play_next_video);
    }

    private void initPlayerListeners() {
        mFullScreenButton.setOnClickListener(view -> changeScreenOrientation());

        // Stops at the start instead of wrapping: at index 0 the target is -1, clamped to 0, so
        // the first video restarts.
        mPlayPrevVideo.setOnClickListener(view -> {
            if (!videoList.isEmpty()) {
                int prevPosition = getCurrentVideoPositionInList() - 1;

                if (prevPosition < 0) {
                    prevPosition = 0;
                }
                // Clearing the resume point makes the chosen video start from its beginning
                // instead of from the position of the one before.
                clearStartPosition();
                Log.d(TAG, "mPlayPrevVideo clicked! position " + prevPosition);
                playVideo(videoList.get(prevPosition));
            }
        });

        // Wraps to the start: with 3 videos at index 2 the target is 3, which is greater than 2,
        // so it becomes 0.
        mPlayNextVideo.setOnClickListener(view -> {
            if (!videoList.isEmpty()) {
                int nextPosition = getCurrentVideoPositionInList() + 1;

                if (nextPosition > videoList.size() - 1) {
                    nextPosition = 0;
                }
                clearStartPosition();
                Log.d(TAG, "mPlayNextVideo clicked! position " + nextPosition);
                playVideo(videoList.get(nextPosition));
            }
        });

        adapterClickListener = (parent, view, position, id) -> {
            Log.d(TAG, "adapterClickListener clicked! position " + position);
            Video clickedVideo = (Video) parent.getItemAtPosition(position);
            clearStartPosition();
            playVideo(clickedVideo);
        };

    }

    /**
     * Compares references with ==, not equals, which works because currentVideo always points at
     * an element of videoList; a null list or no match gives 0.
     */
    private int getCurrentVideoPositionInList() {

        if (videoList == null) {
            return 0;
        }

        for (int i = 0; i < videoList.size(); i++) {
            if (videoList.get(i) == currentVideo) {
                return i;
            }
        }

        return 0;
    }

    private void rotateScreen() {
        changeScreenOrientation();
    }

    /**
     * Toggles between layouts: from the dual-pane layout it shows the status bar and requests
     * portrait, otherwise it hides the status bar and locks landscape.
     */
    private void changeScreenOrientation() {
        if (isLandscapeMode()) {
            LvgCommonUtils.setStatusBarVisibility(this, true);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        } else {
            LvgCommonUtils.setStatusBarVisibility(this, false);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private boolean isLandscapeMode() {
        return getResources().getBoolean(R.bool.sdk_dual_pane);
    }

    private boolean isPortraitMode() {
        return !isLandscapeMode();
    }

    /**
     * Removing and nulling the listener makes getPlayerEventListener build a fresh one later; the
     * position is read before release, since the player is unusable afterwards.
     */
    private void releasePlayer() {
        if (mExoPlayer != null) {

            if (mPlayerEventListener != null) {
                mExoPlayer.removeListener(mPlayerEventListener);
                mPlayerEventListener = null;
            }

            updateStartTimePosition();
            mExoPlayer.release();
            mExoPlayer = null;
        }
    }

    /**
     * In the dual-pane layout the close button leaves full screen; otherwise it exits, and the
     * header shows the video's date, the claim name and the video's own upload percentage.
     */
    private void setHeaderViewData(Video video) {

        if (isLandscapeMode()) {

            mFullScreenIcon.setImageResource(R.drawable.ic_fullscreen_skrink);
            mCloseScreen.setOnClickListener(closeFullScreenListener());

        } else {

            mCloseScreen.setOnClickListener(exitFromActivityListener());
            mFullScreenIcon.setImageResource(R.drawable.ic_fullscreen_expand);

            if (video.getCreatedAt() != null) {
                dateTv.setText(DateUtils.dateToDeviceFormat(this, DateUtils.videoListPatternCode(), video.getCreatedAt()));
            }

            if (claim != null) {
                claimNameTv.setText(claim.getDisplayName());
            }

            progress.setText(getString(R.string.sync_percents, video.getUploadProgress()));
        }

    }

    /**
     * Built once and reused, so repeated header updates install the same listener object.
     */
    private View.OnClickListener closeFullScreenListener() {
        if (closeFullScreenListener == null) {
            closeFullScreenListener = view -> changeScreenOrientation();

        }
        return closeFullScreenListener;
    }

    private View.OnClickListener exitFromActivityListener() {
        if (exitFromActivityListener == null) {
            exitFromActivityListener = view -> onBackPressed();
        }
        return exitFromActivityListener;
    }

    /**
     * Without an HLS URL it returns before touching currentVideo, so the previous video stays
     * current and the player is left as it was.
     */
    private void playVideo(@Nullable Video video) {

        String videoUrl = null;
        if (video != null && video.getContent() != null && video.getContent().getPlayback() != null
                && video.getContent().getPlayback().getHlsUrl() != null) {
            videoUrl = video.getContent().getPlayback().getHlsUrl();
        }

        if (videoUrl == null) {
            return;
        }

        currentVideo = video;
        setHeaderViewData(currentVideo);

        // A video with no id is treated as a local one, and its HLS URL is used as a file path.
        boolean isInternalVideo = video.getId() == null;

        if (!isInternalVideo) {
            final String filePath = Video.findLocalHlsPath(video);
            if (filePath != null) {
                videoUrl = filePath;
                isInternalVideo = true;
            }
        }

        // Only remote playback is audited; local files, including local copies of remote videos,
        // skip the audit.
        if (isInternalVideo) {
            playInternalVideo(videoUrl);
        } else {
            JSONAudit event = JSONAudit.create().level("tenant").objectType("Video").objectId(String.valueOf(video.getId())).eventType("view").eventStatus("success");
            Audit.add(event);
            playExternalVideo(videoUrl);
        }
    }

    private void playExternalVideo(final String videoUrl) {

        if (videoUrl == null) {
            return;
        }

        Log.d(TAG, "playExternalVideo -> " + videoUrl);
        Uri uri = Uri.parse(videoUrl);
        // The HTTP user agent is built from the app context and the app_name string.
        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(
                this.getApplicationContext(), this.getString(R.string.app_name)));
        HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);

        // The seek is done before prepare, and resetPosition is passed as false when a resume
        // point exists so that seek is kept; otherwise the player starts at the default position.
        boolean haveStartPosition = startWindow != C.INDEX_UNSET;
        if (haveStartPosition) {
            mExoPlayer.seekTo(startWindow, startTimePosition);
        }

        mExoPlayer.prepare(hlsMediaSource, !haveStartPosition, false);
        mExoPlayer.setPlayWhenReady(true);
        mExoPlayer.addListener(getPlayerEventListener());
    }

    private void playInternalVideo(String uri) {

        if (uri == null) {
            return;
        }

        Log.d(TAG, "playInternalVideo -> " + uri);
        // The file is opened at once as a check and closed again; the same source is returned for
        // every createDataSource call. A failed open is only printed.
        Uri u = Uri.fromFile(new File(uri));
        final DataSpec dataSpec = new DataSpec(u);
        final FileDataSource fileDataSource = new FileDataSource();
        try {
            fileDataSource.open(dataSpec);
            fileDataSource.close();
        } catch (FileDataSource.FileDataSourceException e) {
            e.printStackTrace();
        }

        DataSource.Factory factory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return fileDataSource;
            }
        };

        //Create media source
        ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(factory)
                .createMediaSource(u);

        boolean haveStartPosition = startWindow != C.INDEX_UNSET;
        if (haveStartPosition) {
            mExoPlayer.seekTo(startWindow, startTimePosition);
        }

        mExoPlayer.prepare(videoSource, !haveStartPosition, false);
        mExoPlayer.setPlayWhenReady(true);
        // getPlayerEventListener returns the same instance on every call until releasePlayer
        // clears it.
        mExoPlayer.addListener(getPlayerEventListener());
    }

    /**
     * Only two callbacks act: a player error opens the video error dialog, and reaching
     * STATE_ENDED plays the next video if there is one.
     */
    private Player.EventListener getPlayerEventListener() {

        if (mPlayerEventListener == null) {

            mPlayerEventListener = new Player.EventListener() {

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                }

                @Override
                public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    LvgDialogs.showVideoError(LvgVideoViewActivity.this);
                }

                @Override
                public void onTimelineChanged(Timeline timeline, int reason) {}

                @Override
                public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {}

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                }

                @Override
                public void onPositionDiscontinuity(int reason) {
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                }

                @Override
                public void onLoadingChanged(boolean isLoading) {
                }

                @Override
                public void onPlaybackStateChanged(int state) {
                    if (Player.STATE_ENDED == state) {
                        // Unlike the next button, this does not wrap: with 3 videos at index 2, 3
                        // <= 2 is false, so playback stops after the last video.
                        if (getCurrentVideoPositionInList() + 1 <= videoList.size() - 1) {
                            mPlayNextVideo.performClick();
                        }
                    }
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                }

                @Override
                public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
                }

                @Override
                public void onSeekProcessed() {

                }

                @Override
                public void onIsLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {

                }
            };
        }
        return mPlayerEventListener;
    }

    /**
     * The content position is clamped to at least 0; with no player, the stored values are left as
     * they are.
     */
    private void updateStartTimePosition() {
        if (mExoPlayer != null) {
            startWindow = mExoPlayer.getCurrentWindowIndex();
            startTimePosition = Math.max(0, mExoPlayer.getContentPosition());
        }
    }

    /**
     * Only startWindow is checked by the play methods, but both values are reset together.
     */
    private void clearStartPosition() {
        startWindow = C.INDEX_UNSET;
        startTimePosition = C.TIME_UNSET;
    }

    /**
     * SDK VERSION MANAGEMENT
     *
     **/

    @Override
    protected void onResume() {
        // The player view is resumed here on API 23 and below, where onStart does not do it, or
        // when there is no player.
        super.onResume();

        if ((Util.SDK_INT <= 23 || mExoPlayer == null) && mExoPlayerView != null) {
            mExoPlayerView.onResume();
        }

        // Playback is prepared again on every resume from the stored resume point, using whichever
        // video is current.
        if (!videoList.isEmpty()) {
            playVideo(currentVideo);
        }

        setUpdateProgressValue();
    }

    @Override
    public void onPause() {

        // On API 23 and below playback is paused in onPause, above it in onStop, matching where
        // onResume and onStart resume the view.
        if (Util.SDK_INT <= 23) {
            if (mExoPlayerView != null) {
                mExoPlayerView.onPause();
            }

            if (mExoPlayer != null) {
                mExoPlayer.setPlayWhenReady(false);
                mExoPlayer.getPlaybackState();
            }
        }
        super.onPause();
    }

    @Override
    public void onStop() {

        if (Util.SDK_INT > 23) {
            if (mExoPlayerView != null) {
                mExoPlayerView.onPause();
            }

            if (mExoPlayer != null) {
                mExoPlayer.setPlayWhenReady(false);
                mExoPlayer.getPlaybackState();
            }
        }
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (Util.SDK_INT > 23 && mExoPlayerView != null) {
            mExoPlayerView.onResume();
        }
    }

    /**
     * These read and write the static field, so they affect every instance and the next launch.
     */
    public TicketDetailed getClaim() {
        return claim;
    }

    public void setClaim(TicketDetailed claim) {
        LvgVideoViewActivity.claim = claim;
    }

    /**
     * Clearing the static list and claim stops a later launch from seeing this one's data, and the
     * status bar is shown again before leaving.
     */
    @Override
    public void onBackPressed() {
        LvgCommonUtils.setStatusBarVisibility(this, true);
        videoList = null;
        claim = null;
        super.onBackPressed();
    }

    /**
     * Both upload events only recompute the progress figures on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUpdateUI(final EventUploadInfo eventUploadInfo) {
        setUpdateProgressValue();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUploadComplete(final EventUploadComplete eventUploadComplete) {
        setUpdateProgressValue();
    }

    /**
     * Collects uploads with no user and uploads of the session user; the second list is added only
     * when the session resolves to a user.
     */
    protected synchronized List<UploadFiles> selectUploadFilesFromDatabase() {
        List<UploadFiles> filesToUpload = new ArrayList<>();

        List<UploadFiles> usFileUploads = UploadFiles.getUploadingFilesByUser(null);
        if (!usFileUploads.isEmpty()) {
            filesToUpload.addAll(usFileUploads);
        }

        Users mainUser = Users.getUserBySession(SessionPrefs.getSession());
        List<UploadFiles> mainFileUploads = UploadFiles.getUploadingFilesByUser(mainUser);
        if (mainUser != null && !mainFileUploads.isEmpty()) {
            filesToUpload.addAll(mainFileUploads);
        }

        return filesToUpload;
    }

    /**
     * Does nothing when there is no progress view or no videos, which means it does nothing in the
     * dual-pane layout.
     */
    private void setUpdateProgressValue() {

        if (progress != null && !videoList.isEmpty()) {
            List<UploadFiles> filesFromDatabase = selectUploadFilesFromDatabase();
            int uploadingVideosCount = 0;

            for (Video v : videoList) {

                //set default progress 100%
                v.setUploadProgress(100);

                if (v.getLocalFileId() != null) {

                    for (int i = 0; i < filesFromDatabase.size(); i++) {
                        UploadFiles uploadFiles = filesFromDatabase.get(i);
                        if (Objects.equals(v.getLocalFileId(), uploadFiles.getId())) {
                            // Multiplying by 100L first keeps the math in long: offset 250 of a
                            // 1000-byte file gives 25000 / 1000 = 25.
                            v.setUploadProgress((int) (uploadFiles.getOffset() * 100L / uploadFiles.getFileSize()));
                            uploadingVideosCount++;
                        }
                    }
                }
            }

            int totalSize = videoList.size();
            // The overall figure counts videos, not bytes: with 4 videos and 1 still uploading it
            // is 100 - 100 / 4 = 75.
            int uploadPercent = 100 - (uploadingVideosCount * 100) / totalSize;

            progress.setText(uploadPercent + " " + getString(R.string.percent));

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
