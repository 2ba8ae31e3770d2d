/*
 * Sends GET requests to the streaming service for login, channels, favorites and packages, and
 * copies the list replies into the local SQLite tables through DatabaseHelper. Each request method
 * except login reads the stored username, password and, where needed, package from the global
 * table. It adds a serial built by deviceId and queues the request on the shared
 * SingletonFetchAPI. Results are not returned: each call sets a status value on SingletonFetchAPI
 * before queuing and sets it again in the success or error listener, so callers read those values.
 * The non-login calls send whatever credentials the global table holds, so they depend on login
 * having stored them.
 */
package com.braravia.tv.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.Request.Priority;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.braravia.tv.Network.JsonArrayRequest;
import com.braravia.tv.Network.JsonObjectRequest;
import com.braravia.tv.SingletonFetchAPI;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Channel API
 */
public class ChannelApi {
    /**
     * Shared request queue and status holder; every request built here is queued through it.
     */
    SingletonFetchAPI fetchApi = SingletonFetchAPI.getInstance();
	private Context context;
	/**
	 * Login result mapped to "200" or "999", set only in the login success listener.
	 */
	private String accountStatus; 
    /**
     * Set by login or reloaded from the global table at the start of each request method, so these
     * hold only the values of the latest call.
     */
    private String username;
    private String password;
    private String packageName;
    
	public ChannelApi(Context context) {
        super();
        this.context = context;
	}

    /**
     * Generic method for handling errors
     */
    private void handleError (Exception ex){
        ex.printStackTrace();
    }
    
  //---------------------------- Start Device ID --------------------------
    public static String deviceId(){
    	// The text is "35" followed by seven digits, each a property length modulo 10; for example
    	// a BRAND of "google" (6 characters) adds 6, and a MODEL of 13 characters adds 3. Its
    	// hashCode becomes the high 64 bits of the UUID.
    	String m_szDevIDShort = "35" + 
			 Build.BOARD.length()%10 + 
			 Build.BRAND.length()%10 + 
			 Build.CPU_ABI.length()%10 + 
			 Build.DEVICE.length()%10 + 
			 Build.MANUFACTURER.length()%10 + 
			 Build.MODEL.length()%10 + 
			 Build.PRODUCT.length()%10 ;
    	String serial = null;
    	try {        	
    	  // SERIAL is read by reflection; any failure goes to the catch, which uses the text
    	  // "serial" instead, so the method still returns a UUID built by the same formula below.
    	  serial = Build.class.getField("SERIAL").get(null).toString();
    	  return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    	}catch (Exception exception) {       
    		serial = "serial"; 
    	}
    	
		return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }
  //---------------------------- End Device ID --------------------------
    
    // ========================== Start Fetch Channels ==============================
    public void fetchChannels(){
	    final DatabaseHelper db = DatabaseHelper.getInstance(context);
	    // Channel status is 1 while loading; only a fully parsed reply sets it to 0, and any
	    // failure sets it back to 1.
	    fetchApi.setChannelStatus(1);
		//Start: Fetch Parameters
	    username = db.getGlobalValue("username");
	    password = db.getGlobalValue("password");
	    packageName = db.getGlobalValue("package");
	    String deviceId = deviceId();
	    String endpoint = "channels.php";
	    // Email and password are URI-encoded; the package and serial are appended unencoded.
	    String url = "http://api.streaming.example/ios/v1/" + endpoint + "?email=" + Uri.encode(username) + "&password=" + Uri.encode(password) + "&package=" + packageName + "&serial=" + deviceId;
	  
	    JsonArrayRequest jsonArrayRequest = new JsonArrayRequest
	    (Request.Method.GET, url, null, new Response.Listener<JSONArray>()
	    {  
	    	@Override
	    	public void onResponse(JSONArray response) {
						try{
	             	    	// The table is dropped and recreated before parsing, so the reply
	             	    	// fully replaces the stored list; if parsing throws partway, only the
	             	    	// rows inserted before the failure remain.
	             	    	db.recreateChannelsTable();
	             	       for (int i = 0; i < response.length(); i++) {
	             	    	   JSONObject list = response.getJSONObject(i);
	             	    	    String channelId = list.getString("ID");
	             	    	    String channelName = list.getString("Name");
	             	    	    // Favorite is read as a JSON boolean and stored through toString
	             	    	    // as "true" or "false", the same texts markFavorite and
	             	    	    // unmarkFavorite write.
	             	    	    Boolean channelFavorite = list.getBoolean("Favorite");
	             	    	    String channelUrl = list.getString("URL");
	             	    		db.insertChannel(channelName, channelId, channelUrl, channelFavorite.toString());
	             	    	}
	             	    	// Reached only after every element was inserted; a missing key or a
	             	    	// wrong type throws into the catch below.
	             	    	fetchApi.setChannelStatus(0);
	      	    	    }catch(Exception ex){
	      	    	    	handleError(ex);
	      	    	    	fetchApi.setChannelStatus(1);
	      	    	    }
					}
	    }, new Response.ErrorListener()
	    {
	    	@Override
	    	public void onErrorResponse(VolleyError error) {
	    		handleError(error);
	    		fetchApi.setChannelStatus(1);
	    	}
	    });
	    // Queued at HIGH priority; the method returns before any reply arrives.
	    jsonArrayRequest.setPriority(Priority.HIGH);   
        fetchApi.addToRequestQueue(jsonArrayRequest);
  }
    // ========================== End Fetch Channels ==============================

