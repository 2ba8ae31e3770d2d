/*
 * Runs the main screen: a toolbar and navigation drawer around one fragment container, plus the
 * login, subscription check and list refreshes. On start it saves device metrics, seeds default
 * global rows, copies saved credentials from preferences into the database, and then either checks
 * the subscription with the stored credentials or shows a login dialog. A successful check
 * refreshes channels, favorites and packages, or opens the package list when no package is stored.
 * Each network step calls ChannelApi, and an AsyncTask then polls a status field on the shared
 * SingletonFetchAPI, reacting in onPostExecute. A handler loop checks the stored package every 500
 * ms and reloads the channel and favorite lists when it changes, until onDestroy.
 */
package com.braravia.tv;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.braravia.tv.LiveTV.ChannelListFragment;
import com.braravia.tv.Favorites.FavoritesFragment;
import com.braravia.tv.packages.PackagesFragment;
import com.braravia.tv.activation.ActivateCodeFragment;
import com.braravia.tv.activation.ActivateCodeFragment.FragmentInteractionListener;
import com.braravia.tv.Network.NetworkChecker;
import com.braravia.tv.storage.DatabaseHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Drawer item taps arrive in onNavigationItemSelected, and the activation dialog reports its
 * result through onFragmentInteraction.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener ,
                                               FragmentInteractionListener {

    /**
     * Application context, stored statically in onCreate and read by showToast, logout,
     * reloadLists and the package watcher, so those must not run before onCreate has set it.
     */
    private static Context appContext;
    /**
     * Guard for the package watcher loop: set true in onCreate and false in onDestroy, after which
     * the next tick stops reposting itself.
     */
    private boolean isRunning;
    /**
     * Package value the watcher last acted on; set when the watcher starts and again by
     * reloadLists, so one change to the stored package triggers one reload.
     */
    private String lastPackage;
    /**
     * Built during field initialization with this activity, before onCreate runs; its fetch and
     * login calls are followed by the tasks below polling status fields on fetchApi.
     */
    private com.braravia.tv.storage.ChannelApi apiClient = new com.braravia.tv.storage.ChannelApi(this);

    /**
     * Views inside the login dialog, rebound each time showLoginDialog builds a new dialog and
     * read by LoginTask.
     */
    private ProgressBar loginProgress;
    private Dialog loginDialog;
    private EditText usernameField;
    private EditText passwordField;
    private TextView loginMessageView;


    /**
     * Returns the instance that SingletonFetchAPI.onCreate stored, or null if that has not run
     * yet.
     */
    SingletonFetchAPI fetchApi = SingletonFetchAPI.getInstance();


    /**
     * Credentials and package id as last read from the DatabaseHelper globals; validateSession and
     * showLoginDialog fill them, and SubscriptionCheckTask sends username and password exactly as
     * held here.
     */
    private String username;
    private String password;
    private String packageId;
    /**
     * Records the new package before starting the refreshes, so the watcher's next tick sees no
     * change and does not reload again; the channel task then finishes by showing live TV.
     */
    private void reloadLists() {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(appContext);
        lastPackage = databaseHelper.getGlobalValue("package");
        updateChannels();
        updateFavorites();
    }

    /**
     * Clears credentials in both the database and the preferences. commit writes synchronously, so
     * validateSession then reads empty preferences and, when online, shows the login dialog;
     * offline it only shows the no-internet toast.
     */
    private void logout() {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);
        databaseHelper.updateGlobal("username", "");
        databaseHelper.updateGlobal("password", "");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.appContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("email", "");
        editor.putString("password", "");
        editor.commit();
        validateSession();
    }

    private void showToast(String message){
        Toast.makeText(MainActivity.appContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each show method replaces whatever fragment fills the main container, passes a "type"
     * argument, and records the same word as the channel filter on fetchApi, so the filter matches
     * the list on screen.
     */
    private void showLiveTv() {
        ChannelListFragment channelListFragment = new ChannelListFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("type", "live");
        channelListFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_main_flayout,
                channelListFragment).commit();
        fetchApi.setChannelFilter("live");
    }
    private void showFavorites() {
        FavoritesFragment favoritesFragment = new FavoritesFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("type", "favorite");
        favoritesFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_main_flayout,
                favoritesFragment).commit();
        fetchApi.setChannelFilter("favorite");
    }
    private void showPackages() {
        PackagesFragment packagesFragment = new PackagesFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("type", "package");
        packagesFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_main_flayout,
                packagesFragment).commit();
        fetchApi.setChannelFilter("package");
    }

    /**
     * Runs after a successful subscription check. With no stored package the user goes to the
     * package list; otherwise all three lists refresh, and the channel task ends by showing live
     * TV.
     */
    private void checkSelectedPackage() {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);
        packageId = databaseHelper.getGlobalValue("package");
        if(packageId.equals("")){
            showPackages();
        }
        else{
            updateChannels();
            updateFavorites();
            updatePackages();
        }
    }
    /**
     * THREAD_POOL_EXECUTOR lets the channel, favorite and package tasks wait side by side instead
     * of queueing behind each other on the default serial executor.
     */
    private void updateChannels(){
        MainActivity.ChannelUpdateTask channelUpdateTask = new MainActivity.ChannelUpdateTask(MainActivity.this);
        channelUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    private void updateFavorites(){
        MainActivity.FavoriteUpdateTask favoriteUpdateTask = new MainActivity.FavoriteUpdateTask(MainActivity.this);
        favoriteUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updatePackages(){
        MainActivity.PackageUpdateTask packageUpdateTask = new MainActivity.PackageUpdateTask(MainActivity.this);
        packageUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * onPreExecute runs on the UI thread during executeOnExecutor, starting the fetch and showing
     * a progress dialog; doInBackground waits for the status, and onPostExecute closes the dialog.
     */
    private class PackageUpdateTask extends AsyncTask<Void,Void,Void>
    {
        private ProgressDialog progressDialog;
        public PackageUpdateTask(FragmentActivity activity){
            progressDialog = new ProgressDialog(activity);
        }
        @Override
        protected void onPreExecute() {
            // The fetch starts before the background wait; if the package status already reads 0
            // when doInBackground begins, the loop exits at once and the dialog closes right away.
            apiClient.fetchPackages();
            progressDialog.setMessage("Updating Package List....");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Checks every 500 ms on a pool thread; the status field is volatile in
            // SingletonFetchAPI, so a value set on another thread is seen here.
            while (fetchApi.getPackageStatus() != 0) {
                SystemClock.sleep(500);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
        }
    }
    /**
     * Same pattern as PackageUpdateTask, for the favorites list and the favorite status.
     */
    private class FavoriteUpdateTask extends AsyncTask<Void,Void,Void>
    {
        private ProgressDialog progressDialog;
        public FavoriteUpdateTask(FragmentActivity activity){
            progressDialog = new ProgressDialog(activity);
        }
        @Override
        protected void onPreExecute() {
            apiClient.fetchFavorites();
            progressDialog.setMessage("Updating Favorite List....");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            while (fetchApi.getFavoriteStatus() != 0) {
                SystemClock.sleep(500);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
        }
    }

    /**
     * Same pattern as PackageUpdateTask, for channels, but onPostExecute also swaps in the live TV
     * list.
     */
    private class ChannelUpdateTask extends AsyncTask<Void,Void,Void>
    {
     private ProgressDialog progressDialog;
        public ChannelUpdateTask(FragmentActivity activity){
            progressDialog = new ProgressDialog(activity);
        }
         @Override
            protected void onPreExecute() {
                apiClient.fetchChannels();
                progressDialog.setMessage("Updating Channel List....");
                progressDialog.show();
            }

         @Override
            protected Void doInBackground(Void... params) {

                while (fetchApi.getChannelStatus() != 0) {
                    SystemClock.sleep(500);
                }
                return null;
            }

         @Override
            protected void onPostExecute(Void aVoid) {
                progressDialog.dismiss();
                // Runs on the UI thread after the wait, so the new ChannelListFragment is only
                // created once the channel status has read 0.
                showLiveTv();
            }
    }

   /**
    * The String parameter is ignored, and doInBackground returns "Complete" in every case; success
    * is decided only from the response code in onPostExecute.
    */
   private class LoginTask extends AsyncTask<String,String,String> {

       @Override
       protected String doInBackground(String... params) {
           // Waits while the session status stays at 2, checking every 500 ms; any other value
           // ends the wait.
           while (fetchApi.getSessionStatus() == 2) {
               SystemClock.sleep(500);
           }
           return "Complete";
       }

       @Override
       protected void onPreExecute() {
           // The typed password is sent as its lowercase hex MD5 digest, and the username is sent
           // as typed.
           String hashedPass = md5(passwordField.getText().toString());
           apiClient.login(usernameField.getText().toString(), hashedPass);
           loginProgress.setVisibility(View.VISIBLE);
       }

       @Override
       protected void onPostExecute(String name) {
           loginProgress.setVisibility(View.GONE);
           // Compared as text, ignoring case. "200" closes the dialog and re-runs validateSession,
           // which re-reads the stored credentials and decides again what to show.
           if(fetchApi.getResponseCode().equalsIgnoreCase("200")){
               loginDialog.dismiss();
               validateSession();
           }
           else {
               loginMessageView.setText("Username or Password are not Valid!");
               // Only the password field is cleared on failure, so the username stays for another
               // try.
               passwordField.setText("");
           }
       }
   }
   /**
    * Started by validateSession when both stored credentials are non-empty; a "200" response moves
    * on to checkSelectedPackage, and any other response opens the login dialog.
    */
   private class SubscriptionCheckTask extends AsyncTask<Void,Void,Void> {

       private ProgressDialog progressDialog;
       public SubscriptionCheckTask(MainActivity activity){
           progressDialog = new ProgressDialog(activity);
           progressDialog.setCanceledOnTouchOutside(false);
       }
       @Override
       protected Void doInBackground(Void... params) {
           // Same wait as LoginTask, but checking every 1000 ms.
           while (fetchApi.getSessionStatus() == 2) {
               SystemClock.sleep(1000);
           }
           return null;
       }

       @Override
       protected void onPreExecute() {
           // Sends username and password exactly as read from the database, without applying md5.
           apiClient.login(username, password);
           progressDialog.setMessage("Validating Subscription Status....");
           progressDialog.show();
       }

       @Override
       protected void onPostExecute(Void aVoid) {
           if (fetchApi.getResponseCode().equalsIgnoreCase("200")) {
               progressDialog.dismiss();
               checkSelectedPackage();
           }
           else {
               progressDialog.dismiss();
               showLoginDialog();
           }
       }

   }
    /**
     * Builds a new dialog that cannot be cancelled on each call and rebinds the login view fields
     * to it. The stored password is cleared before it is read, so the user has to type it; the
     * username is prefilled unless it is empty or "NULL" in any letter case.
     */
    private void showLoginDialog(){
        loginDialog = new Dialog(this);
        loginDialog.setContentView(R.layout.dialog_login);
        loginDialog.setCanceledOnTouchOutside(false);
        loginDialog.setCancelable(false);
        loginDialog.setTitle("Welcome to StreamBox");
        Button login = (Button) loginDialog.findViewById(R.id.btn_login_dialog);
        loginProgress = (ProgressBar) loginDialog.findViewById(R.id.login_progressbar);
        usernameField = (EditText) loginDialog.findViewById(R.id.username);
        passwordField = (EditText) loginDialog.findViewById(R.id.password);
        loginMessageView = (TextView) loginDialog.findViewById(R.id.login_message);
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);
        passwordField.setText("");
        // Clears the stored password before the read below, so the password value read next comes
        // from the cleared row.
        databaseHelper.updateGlobal("password", "");
        username = databaseHelper.getGlobalValue("username");
        password = databaseHelper.getGlobalValue("password");
        if (username.equalsIgnoreCase("") || username.equalsIgnoreCase("NULL")) {
            usernameField.setText("");
        } else {
            usernameField.setText(username);
        }
        if (password.equalsIgnoreCase("") || password.equalsIgnoreCase("NULL")) {
            passwordField.setText("");
        }
        loginProgress.setVisibility(View.GONE);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either field empty shows a message. Otherwise a new LoginTask runs on
                // AsyncTask's default serial executor, so a second tap queues behind a login that
                // is still running.
                if (usernameField.getText().toString().length() == 0 || passwordField.getText().length() == 0)
                {
                    loginMessageView.setText("Username or Password are Empty");
                } else {
                    new LoginTask().execute("");
                }
            }
        });
        loginDialog.show();
    }
    /**
     * Returns the MD5 digest of the string's bytes in the platform default charset, written as 32
     * lowercase hex digits, or null if MD5 is unavailable.
     */
    public String md5(String string) {
        byte[] dataBytes;
        String resultString = null;
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.reset();
            dataBytes = string.getBytes();
            md.update(dataBytes);
            byte[] messageDigest = md.digest();
            // Create Hex String
            StringBuilder hexString = new StringBuilder(2 * messageDigest.length);
            for (byte aMessageDigest : messageDigest) {
                // Writes the high nibble, then the low one. The mask comes before the shift, which
                // drops sign extension: byte -1 (0xFF) gives 15 and 15, written "ff", and byte
                // 0x0A gives "0a", keeping the leading zero.
                hexString.append(Character.forDigit((aMessageDigest & 0xf0) >> 4, 16));
                hexString.append(Character.forDigit(aMessageDigest & 0x0f, 16));
            }
            resultString = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return resultString;
    }

    /**
     * Channels and Favorites fall back to the package list when no package is stored. Fragment
     * swaps are posted to run 500 ms later, while the drawer closes at once below; settings,
     * activate code and logout return early, so the drawer stays open for them.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);
        int id = item.getItemId();
        if (id == R.id.nav_channels) {
            // The package is checked at tap time, not when the posted runnable runs.
            if(databaseHelper.getGlobalValue("package").equalsIgnoreCase(""))
                showPackages();
            else
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                showLiveTv();
                            }
                        }, 500);
        } else if (id == R.id.nav_favorite) {
            if(databaseHelper.getGlobalValue("package").equalsIgnoreCase(""))
                showPackages();
            else
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                showFavorites();
                            }
                        }, 500);
        } else if (id == R.id.nav_packages) {
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            showPackages();
                        }
                    }, 500);
        } else if (id == R.id.nav_settings) {
            Intent settingsIntent = new Intent(this, com.braravia.tv.Settings.SettingsActivity.class);
            startActivity(settingsIntent);
            return true;
        } else if (id == R.id.nav_activate_code) {
            showActivateCodeDialog();
            return true;
        } else if (id == R.id.nav_logout) {
            confirmLogout();
            return true;
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }
    /**
     * Logout only runs from Confirm; the empty Cancel listener lets the dialog close with nothing
     * else done.
     */
    private void confirmLogout(){
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage("Are you sure you want to log out?").setTitle("Log out");
        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                    logout();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.create().show();
    }
    /**
     * Uses the framework FragmentManager because ActivateCodeFragment is an android.app
     * DialogFragment; the result comes back through onFragmentInteraction.
     */
    private void showActivateCodeDialog(){
        android.app.FragmentManager fm = getFragmentManager();
        DialogFragment  newFragment = ActivateCodeFragment.newInstance("param1", "param2");
        newFragment.show(fm,"ActivateCodeFrag");
    }
    /**
     * Publishes the display's density, its pixel size and its size in dp to fetchApi, where
     * saveDeviceInfo reads them.
     */
    private void updateDeviceMetrics(){
        String density;
        String resolution;
        String resolutionDP;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        density  = Integer.toString(displayMetrics.densityDpi);

        resolution = Integer.toString(displayMetrics.widthPixels)+"x"+Integer.toString(displayMetrics.heightPixels);
        // The dp size uses the physical xdpi and ydpi rather than densityDpi: px*160/dpi. For
        // example, 1920 px at xdpi 320 gives 307200/320 = 960.0, and the int product is formed
        // before the float division.
        float dpWidth = displayMetrics.widthPixels * DisplayMetrics.DENSITY_DEFAULT / displayMetrics.xdpi;
        float dpHeight = displayMetrics.heightPixels * DisplayMetrics.DENSITY_DEFAULT / displayMetrics.ydpi;
        // Each value is cut to an int and then printed as a float, so 960.0 and 540.0 give
        // "960.0x540.0".
        resolutionDP = Float.toString((int)dpWidth) + "x" + Float.toString((int)dpHeight);

        fetchApi.setDpHeight(dpHeight);
        fetchApi.setDpWidth(dpWidth);
        fetchApi.setDeviceDensity(density);
        fetchApi.setResolution(resolution);
        fetchApi.setResolutionDp(resolutionDP);
    }
    /**
     * Preferences win. If either preference value differs from its database value, ignoring case,
     * both database values are overwritten, even with empty strings. It runs at the end of
     * validateSession, after the subscription task or the login dialog has already started with
     * the earlier values.
     */
    private void syncCredentials(){
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);
        username = databaseHelper.getGlobalValue("username");
        password = databaseHelper.getGlobalValue("password");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String newPref_username = sharedPref.getString("email", "");
        String newPref_password = sharedPref.getString("password", "");
        if(!newPref_username.equalsIgnoreCase(username) || !newPref_password.equalsIgnoreCase(password)){
            Log.i("MainActivity", "Username or Password has been changed");
            databaseHelper.updateGlobal("username", String.valueOf(newPref_username));
            databaseHelper.updateGlobal("password", String.valueOf(newPref_password));
        }
        else
            Log.i("MainActivity","No Changes Detected");
        Log.i("MainActivity", "email: " + sharedPref.getString("email", ""));
        // Logs only whether a password is set, never its value.
        Log.i("MainActivity", "password set: " + !sharedPref.getString("password", "").isEmpty());
    }
    private Boolean isOnline(){
        return new NetworkChecker(getApplicationContext()).isConnected();
    }
    /**
     * Refreshes the metrics first, so the stored values match the current display. Density gains a
     * "Dpi" suffix (320 gives "320Dpi"), the internet flag records connectivity at this moment,
     * and commit writes synchronously.
     */
    private void saveDeviceInfo(){
        updateDeviceMetrics();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("general_dp_h", fetchApi.getDpHeight());
        editor.putFloat("general_dp_w", fetchApi.getDpWidth());
        editor.putString("general_density", fetchApi.getDeviceDensity() + "Dpi");
        editor.putString("general_resolutionDP",fetchApi.getResolutionDp());
        editor.putString("general_resolution",fetchApi.getResolution());
        editor.putBoolean("general_internet", isOnline());
        editor.putString("general_app_version", "StreamBox");
        editor.commit();
    }
    /**
     * Runs at startup, after logout and after a successful login. An empty globals table gets five
     * default rows so later reads find their keys. Preference credentials replace the database
     * ones only when email and password are both non-empty. Which path follows depends on
     * connectivity and on whether both stored values are non-empty.
     */
    private void validateSession(){
        saveDeviceInfo();
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);
            if (databaseHelper.countGlobals() == 0) {
                databaseHelper.insertGlobal("FirstTimeLoad", "1");
                databaseHelper.insertGlobal("username", "");
                databaseHelper.insertGlobal("password", "");
                databaseHelper.insertGlobal("loginstatus", "");
                databaseHelper.insertGlobal("package", "");
            }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String newPref_username = sharedPref.getString("email", "");
        String newPref_password = sharedPref.getString("password", "");
        if(!newPref_username.equalsIgnoreCase("") && !newPref_password.equalsIgnoreCase("")) {
            databaseHelper.updateGlobal("username", newPref_username);
            databaseHelper.updateGlobal("password", newPref_password);
        }
        username = databaseHelper.getGlobalValue("username");
        password = databaseHelper.getGlobalValue("password");
        if(isOnline()) {
            if (username.length() != 0 && password.length() != 0)
            {
                SubscriptionCheckTask subscriptionCheckTask = new SubscriptionCheckTask(MainActivity.this);
                // onPreExecute runs right here, so the login request is already sent before
                // syncCredentials runs below.
                subscriptionCheckTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                showLoginDialog();
            }
        }
        else{
            // Offline, no task or dialog is started, and this method schedules no retry.
            Toast.makeText(this,"No Internet, please check your connection!", Toast.LENGTH_SHORT).show();
        }
        syncCredentials();
    }

    /**
     * A self-reposting runnable on a handler of the calling thread; each tick compares the stored
     * package with lastPackage, ignoring case. It stops once isRunning is false, and each call
     * starts a separate loop.
     */
    private void startPackageWatcher(){
        final android.os.Handler handler = new android.os.Handler();
        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(appContext);
        lastPackage = databaseHelper.getGlobalValue("package");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isRunning) {
                    String currentPackage = databaseHelper.getGlobalValue("package");
                    if (!currentPackage.equalsIgnoreCase(lastPackage)) {
                        reloadLists();
                    }
                    handler.postDelayed(this, 500);
                }
            }

        }, 500);
    }
    /**
     * appContext is set before startPackageWatcher, which uses it straight away, and isRunning is
     * set true before the watcher starts so that its first tick continues the loop.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        Toast.makeText(this, "Welcome!", Toast.LENGTH_SHORT).show();


        MainActivity.appContext = getApplicationContext();

        validateSession();
        isRunning = true;
        startPackageWatcher();


    }

    @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            }
            else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            }
        }
            /**
             * An open drawer takes the back press and closes; otherwise the default back handling
             * runs.
             */
            @Override
            public void onBackPressed() {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(Gravity.START)) {
                    drawer.closeDrawer(Gravity.START);
                } else {
                    super.onBackPressed();
                }
            }






    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Both submitted text and each change publish state "active" and the current query
                // on fetchApi for lists to read; returning false keeps the default SearchView
                // handling.
                fetchApi.setSearchState("active");
                fetchApi.setSearchQuery(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                fetchApi.setSearchState("active");
                fetchApi.setSearchQuery(s);
                return false;
            }
        });


        MenuItemCompat.OnActionExpandListener onActionExpandListener = new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the search view expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing clears the query and marks search "notactive"; returning true lets
                // the collapse go ahead.
                fetchApi.setSearchState("notactive");
                fetchApi.setSearchQuery("");

                return true;
            }
        };
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search), onActionExpandListener);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the package watcher: its next tick reads false and does not post itself again.
        isRunning=false;
        Log.i("onDestroy", "MAIN FragmentTracker");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps activation results to toasts; "wrong_code_size" and "wrong_code" show the same text,
     * and success also opens the package list. Any other value is only logged.
     */
    @Override
    public void onFragmentInteraction(String activateResponse) {
        Log.i("MainActivity", "onFragmentInteraction: " + activateResponse);
        switch (activateResponse)
        {
            case "empty_code":
                showToast("Please enter your code");
                break;
            case "wrong_code_size":
                showToast("Wrong Code");
                break;
            case "wrong_code":
                showToast("Wrong Code");
                break;
            case "success_code":
                showToast("Success !!! ");
                showPackages();
                break;
        }
    }
}
