/*
 * Serves as the process-wide store of shared state. onCreate keeps the instance in a static field
 * and creates a Volley request queue. Other code reads and writes plain getters and setters:
 * status values that background tasks poll, the last response code, search state and query, the
 * chosen channel, the channel filter and device metrics. Only the four status fields are volatile,
 * and no method here is synchronized except getInstance.
 */
package com.braravia.tv;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class SingletonFetchAPI extends Application {

    /**
     * Set only in onCreate; until then getInstance returns null.
     */
    private static SingletonFetchAPI instance;

     /* DEBUG */
    public final Boolean debugEnabled = true;

    /* API URLs */
    private static String CHANNELS_URL = "http://api.streaming.example/ios/v1/channels.php";
    private static String FAVORITES_URL = "http://api.streaming.example/ios/v1/favorites.php";
    private static String ADD_FAVORITE_URL = "http://api.streaming.example/ios/v1/add_favorite.php";
    private static String REMOVE_FAVORITE_URL = "http://api.streaming.example/ios/v1/remove_favorite.php";
    private static String PACKAGES_URL = "http://api.streaming.example/ios/v1/packages.php";
    private static String LOGIN_URL = "http://api.streaming.example/ios/v1/login.php";

    /* TRACKERS */
    private String streamUrl = "";
    /**
     * Volatile because MainActivity's AsyncTasks read these in polling loops on pool threads while
     * other code sets them, so each read sees the latest value.
     */
    private volatile int channelStatus;
    private volatile int packageStatus;
    private volatile int favoriteStatus;
    private volatile int sessionStatus;
    /**
     * Current channel position and name, with the stream URL above, held for whichever screen sets
     * and reads them.
     */
    private int channelIndex = 0;
    private String channelName = "";
    private String channelFilter = "";
    /**
     * Last response code as text; the login tasks compare it with "200".
     */
    private String responseCode = "";

    /* Search Controls*/
    private String searchState = "notactive";
    private String searchQuery = "";

    /* Device Info */
    private float dpHeight = 0;
    private float dpWidth = 0;
    private String deviceDensity = "";
    private String resolution = "";
    private String resolutionDp = "";

    public void setDpHeight(float dpHeight) {
        this.dpHeight = dpHeight;
    }

    public void setChannelIndex(int channelIndex) {
        this.channelIndex = channelIndex;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public int getChannelIndex() {
        return this.channelIndex;
    }

    public void setDpWidth(float dpWidth) {
        this.dpWidth = dpWidth;
    }

    public void setPackageStatus(int packageStatus) {
        this.packageStatus = packageStatus;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelName() {
        return this.channelName;
    }

    public void setChannelFilter(String channelFilter){
        this.channelFilter = channelFilter;
    }
    public void setFavoriteStatus(int favoriteStatus){this.favoriteStatus = favoriteStatus;}

    public int getPackageStatus() {
        return packageStatus;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }
    public void setChannelStatus(int channelStatus){
        this.channelStatus = channelStatus;
    }
    public int getFavoriteStatus(){return this.favoriteStatus;}
    public void setSearchState(String searchState){this.searchState = searchState;}
    public void setSessionStatus(int sessionStatus){this.sessionStatus = sessionStatus;}
    public int getChannelStatus(){
        return this.channelStatus;
    }
    public void setSearchQuery(String searchQuery){this.searchQuery = searchQuery;}
    public int getSessionStatus(){return this.sessionStatus;}
    public void setDeviceDensity(String deviceDensity){this.deviceDensity = deviceDensity;}
    public String getResponseCode(){
        return this.responseCode;
    }
    public void setResolution(String resolution){this.resolution = resolution;}
    public String getSearchState(){
        return this.searchState;
    }
    public void setResolutionDp(String rdp){this.resolutionDp = rdp;}
    public String getSearchQuery(){
        return this.searchQuery;
    }
    public float getDpHeight(){
        return  this.dpHeight;
    }
    public float getDpWidth(){
        return  this.dpWidth;
    }
    public String getDeviceDensity(){
        return this.deviceDensity;
    }
    public String getResolution(){
        return this.resolution;
    }
    public String getResolutionDp(){
        return this.resolutionDp;
    }
    public static final String className = SingletonFetchAPI.class.getName();

    /**
     * The lock only covers the read; it returns whatever onCreate stored, or null before that.
     */
    public static synchronized SingletonFetchAPI getInstance() {
        return instance;
    }
    public String getStreamUrl() {
        return this.streamUrl;
    }

    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the queue is built, so getInstance works from this point of onCreate on.
        instance = this;
        this.requestQueue = Volley.newRequestQueue(getApplicationContext());
    }

    public RequestQueue getRequestQueue() {
        return this.requestQueue;
    }

    /**
     * Tags each request with this class's name so queued requests can be handled as one group by
     * that tag, for example with RequestQueue.cancelAll; getRequestQueue is null before onCreate.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(className);
        getRequestQueue().add(req);
    }
}