    //---------------------------- Start Add Favorite --------------------------
    public void addFavorite(String channelId){
	    final DatabaseHelper db = DatabaseHelper.getInstance(context);
	    username = db.getGlobalValue("username");
	    password = db.getGlobalValue("password");
	    packageName = db.getGlobalValue("package");
	    
	    String deviceId = deviceId();

	    // The favorite status goes to 1 here and to 0 on any reply; the reply body is not read and
	    // no local table is changed by this method.
	    fetchApi.setFavoriteStatus(1);
	    String endpoint = "add_favorite.php";
	    // This endpoint takes the package as package_id, while the list endpoints use package.
	    String url = "http://api.streaming.example/ios/v1/" + endpoint + "?email=" + Uri.encode(username) + "&password=" + Uri.encode(password) + "&package_id=" + packageName + "&channel_id=" + channelId + "&serial=" + deviceId;
	  
	    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
	    (Request.Method.GET, url, null, new Response.Listener<JSONObject>()
	    {  
	    	@Override
	    	public void onResponse(JSONObject response) {
						try{
	             	    	fetchApi.setFavoriteStatus(0);
	      	    	    }catch(Exception ex){
	      	    	    	handleError(ex);
	      	    	    	fetchApi.setFavoriteStatus(1);
	      	    	    }
					}
	    }, new Response.ErrorListener()
	    {
	    	@Override
	    	public void onErrorResponse(VolleyError error) {
	    		handleError(error);
	    		fetchApi.setFavoriteStatus(1);
	    	}
	    });
	    jsonObjectRequest.setPriority(Priority.HIGH);   
        fetchApi.addToRequestQueue(jsonObjectRequest);
    }
  //---------------------------- End Add Favorite --------------------------

