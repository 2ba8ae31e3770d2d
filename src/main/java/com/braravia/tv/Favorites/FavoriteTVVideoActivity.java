/*
 * Plays a favorite channel's stream full screen and lets the user step through the favorites list
 * by swiping. When the surface is created, a MediaPlayer is started on api.getStreamUrl() with a
 * User-Agent header built from deviceId(). Playback begins only after both onPrepared and
 * onVideoSizeChanged have fired, which the prepared and videoSizeKnown flags track. A left or
 * right swipe moves the shared channel index with wrap-around, updates the name and clock, and
 * arms the 500 ms poller; the poller's next run releases the old player and, if the network is up,
 * starts a new one.
 */
package com.braravia.tv.Favorites;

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

import com.braravia.tv.Network.NetworkChecker;
import com.braravia.tv.R;
import com.braravia.tv.SingletonFetchAPI;
import com.braravia.tv.storage.DatabaseHelper;
import com.braravia.tv.storage.FavoriteChannel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Full-screen player for the favorites list. The current channel is the favorites index held in
 * api.getChannelIndex(), and the stream URL is read back from api.getStreamUrl().
 */
public class FavoriteTVVideoActivity extends AppCompatActivity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
	MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener, 
	MediaPlayer.OnInfoListener, SwipeGestureListener.SwipeListener, View.OnTouchListener, SurfaceHolder.Callback{
    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Set by onPrepared and cleared by resetState; together with videoSizeKnown it decides when
     * startPlayback may run.
     */
    private boolean prepared;
    /**
     * Width and height come only from a non-zero onVideoSizeChanged and are handed to setFixedSize
     * when playback starts.
     */
    private int videoWidth;
    private int videoHeight;
    private boolean videoSizeKnown;
    /**
     * Shared singleton carrying the channel index, name and stream URL. The adapter writes them
     * before opening this activity, and changeChannel rewrites them.
     */
    SingletonFetchAPI api = SingletonFetchAPI.getInstance();
    private AudioManager audioManager;
    private FrameLayout infoBar, infoFrame, topInfoBar;
    private TextView channelNameView, dateTimeView;
    private ProgressBar progressBar;
    private ImageButton exitButton;
    private Context context;
    private SwipeGestureListener gestureHandler;

    private int mTicks=0;
    /**
     * One-shot flag read by the poll runnable. It is set by enablePolling and cleared right after
     * one reconnect.
     */
    private boolean polling;
    /**
     * Shared by startPolling and onStop, so the self-reposting runnable can be removed from one
     * place.
     */
    private final Handler pollHandler = new Handler();

    /**
     * The name is looked up in the full database favorites list at the shared index, so that index
     * must lie between 0 and the last favorite. The clock shows 24-hour time, then weekday, day
     * and month.
     */
    private void updateChannelInfo(){
    	SimpleDateFormat dateFormat ;	
		String pattern = "HH:mm EEE dd MMM" ;
		
		dateFormat = new SimpleDateFormat(pattern);
		
		Calendar calendar = Calendar.getInstance();
		String theTime = dateFormat.format(calendar.getTime());
		
		List<FavoriteChannel> favorites = DatabaseHelper.getInstance(context).getAllFavorites(); 
		channelNameView.setText(favorites.get(api.getChannelIndex()).getName());
		dateTimeView.setText(theTime);
    }
    
    /**
     * The bars are made visible, given the fade animation, then set INVISIBLE. A parent still
     * draws a child that has a running animation, so the bars show for the length of the fade and
     * stay hidden afterwards.
     */
    private void showInfoBars(){

		infoBar.setVisibility(View.VISIBLE);		
		topInfoBar.setVisibility(View.VISIBLE);
		
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade);
		infoBar.startAnimation(animation);
		topInfoBar.startAnimation(animation);

		infoBar.setVisibility(View.INVISIBLE);
		topInfoBar.setVisibility(View.INVISIBLE);

		infoFrame.requestFocus();		
    }
    
    /**
     * In portrait, the width fills the display and the height follows the video's aspect ratio.
     * For example, 1280x720 on a 1080-wide display gives a height of 607. Video that is not wider
     * than tall falls back to a 16:9 height. In landscape, the surface takes the parent's width
     * and height.
     */
    private void resizeVideo(String mode){
    	
    	float aspectRatio;
        float videoWidth = mediaPlayer == null ? 0 : mediaPlayer.getVideoWidth();
        float videoHeight = mediaPlayer == null ? 0 : mediaPlayer.getVideoHeight();
        // Before the player knows its size, or with no player, both dimensions are 0, so this
        // divides 0 by 0 and gives NaN. NaN fails the > 1 test, so the 16:9 branch is taken.
        aspectRatio = videoWidth / videoHeight;
        
        // The parent's size is used only in landscape, where the surface is stretched to fill it
        // regardless of the video's ratio.
        View parentView = (View)surfaceView.getParent();
        float parentWidth = parentView.getWidth();
        float parentHeight = parentView.getHeight();
              
     	Display display = getWindowManager().getDefaultDisplay();
     	int width = display.getWidth();
     	int height = display.getHeight();
     	float displayRatio = (float)width/(float)height;
        
    	ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
    	if(mode.equalsIgnoreCase("portrait")){

    		if(aspectRatio>1){
        		lp.width = width; 
        		lp.height = (int) (width/aspectRatio);
    		}else{
        		lp.width = width; 
        		lp.height = (int) ((float)width/1.7777778);
    		}
   
    	}else{
    		// Landscape ignores aspectRatio, so a 4:3 stream is stretched to the parent's shape.
    		lp.width = (int)parentWidth;
    		lp.height = (int)parentHeight;
    	}
		surfaceView.setLayoutParams(lp);
    }
    
    /**
     * Builds "35" followed by seven digits, each the last digit of a Build field's length; a MODEL
     * of 12 characters, for example, adds "2". The UUID takes that string's hashCode as its high
     * bits and the hashCode of Build.SERIAL, read by reflection, as its low bits. If reflection
     * throws, the literal "serial" is used instead. The same device therefore gives the same id on
     * every call.
     */
    public static String deviceId() {
    	  String dev = 
    	      "35" +
    	      Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
    	      Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +
    	      Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 +
    	      Build.PRODUCT.length() % 10;
    	  
    	  String serial;
    	  try{
    			serial = Build.class.getField("SERIAL").get(null).toString();
    	      return new UUID(dev.hashCode(), serial.hashCode()).toString();
    	  } catch (Exception e) {
    	       serial = "serial";
    	  }
    	  return new UUID(dev.hashCode(), serial.hashCode()).toString();
     }
    /**
     * Each call replaces the runnable that re-posts itself every 500 ms until onStop. The polling
     * flag makes it act once per enablePolling(), since it clears the flag straight after checking
     * the connection.
     */
    private void startPolling() {
    	final Handler handler = pollHandler;
    	// Clearing the handler first keeps one runnable alive; otherwise every channel change
    	// would add another 500 ms loop.
    	handler.removeCallbacksAndMessages(null);
    	final Runnable r = new Runnable() {
    		public void run() {
    			if(polling == true){
    				checkConnection();
    				disablePolling();
    			}
	    		handler.postDelayed( this, 500 );
    		}
    	};
    	// The first run is posted at once, so a channel change reconnects without waiting 500 ms.
    	handler.post( r );
    }

    private void enablePolling(){
    	polling = true;
    	mTicks = 0;
    }

    private void disablePolling(){
    	polling = false;
    	mTicks = 0;
    }
    
    /**
     * The flags are reset first so the next player again waits for both prepare and size
     * callbacks. Both branches release the current player; a new one is started only when a
     * connection exists, on the URL that changeChannel just stored.
     */
    private void checkConnection(){
    	resetState();
    	boolean isNetworkAvailable = isNetworkAvailable();
    	
    	if(!isNetworkAvailable){
        	releasePlayer();
	    	Toast.makeText(this, "No Internet!", Toast.LENGTH_LONG).show();
	    }else{
        	releasePlayer();
        	startPlayer();
	    }
    }
    
    /**
     * changeChannel must run before updateChannelInfo and the poller, because both read the index
     * and URL it writes. The progress bar stays visible until onPrepared or onVideoSizeChanged
     * starts playback.
     */
    private void channelUp(){
    	progressBar.setVisibility(View.VISIBLE);
		changeChannel("up");
		api.setChannelFilter("videoviewframe");
    	prepareView();
        updateChannelInfo();
        enablePolling();
        startPolling();
        showInfoBars();
    }

    /**
     * Mirror of channelUp, stepping the index backwards with wrap-around to the last favorite.
     */
    private void channelDown(){
    	progressBar.setVisibility(View.VISIBLE);
		changeChannel("down");
		api.setChannelFilter("videoviewframe");
    	prepareView();
        updateChannelInfo();
        enablePolling();
        startPolling();
        showInfoBars();
    }
    
    /**
     * Refreshes only the overlay; the running player is left alone. It runs from onCreate, on a
     * double tap and on every touch of the info frame.
     */
    private void reloadVideo(){
		api.setChannelFilter("videoviewframe");
    	prepareView();
        updateChannelInfo();
        showInfoBars();
    }
    
    private void startPlayer(){
    	Map<String, String> headers = new HashMap<String,String>();
    	headers.put("User-Agent", "ATN_MOBILE_PLAYER_"+deviceId());

    	Uri streamURI = Uri.parse(api.getStreamUrl());
    	
    	 try {
             mediaPlayer = new MediaPlayer();                
             // The header map is passed with the URI, so every request for the stream carries the
             // device-specific User-Agent.
             mediaPlayer.setDataSource(this, streamURI, headers);
             mediaPlayer.setDisplay(surfaceHolder);
             // prepareAsync returns at once, and callbacks are delivered on this thread's looper.
             // That is why listeners registered after it still receive onPrepared and
             // onVideoSizeChanged.
             mediaPlayer.prepareAsync();
             mediaPlayer.setOnBufferingUpdateListener(this);
             mediaPlayer.setOnCompletionListener(this);
             mediaPlayer.setOnPreparedListener(this);
             mediaPlayer.setOnVideoSizeChangedListener(this);
             mediaPlayer.setOnErrorListener(this);
             mediaPlayer.setOnInfoListener(this);
             mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

         } catch (Exception e) {
          // Any failure while setting up the player is logged, and the half-built player is
          // released, leaving mediaPlayer null.
          Log.e("VideoView", "MediaPlayer error: " + e.getMessage(), e);
          releasePlayer();
         }

    }

    private void resetState(){
    	videoWidth = 0;
    	videoHeight = 0;
    	prepared = false;
    	videoSizeKnown = false;
    }
    
    /**
     * Sizes the surface to the video and starts playback.
     */
    private void startPlayback()
    {
    	surfaceHolder.setFixedSize(videoWidth, videoHeight);
    	mediaPlayer.start();
    }
     
     /**
      * Nulling the field makes repeated calls harmless, since back, stop, pause, error and
      * reconnect paths can each call it.
      */
     private void releasePlayer()
     {
          if(mediaPlayer != null) {
               mediaPlayer.release();
               mediaPlayer = null;
          }
     }
     
    private boolean isNetworkAvailable(){
    	return new NetworkChecker(this).isConnected();
    }
    
    private void prepareView(){
    	
    }
    
    // Channel Up / Down
    @Override
	public void onSwipe(int direction) {
			// A left swipe goes to the next favorite and a right swipe to the previous one; up and
			// down swipes are ignored.
			switch ( direction ) {
			case SwipeGestureListener.SWIPE_LEFT :
				channelUp();
				infoFrame.requestFocus();
				break;
			case SwipeGestureListener.SWIPE_RIGHT :
				channelDown();
				infoFrame.requestFocus();
			    break;
		}
		
	}
	
	/**
	 * count becomes the last valid index. With 5 favorites, count is 4: "up" from 4 wraps to 0,
	 * and "down" from 0 wraps to 4. Any other direction string leaves the index as it is but still
	 * reloads the name and URL.
	 */
	public void changeChannel(String direction){
		int count;
		DatabaseHelper db = DatabaseHelper.getInstance(context);
		List<FavoriteChannel> favorites = db.getAllFavorites();
		count = db.countFavorites();
		count -= 1;

	    if(direction.equalsIgnoreCase("up")){
		    if(api.getChannelIndex() == count){
		    	api.setChannelIndex(0);
		    }
		    else{
		    	api.setChannelIndex(api.getChannelIndex()+1);
		    }
	    }
	    
	    if(direction.equalsIgnoreCase("down")){
		    if(api.getChannelIndex() == 0){
		    	api.setChannelIndex(count);
		    }
		    else{
		    	api.setChannelIndex(api.getChannelIndex()-1);
		    }
	    }

	    api.setChannelName(favorites.get(api.getChannelIndex()).getName());
	    api.setStreamUrl(favorites.get(api.getChannelIndex()).getStreamingUrl());
	}
	

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
	    // Each touch first passes through the gesture listener, which may rewrite its action. It
	    // then goes to the info frame, and only then through normal dispatch.
	    gestureHandler.filterTouch( e );
	    infoFrame.onTouchEvent(e);
	    return super.dispatchTouchEvent(e);  //let the activity loose the touch event as well
	}

	@Override
	public void onDoubleTap(){
		reloadVideo();
	    infoFrame.requestFocus();
	}
	
    /**
     * Compares the display's width with its height: equal gives SQUARE, narrower gives PORTRAIT,
     * otherwise LANDSCAPE. surfaceCreated treats everything except LANDSCAPE as portrait.
     */
    public int getScreenOrientation()
    {
        Display getOrient = getWindowManager().getDefaultDisplay();
        int orientation = Configuration.ORIENTATION_UNDEFINED;
        if(getOrient.getWidth()==getOrient.getHeight()){
            orientation = Configuration.ORIENTATION_SQUARE;
        } else{ 
            if(getOrient.getWidth() < getOrient.getHeight()){
                orientation = Configuration.ORIENTATION_PORTRAIT;
            }else { 
                 orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }

	@Override
	public void onBackPressed() {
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
		super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	resizeVideo("landscape");
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
        	resizeVideo("portrait");
        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoplayback);
		surfaceView = (SurfaceView)this.findViewById(R.id.SurfaceViewMediaPlayer);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
	    infoBar = (FrameLayout) findViewById(R.id.infobar);
	    topInfoBar = (FrameLayout) findViewById(R.id.top_info_bar);
	    infoFrame = (FrameLayout) findViewById(R.id.infoFrameLayout);
	    channelNameView = (TextView)findViewById(R.id.channel_name_textv);
	    dateTimeView = (TextView)findViewById(R.id.datetime_textview);
	    exitButton = (ImageButton)findViewById(R.id.exit_imagebutton);
	    exitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				releasePlayer();
		        disablePolling();
				resetState();
		        finish();
			}
			
		});
	    gestureHandler = new SwipeGestureListener( this, this ); //handle the touches and dispatch events to the Activity as well
	    // The initial name comes from the singleton that the adapter filled before starting this
	    // activity.
	    channelNameView.setText(api.getChannelName());
        infoFrame.requestFocus();
	    infoFrame.setOnTouchListener(this);
	    reloadVideo();
        
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("VideoView", "onError called");
        releasePlayer();
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
	    Log.d("MyMediaPlayer", "mediaplayer has info: "+ what + "," + extra);
		return false;
	}

	@Override
    public void onPause() {
		super.onPause();
        releasePlayer();
        resetState();
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
        Log.i("VideoView", "onPrepared called");
        prepared = true;
        if (prepared && videoSizeKnown)
        {
        	startPlayback();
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
	    reloadVideo();
	    infoFrame.requestFocus();
		return false;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mediaplayer, int width, int height) {
        Log.i("VideoView", "onVideoSizeChanged called");
        // A zero dimension is ignored, so videoSizeKnown stays false and playback waits for a
        // later valid size.
        if (width == 0 || height == 0)
        {
            Log.e("VideoView", "invalid video width(" + width + ") or height(" + height + ")");
            return;
        }
        videoSizeKnown = true;
        videoWidth = width;
        videoHeight = height;
        if (prepared && videoSizeKnown)
        {
        	startPlayback();
            progressBar.setVisibility(View.GONE);
        } 
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {
		Log.d("VideoView", "surfaceChanged called");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
        Log.d("VideoView", "surfaceCreated called");		
        startPlayer();
        
        if ( getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) //landscape
        {
        	resizeVideo("landscape");
        }
        else //portrait
        {
        	resizeVideo("portrait");
        }
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("VideoView", "surfaceDestroyed called");
	}
    



}
