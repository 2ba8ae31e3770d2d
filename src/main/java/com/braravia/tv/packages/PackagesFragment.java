package com.braravia.tv.packages;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.b.k;
import android.support.v4.b.l;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.braravia.tv.R;
import com.braravia.tv.SingletonFetchAPI;
import com.braravia.tv.storage.ChannelApi;
import com.braravia.tv.storage.DatabaseHelper;
import com.braravia.tv.storage.PackageInfo;

import java.util.ArrayList;
import java.util.List;

public class PackagesFragment extends k{

	/**
	 * Built from d() when the fragment object is constructed, before any lifecycle callback has
	 * run.
	 */
	ChannelApi packageDb = new ChannelApi(d());
	
	SingletonFetchAPI api = SingletonFetchAPI.getInstance();
	
	private GridLayoutManager inactiveLayoutManager;
	private GridLayoutManager activeLayoutManager;
	private List<PackageItem> activePackages;
	private List<PackageItem> inactivePackages;
	private RecyclerView activeRecycler;
	private RecyclerView inactiveRecycler;
	private FrameLayout rootView;
    
    public SwipeRefreshLayout swipeContainer;
    private String type = "";

    private List<PackageItem> loadActivePackages(){

    	System.out.println("Loading..... ");

    	List<PackageItem> packageList = new ArrayList<PackageItem>();

    	// The loop bound calls countPackages again on every pass. rows must hold at least that
    	// many entries, or get(i) throws.
    	List<PackageInfo> rows = DatabaseHelper.getInstance(d()).getPackages("ACTIVE");
    		
        for(int i=0;i<DatabaseHelper.getInstance(d()).countPackages("ACTIVE");i++) {

            String name = rows.get(i).getName();
			String packageId =  rows.get(i).getPackageId();
			String expiry =  rows.get(i).getExpiry();
            PackageItem packageItem = new PackageItem(name, packageId, expiry);
            packageList.add(packageItem);
            System.out.println("ACTIVE: "+name);
        }
        return packageList;
    }
	
    private List<PackageItem> loadInactivePackages(){

    	List<PackageItem> packageList = new ArrayList<PackageItem>();
    	
    	List<PackageInfo> rows = DatabaseHelper.getInstance(d()).getPackages("NOTACTIVE");
    			
        // Same rule as the active list: countPackages("NOTACTIVE") must not exceed the number of
        // rows returned.
        for(int i=0;i<DatabaseHelper.getInstance(d()).countPackages("NOTACTIVE");i++) {

            String name = rows.get(i).getName();
			String packageId = rows.get(i).getPackageId();
			String expiry = rows.get(i).getExpiry();
            PackageItem packageItem = new PackageItem(name, packageId, expiry);
            packageList.add(packageItem);
            System.out.println("NOTACTIVE: "+name);
        }
        return packageList;
    }
   
    
    private void refresh(){
		startSync();
    }
    
    private void hideRefreshing(){
		swipeContainer.setRefreshing(false);
    }
    
    private void showRefreshing(){
		swipeContainer.setRefreshing(true);
    }
    
    /**
     * Reloads both lists from the database and attaches new adapters; the layout managers set when
     * the view was created stay in place.
     */
    private void updateViews(){

		activePackages = loadActivePackages();
		inactivePackages = loadInactivePackages();

		PackageAdapter adapter = new PackageAdapter(d(),activePackages);
		activeRecycler.setAdapter(adapter);
		activeRecycler.invalidate();

		adapter = new PackageAdapter(d(),inactivePackages);
		inactiveRecycler.setAdapter(adapter);
		inactiveRecycler.invalidate();
		
		System.out.println("ACTIVE ITEM COUNT: "+activePackages.size());
		System.out.println("NOT ACTIVE ITEM COUNT: "+inactivePackages.size());
	}


    private class PackageLoadTask extends AsyncTask<Void, Integer, Void> {

		public PackageLoadTask(l activity) {

		}

		@Override
		protected void onPreExecute(){
			// Runs on the UI thread. The fetch is started here, and doInBackground then waits for
			// it through getPackageStatus().
			packageDb.fetchPackages();
			showRefreshing();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Polls every 500 ms with no upper limit; onPostExecute and the spinner reset happen
			// only once the status reads 0.
			while(api.getPackageStatus() != 0)
				SystemClock.sleep(500);

			return null;
		}

		@Override
		protected void onPostExecute(Void param){
            // Runs back on the UI thread, so the spinner and the RecyclerViews can be touched
            // here.
            hideRefreshing();
            updateViews();
        }

	};

    private void startSync(){
		// THREAD_POOL_EXECUTOR lets this long-waiting task run alongside other AsyncTasks instead
		// of queuing behind them on the default serial executor.
		new PackageLoadTask(super.d()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
	@Override
	 public View a
    (LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
		rootView = (FrameLayout) inflater.inflate(R.layout.fragment_package, container, false);

		type = b().getString("type");
        
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.package_swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.a() {
			@Override
			public void a() {
				refresh();
			}
		});
        
        // Configure the refreshing colors
		swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		
		activeRecycler = (RecyclerView) rootView.findViewById(R.id.package_card_recycler_view_active);
		inactiveRecycler = (RecyclerView) rootView.findViewById(R.id.package_card_recycler_view_not_active);

		activeLayoutManager = new
				GridLayoutManager(d(), 1)
		{
			@Override
			protected int a(RecyclerView.s state) {
				return x() * 1;
			}
		};
		activeLayoutManager.b(1);

		inactiveLayoutManager = new
				GridLayoutManager(d(), 1)
		{
			@Override
			protected int a(RecyclerView.s state) {
				return x() * 1;
			}
		};
		inactiveLayoutManager.b(1);

		activePackages = loadActivePackages();
		inactivePackages = loadInactivePackages();

		activeRecycler.requestFocus();
		activeRecycler.setHasFixedSize(true);
		activeRecycler.setLayoutManager(activeLayoutManager);
		PackageAdapter adapter = new PackageAdapter(d(),activePackages);
		activeRecycler.setAdapter(adapter);
		activeRecycler.a(0);

		inactiveRecycler.setHasFixedSize(true);
		inactiveRecycler.setLayoutManager(inactiveLayoutManager);
		adapter = new PackageAdapter(d(),inactivePackages);
		inactiveRecycler.setAdapter(adapter);

		// A sync starts only when both username and password are stored and non-empty.
		// getGlobalValue must return non-null values here, or equalsIgnoreCase throws.
		DatabaseHelper db = DatabaseHelper.getInstance(c());
		String user = db.getGlobalValue("username");
		String pass = db.getGlobalValue("password");

		if(!user.equalsIgnoreCase("") && !pass.equalsIgnoreCase(""))
			startSync();
        
        return rootView;

    }

	@Override
	 public void a(Context con) {
		super.a(con);

	}

	@Override
	 public void d(Bundle sis){
		super.d(sis);
	}
	
    @Override
	 public void q(){
		super.q();

	}
}