  //---------------------------- Start Login --------------------------
    public void login(String arg_username, String arg_password){
	    final DatabaseHelper db = DatabaseHelper.getInstance(context);
	    SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(context);
	    final SharedPreferences.Editor prefEditor = prefManager.edit();
	    
	    // Login takes the credentials as arguments and saves them to the global table before
	    // sending the request, so they stay stored even if the request fails, provided the global
	    // rows already exist.
	    username = arg_username;
	    password = arg_password;
	    String deviceId = deviceId();

	    db.updateGlobal("username", username);
	    db.updateGlobal("password", password);
	    
	    // Session status 2 marks the login as pending; the listeners set 0 on a reply with a
	    // Status field and 1 on failure.
	    fetchApi.setSessionStatus(2);
	    String endpoint = "login.php";
	    String url = "http://api.streaming.example/ios/v1/" + endpoint + "?email=" + Uri.encode(username) + "&password=" + Uri.encode(password) + "&serial=" + deviceId;
	  
	    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
	    (Request.Method.GET, url, null, new Response.Listener<JSONObject>()
	    {  
	    	@Override
	    	public void onResponse(JSONObject response) {
	    		try{
             	    // Any Status other than OK, in any letter case, maps to "999"; session status
             	    // still becomes 0, so success is told apart by the response code, not by the
             	    // session status.
             	    accountStatus = response.getString("Status");
             	    if (accountStatus.equalsIgnoreCase("OK"))
             	    	accountStatus="200";
             	    else
             	    	accountStatus="999";
             	    fetchApi.setResponseCode(accountStatus);
		    	    fetchApi.setSessionStatus(0);
		    	    db.updateGlobal("username", username);
		    	    db.updateGlobal("password", password);
		    	    // The credentials and the mapped account status are also kept in the default
		    	    // shared preferences; commit writes them synchronously.
		    	    prefEditor.putString("email", username);
		    	    prefEditor.putString("password", password);
		    	    prefEditor.putString("account_status", accountStatus);
		    	    prefEditor.commit();
      	    	    }catch(Exception ex){
      	    		handleError(ex);
      	    		// A reply without a Status string, or a network error below, sets "999" and
      	    		// session status 1.
      	    		fetchApi.setResponseCode("999");
      	    		fetchApi.setSessionStatus(1);
      	    	    }
					}
	    }, new Response.ErrorListener()
	    {
	    	@Override
	    	public void onErrorResponse(VolleyError error) {
	    		handleError(error);
	    		fetchApi.setResponseCode("999");
	    		fetchApi.setSessionStatus(1);
	    	}
	    });
	    jsonObjectRequest.setPriority(Priority.HIGH);   
        fetchApi.addToRequestQueue(jsonObjectRequest);
    }
  //---------------------------- End Login --------------------------
    
    // ========================== Start Fetch Favorites ==============================
    public void fetchFavorites(){
	    final DatabaseHelper db = DatabaseHelper.getInstance(context);
	    // Uses the same favorite status as addFavorite and removeFavorite, so any of the three
	    // requests changes this one value.
	    fetchApi.setFavoriteStatus(1);
		//Start: Fetch Parameters
	    username = db.getGlobalValue("username");
	    password = db.getGlobalValue("password");
	    packageName = db.getGlobalValue("package");
	    String deviceId = deviceId();
	    String endpoint = "favorites.php";
	    String url = "http://api.streaming.example/ios/v1/" + endpoint + "?email=" + Uri.encode(username) + "&password=" + Uri.encode(password) + "&package=" + packageName + "&serial=" + deviceId;
	  
	    JsonArrayRequest jsonArrayRequest = new JsonArrayRequest
	    (Request.Method.GET, url, null, new Response.Listener<JSONArray>()
	    {  
	    	@Override
	    	public void onResponse(JSONArray response) {
						try{
	             	    	// Same replace-then-fill steps as fetchChannels, but on the favorite
	             	    	// table, whose rows have no flag column.
	             	    	db.recreateFavoritesTable();
	             	       for (int i = 0; i < response.length(); i++) {
	             	    	   JSONObject list = response.getJSONObject(i);
	             	    		String channelId = list.getString("ID");
	             	    		String channelName = list.getString("Name");
	             	    	    String channelUrl = list.getString("URL");
	             	    		db.insertFavorite(channelName, channelId, channelUrl);
	             	    	}
	             	    	fetchApi.setFavoriteStatus(0);
	      	    	    }catch(Exception ex){
	      	    	    	handleError(ex);
	      	    	    	fetchApi.setFavoriteStatus(1);
	      	    	    }
					}
	    }, new Response.ErrorListener()
	    {
	    	@Override
	    	public void onErrorResponse(VolleyError error) {
	    		handleError(error);
	    		fetchApi.setFavoriteStatus(1);
	    	}
	    });
	    jsonArrayRequest.setPriority(Priority.HIGH);   
        fetchApi.addToRequestQueue(jsonArrayRequest);
  }
    // ========================== End Fetch Favorites ==============================

