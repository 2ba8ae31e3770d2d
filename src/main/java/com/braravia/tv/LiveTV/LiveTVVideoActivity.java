/*
 * Plays the live stream chosen in the channel list, taking its URL, name and index from the shared
 * SingletonFetchAPI. Playback begins when the SurfaceView's surface is created: a MediaPlayer is
 * prepared asynchronously. The video starts only after both onPrepared and a non-zero
 * onVideoSizeChanged have fired, in either order. Left and right swipes step the shared index
 * through the stored channel list with wrap-around. They also arm a handler loop whose next tick
 * replaces the player. Taps only refresh and flash the info bars; pausing releases the player, and
 * stopping also finishes the activity.
 */
package com.braravia.tv.LiveTV;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.braravia.tv.R;
import com.braravia.tv.SingletonFetchAPI;
import com.braravia.tv.Network.NetworkChecker;
import com.braravia.tv.storage.Channel;
import com.braravia.tv.storage.DatabaseHelper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LiveTVVideoActivity extends AppCompatActivity implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, View.OnTouchListener, SwipeGestureHandler.SwipeListener {
    SingletonFetchAPI fetchApi = SingletonFetchAPI.getInstance();
    private TextView channelNameView, dateTimeView;
    private MediaPlayer mediaPlayer;
    private FrameLayout infoBar, topInfoBar, infoFrameLayout;
    private ProgressBar progressBar;
    private ImageButton exitButton;

    private Context context;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    private AudioManager audioManager;

    private SwipeGestureHandler gestureHandler;

    private int videoWidth;
    private int videoHeight;
    /**
     * Armed by enablePolling after a channel switch; the poll runnable restarts the stream once
     * and then clears it.
     */
    private boolean pollEnabled;
    private int pollTicks = 0;
    /**
     * videoSizeKnown and prepared are the two conditions for startVideo. resetState clears both,
     * so each new player must report both again.
     */
    private boolean videoSizeKnown = false;
    private boolean prepared = false;
    private final Handler pollHandler = new Handler();

    /**
     * The name shown comes from the stored list at the shared index, not from the singleton's
     * channel name, so the index must lie inside that list. The time shows as 24-hour hours and
     * minutes, then short weekday, day and short month.
     */
    private void updateChannelInfo() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm EEE dd MMM");
        String currentDateTimeString = sdf.format(calendar.getTime());

        List<Channel> allChannels = DatabaseHelper.getInstance(context).getAllChannels();
        channelNameView.setText(allChannels.get(fetchApi.getChannelIndex()).getName());
        dateTimeView.setText(currentDateTimeString);
    }

    /**
     * The bars are shown, given the fade animation, and then at once set back to INVISIBLE, so
     * they end hidden after the fade. Focus then returns to infoFrameLayout.
     */
    private void flashInfoBar() {
        infoBar.setVisibility(View.VISIBLE);
        topInfoBar.setVisibility(View.VISIBLE);
        Animation fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.fade);
        infoBar.startAnimation(fadeAnimation);
        topInfoBar.startAnimation(fadeAnimation);
        infoBar.setVisibility(View.INVISIBLE);
        topInfoBar.setVisibility(View.INVISIBLE);
        infoFrameLayout.requestFocus();
    }

    private void resizeVideo(String orientation) {
        // A zero video height gives an infinite or NaN proportion here, so this is only meaningful
        // once the player reports a real size; with no player it is 0 and takes the 16:9 height.
        float videoProportion = mediaPlayer == null ? 0 : (float) mediaPlayer.getVideoWidth() / (float) mediaPlayer.getVideoHeight();
        View vg = (View) surfaceView.getParent();
        float parentWidth = vg.getWidth();
        float parentHeight = vg.getHeight();

        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        float screenRatio = (float) screenWidth / screenHeight;

        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();

        // Portrait example: a screen width of 1080 and a 1280x720 video give a proportion of 1.778
        // and a height of 1080 / 1.778 = 607. A proportion of 1 or less, as with a tall video or
        // no player, falls back to the 16:9 height, also 607. Landscape simply fills the parent's
        // current size.
        if (orientation.equalsIgnoreCase("portrait")) {
            if (videoProportion > 1) {
                layoutParams.width = screenWidth;
                layoutParams.height = (int) (screenWidth / videoProportion);
            } else {
                layoutParams.width = screenWidth;
                layoutParams.height = (int) (screenWidth / 1.7777778);
            }
        } else {
            layoutParams.width = (int) parentWidth;
            layoutParams.height = (int) parentHeight;
        }
        surfaceView.setLayoutParams(layoutParams);
    }
    public static String buildDeviceId() {
        // String concatenation runs left to right from "35", so each length % 10 is appended as a
        // digit, not summed. A 12-character BOARD adds "2" and a 6-character BRAND adds "6".
        String m_szDevIDShort = "35" +
                Build.BOARD.length() % 10+ Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +
                Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10;

        String serial = null;
        // SERIAL is read by reflection. If that fails, including a null value whose toString
        // throws, the literal "serial" is hashed instead. In both cases the UUID halves are the
        // hash codes of the digit string and the serial, so the same device always gets the same
        // id.
        try {
            Class<?> localClass = Build.class;
            Field localField = localClass.getField("SERIAL");
            serial = localField.get(null).toString();
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            serial = "serial";
        }

        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }
    /**
     * Each call replaces the self-rescheduling runnable, which runs until onStop;
     * pollEnabled makes only the first tick after enablePolling do work.
     */
    private void startPolling() {
        final Handler h = pollHandler;
        final int delay = 500; //milliseconds

        // Clearing pending callbacks first keeps repeated channel switches from stacking several
        // loops. The first tick is posted without delay so the new channel starts at once.
        h.removeCallbacksAndMessages(null);
        h.post(new Runnable() {
            public void run() {
                if (pollEnabled) {
                    refreshStream();
                    disablePolling();
                }
                h.postDelayed(this, delay);
            }
        });
    }

    private void enablePolling() {
        pollEnabled = true;
        pollTicks = 0;
    }

    private void disablePolling() {
        pollEnabled = false;
        pollTicks = 0;
    }
    /**
     * resetState runs first so the old player's flags cannot start the new one. Both branches
     * release the old player, and without a connection no new player is made.
     */
    private void refreshStream() {
        resetState();
        if (!isNetworkAvailable()) {
            releasePlayer();
            Toast.makeText(this, "No Internet!", Toast.LENGTH_LONG).show();
        } else {
            releasePlayer();
            startPlayback();
        }
    }
    /**
     * switchChannel must update the shared index, name and URL before updateChannelInfo reads
     * them. Polling is armed before startPolling so that its immediate tick restarts the stream.
     */
    private void channelUp() {
        progressBar.setVisibility(View.VISIBLE);
        switchChannel("up");
        fetchApi.setChannelFilter("videoviewframe");
        clearSurface();
        updateChannelInfo();
        enablePolling();
        startPolling();
        flashInfoBar();
    }

    /**
     * Same sequence as channelUp, stepping the index the other way.
     */
    private void channelDown() {
        progressBar.setVisibility(View.VISIBLE);
        switchChannel("down");
        fetchApi.setChannelFilter("videoviewframe");
        clearSurface();
        updateChannelInfo();
        enablePolling();
        startPolling();
        flashInfoBar();
    }

    /**
     * Refreshes the info bars only; the player is left as it is.
     */
    private void reloadChannel() {
        fetchApi.setChannelFilter("videoviewframe");
        clearSurface();
        updateChannelInfo();
        flashInfoBar();
    }

    /**
     * The stream URL is read from the singleton; a custom User-Agent carries the device id with
     * each request.
     */
    private void startPlayback() {
        Map<String, String> aHeader = new HashMap<String, String>();
        aHeader.put("User-Agent","ATN_MOBILE_PLAYER_" + buildDeviceId());

        Uri parsedUri = Uri.parse(fetchApi.getStreamUrl());
        try {
            // The field is overwritten here; refreshStream releases the old player before calling
            // this.
            mediaPlayer = new MediaPlayer();

            mediaPlayer.setDataSource(this, parsedUri, aHeader);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            Log.e("VideoView", "MediaPlayer error: " + e.getMessage(), e);
            releasePlayer();
        }
    }

    private void resetState() {
        videoWidth = 0;
        videoHeight = 0;
        prepared = false;
        videoSizeKnown = false;
    }

    /**
     * Only reached once both prepared and videoSizeKnown are true; the surface buffer is fixed to
     * the reported video size before playback starts.
     */
    private void startVideo() {
        surfaceHolder.setFixedSize(videoWidth, videoHeight);
        mediaPlayer.start();
    }

    /**
     * Nulling the field makes a second call do nothing, so each of the several cleanup paths can
     * call it.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void clearSurface() {
    }

    private boolean isNetworkAvailable() {
        return new NetworkChecker(this).isConnected();
    }

    @Override
    public void onSwipe(int direction) {
        // A left swipe steps up to the next index and a right swipe steps down; up and down swipes
        // are ignored.
        switch (direction) {
            case SwipeGestureHandler.SWIPE_LEFT:
                channelUp();
                infoFrameLayout.requestFocus();
                break;
            case SwipeGestureHandler.SWIPE_RIGHT:
                channelDown();
                infoFrameLayout.requestFocus();
                break;
        }
    }

    public void switchChannel(String direction) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        List<Channel> allChannels = databaseHelper.getAllChannels();
        // Example with 5 channels: up from index 4 wraps to 0, and down from 0 wraps to 4.
        // countChannels and getAllChannels must agree in size for the lookups below to stay in
        // range.
        int channelCount = databaseHelper.countChannels();

        if (direction.equalsIgnoreCase("up")) {
            if (fetchApi.getChannelIndex() == channelCount - 1) {
                fetchApi.setChannelIndex(0);
            } else {
                fetchApi.setChannelIndex(fetchApi.getChannelIndex() + 1);
            }
        }
        if (direction.equalsIgnoreCase("down")) {
            if (fetchApi.getChannelIndex() == 0) {
                fetchApi.setChannelIndex(channelCount - 1);
            } else {
                fetchApi.setChannelIndex(fetchApi.getChannelIndex() - 1);
            }
        }
        // The singleton now holds the new channel's name and stream URL, which startPlayback
        // reads.
        fetchApi.setChannelName(allChannels.get(fetchApi.getChannelIndex()).getName());
        fetchApi.setStreamUrl(allChannels.get(fetchApi.getChannelIndex()).getStreamingUrl());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // filterTouch may rewrite the event's action, for example to ACTION_CANCEL after a
        // recognised fling. The rewritten event is what infoFrameLayout and the normal dispatch
        // then receive.
        gestureHandler.filterTouch(event);
        infoFrameLayout.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onDoubleTap() {
        reloadChannel();
        infoFrameLayout.requestFocus();
    }

    public int getScreenOrientation() {
        Display getOrient = getWindowManager().getDefaultDisplay();
        int orientation;

        // Equal width and height give ORIENTATION_SQUARE, which surfaceCreated sizes the same way
        // as portrait.
        if (getOrient.getWidth() == getOrient.getHeight()) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else {
            if (getOrient.getWidth() < getOrient.getHeight()) {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            } else {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }

    @Override
    public void onBackPressed () {
        // Skips super.onBackPressed and does the same cleanup as the exit button before finishing.
        Log.i("VideoView", "onBackPressed called");
        releasePlayer();
        disablePolling();
        resetState();
        finish();
    }
    @Override
    public void onBufferingUpdate(MediaPlayer arg0, int percent) {
        Log.d("VideoView", "onBufferingUpdate percent:" + percent);

    }

    @Override
    public void onCompletion(MediaPlayer arg0) {
        Log.i("VideoView", "onCompletion called");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Called only when the activity handles the configuration change itself. Any orientation
        // other than landscape or portrait leaves the size as it is.
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            resizeVideo("landscape");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            resizeVideo("portrait");
        }
    }

   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoplayback);

        surfaceView = (SurfaceView) findViewById(R.id.SurfaceViewMediaPlayer);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        infoBar = (FrameLayout) findViewById(R.id.infobar);
        topInfoBar = (FrameLayout) findViewById(R.id.top_info_bar);
        infoFrameLayout = (FrameLayout) findViewById(R.id.infoFrameLayout);
        channelNameView = (TextView) findViewById(R.id.channel_name_textv);
        dateTimeView = (TextView) findViewById(R.id.datetime_textview);
        exitButton = (ImageButton) findViewById(R.id.exit_imagebutton);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                releasePlayer();
                disablePolling();
                resetState();
                finish();
            }
        });
        gestureHandler = new SwipeGestureHandler(this, this);
        channelNameView.setText(fetchApi.getChannelName());
        infoFrameLayout.requestFocus();
        infoFrameLayout.setOnTouchListener(this);
        // reloadChannel here only fills the info bars; playback waits for surfaceCreated.
        reloadChannel();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("VideoView", "onError called");
        releasePlayer();
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.d("MyMediaPlayer", "mediaplayer has info: " + what + "," + extra);
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Once the player is released here, returning needs surfaceCreated or a channel switch to
        // start a new one; onResume does not start one.
        releasePlayer();
        resetState();
    }

    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
        Log.i("VideoView", "onPrepared called");
        prepared = true;
        // Both callbacks run the same check, so whichever of onPrepared and onVideoSizeChanged
        // arrives second starts the video.
        if (prepared && videoSizeKnown) {
            startVideo();
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("VideoView", "onStop called");
        pollHandler.removeCallbacksAndMessages(null);
        releasePlayer();
        disablePolling();
        resetState();
        finish();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false leaves the touch unconsumed, so other handlers still see it.
        reloadChannel();
        infoFrameLayout.requestFocus();
        return false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.i("VideoView", "onVideoSizeChanged called");
        // A zero dimension is ignored and videoSizeKnown stays false, so a stream that never
        // reports a real size is never started.
        if (width == 0 || height == 0) {
            Log.e("VideoView", "invalid video width(" + width + ") or height(" + height + ")");
            return;
        }
        videoSizeKnown = true;
        videoWidth = width;
        videoHeight = height;
        if (prepared && videoSizeKnown) {
            startVideo();
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("VideoView", "surfaceChanged called");

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("VideoView", "surfaceCreated called");
        // Playback starts only once the surface exists, because setDisplay needs its holder. The
        // view is then sized for the current orientation.
        startPlayback();
        if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            resizeVideo("landscape");
        } else {
            resizeVideo("portrait");
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        Log.i("VideoView", "surfaceDestroyed called");
    }
}