    //---------------------------- Start Remove Favorite --------------------------
    public void removeFavorite(String channelId){
	    final DatabaseHelper db = DatabaseHelper.getInstance(context);
	    username = db.getGlobalValue("username");
	    password = db.getGlobalValue("password");
	    packageName = db.getGlobalValue("package");
	    
	    String deviceId = deviceId();

	    // Same request shape as addFavorite with the remove endpoint; the reply body is ignored
	    // and only the favorite status changes.
	    fetchApi.setFavoriteStatus(1);
	    String endpoint = "remove_favorite.php";
	    String url = "http://api.streaming.example/ios/v1/" + endpoint + "?email=" + Uri.encode(username) + "&password=" + Uri.encode(password) + "&package_id=" + packageName + "&channel_id=" + channelId + "&serial=" + deviceId;
	  
	    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
	    (Request.Method.GET, url, null, new Response.Listener<JSONObject>()
	    {  
	    	@Override
	    	public void onResponse(JSONObject response) {
						try{
	             	    	fetchApi.setFavoriteStatus(0);
	      	    	    }catch(Exception ex){
	      	    	    	handleError(ex);
	      	    	    	fetchApi.setFavoriteStatus(1);
	      	    	    }
					}
	    }, new Response.ErrorListener()
	    {
	    	@Override
	    	public void onErrorResponse(VolleyError error) {
	    		handleError(error);
	    		fetchApi.setFavoriteStatus(1);
	    	}
	    });
	    jsonObjectRequest.setPriority(Priority.HIGH);   
        fetchApi.addToRequestQueue(jsonObjectRequest);
    }
  //---------------------------- End Remove Favorite --------------------------
    
    // ========================== Start Fetch Packages ==============================
    public void fetchPackages(){
	    final DatabaseHelper db = DatabaseHelper.getInstance(context);
	    username = db.getGlobalValue("username");
	    password = db.getGlobalValue("password");
	    String deviceId = deviceId();
	    // Packages have their own status value; this request sends no package because it fetches
	    // the list of packages.
	    fetchApi.setPackageStatus(1);
	    String endpoint = "packages.php";
	    String url = "http://api.streaming.example/ios/v1/" + endpoint + "?email=" + Uri.encode(username) + "&password=" + Uri.encode(password) + "&serial=" + deviceId;
	    
	    JsonArrayRequest jsonArrayRequest = new JsonArrayRequest
	    (Request.Method.GET, url, null, new Response.Listener<JSONArray>()
	    {  
	    	@Override
	    	public void onResponse(JSONArray response) {
						try{
	             	    	// The table is replaced before parsing, as in fetchChannels, so a
	             	    	// failure partway leaves only the rows inserted so far.
	             	    	db.recreatePackagesTable();
	             	       for (int i = 0; i < response.length(); i++) {
	             	    	    JSONObject list = response.getJSONObject(i);
	             	    	   
	             	    	    String packageId = list.getString("ID");
	             	    	    // This local packageName shadows the field, so the field keeps its
	             	    	    // earlier value.
	             	    	    String packageName = list.getString("Name");
	             	    		String packageExpiry = list.getString("Expiry");
	             	    		// A JSON null Expiry reads back as the text "null" and is stored
	             	    		// as "-", the marker that countPackages and getPackages treat as
	             	    		// inactive; any other text is kept as sent.
	             	    		if (packageExpiry.equalsIgnoreCase("null"))
	             	    			packageExpiry="-";	 
	             	    	    db.insertPackage(packageName, packageId, packageExpiry);
	             	    	}
	             	    	fetchApi.setPackageStatus(0);
	      	    	    	}catch(Exception ex){
				    		handleError(ex);
				    		fetchApi.setPackageStatus(1);
				    	}
					}
	    }, new Response.ErrorListener()
	    {
	    	@Override
	    	public void onErrorResponse(VolleyError error) {
	    		handleError(error);
	    		fetchApi.setPackageStatus(1);
	    	}
	    });
	    jsonArrayRequest.setPriority(Priority.HIGH);   
        fetchApi.addToRequestQueue(jsonArrayRequest);
  }
    // ========================== End Fetch Packages ==============================
}
