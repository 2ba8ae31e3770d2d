/*
 * Shows the stored packages in two vertical lists, active and not active. Each list is read from
 * the local database into PackageItems and bound through its own PackageAdapter. A sync asks
 * ChannelApi to fetch packages, then a background task polls the shared fetch singleton every 500
 * ms until its package status is 0. After that, both lists are re-read and fresh adapters are set.
 * A sync starts on view creation when a username and password are stored, and on each
 * swipe-to-refresh. onAttach must run first, because it creates the ChannelApi that the sync uses.
 */
package com.braravia.tv.packages;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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

public class PackagesFragment extends Fragment{

	/**
	 * Built from the activity that the fragment is attached to.
	 */
	ChannelApi channelApi;
	
	/**
	 * Shared singleton whose package status the load task polls; a status of 0 ends the wait.
	 */
	SingletonFetchAPI api = SingletonFetchAPI.getInstance();
	
	private GridLayoutManager inactiveLayoutManager;
	private GridLayoutManager activeLayoutManager;
	private List<PackageItem> activePackages;
	private List<PackageItem> inactivePackages;
	private RecyclerView activeRecycler;
	private RecyclerView inactiveRecycler;
	private FrameLayout rootView;
    
    public SwipeRefreshLayout swipeContainer;
    /**
     * Filled from the "type" argument in onCreateView, which needs arguments set on the fragment.
     */
    private String type = "";

    private List<PackageItem> loadActivePackages(){

    	System.out.println("Loading..... ");

    	List<PackageItem> packageList = new ArrayList<PackageItem>();

    	// The loop bound comes from a separate countPackages query, so it relies on that count
    	// matching rows.size(). For example, 3 "ACTIVE" rows yield 3 items in the same order.
    	List<PackageInfo> rows = DatabaseHelper.getInstance(getActivity()).getPackages("ACTIVE");
    		
        for(int i=0;i<DatabaseHelper.getInstance(getActivity()).countPackages("ACTIVE");i++) {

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
    	
    	// Same mapping as loadActivePackages, but for rows with status "NOTACTIVE".
    	List<PackageInfo> rows = DatabaseHelper.getInstance(getActivity()).getPackages("NOTACTIVE");
    			
        for(int i=0;i<DatabaseHelper.getInstance(getActivity()).countPackages("NOTACTIVE");i++) {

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
     * Runs after a sync and builds new adapters instead of updating the old lists, so each list is
     * rebound from fresh database rows.
     */
    private void updateViews(){

		activePackages = loadActivePackages();
		inactivePackages = loadInactivePackages();

		PackageAdapter adapter = new PackageAdapter(getActivity(),activePackages);
		activeRecycler.setAdapter(adapter);
		activeRecycler.invalidate();

		adapter = new PackageAdapter(getActivity(),inactivePackages);
		inactiveRecycler.setAdapter(adapter);
		inactiveRecycler.invalidate();
		
		System.out.println("ACTIVE ITEM COUNT: "+activePackages.size());
		System.out.println("NOT ACTIVE ITEM COUNT: "+inactivePackages.size());
	}


    /**
     * The constructor ignores its activity argument; all state comes from the enclosing fragment.
     */
    private class PackageLoadTask extends AsyncTask<Void, Integer, Void> {

		public PackageLoadTask(FragmentActivity activity) {

		}

		@Override
		protected void onPreExecute(){
			// Runs on the UI thread before doInBackground, so the fetch has started and the
			// spinner shows before polling begins.
			channelApi.fetchPackages();
			showRefreshing();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Holds a pool thread, checking every 500 ms; while the status stays non-zero the task
			// does not finish and the spinner stays on.
			while(api.getPackageStatus() != 0)
				SystemClock.sleep(500);

			return null;
		}

		@Override
		protected void onPostExecute(Void param){
            hideRefreshing();
            updateViews();
        }

	};

    private void startSync(){
		// Uses the thread-pool executor, so this long polling task does not occupy the default
		// serial executor that other AsyncTasks queue on.
		new PackageLoadTask(super.getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
	@Override
	 public View onCreateView
    (LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
		rootView = (FrameLayout) inflater.inflate(R.layout.fragment_package, container, false);

		type = getArguments().getString("type");
        
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.package_swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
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
				GridLayoutManager(getActivity(), 1)
		{
			@Override
			protected int getExtraLayoutSpace(RecyclerView.State state) {
				// Extra layout space equal to the list's height lays out rows beyond the visible
				// area; for a 600 px list, about 600 px more rows are prepared.
				return getHeight() * 1;
			}
		};
		activeLayoutManager.setOrientation(GridLayoutManager.VERTICAL);

		inactiveLayoutManager = new
				GridLayoutManager(getActivity(), 1)
		{
			@Override
			protected int getExtraLayoutSpace(RecyclerView.State state) {
				return getHeight() * 1;
			}
		};
		inactiveLayoutManager.setOrientation(GridLayoutManager.VERTICAL);

		// Shows what the database already holds before any sync completes.
		activePackages = loadActivePackages();
		inactivePackages = loadInactivePackages();

		// Gives the active list initial focus.
		activeRecycler.requestFocus();
		activeRecycler.setHasFixedSize(true);
		activeRecycler.setLayoutManager(activeLayoutManager);
		PackageAdapter adapter = new PackageAdapter(getActivity(),activePackages);
		activeRecycler.setAdapter(adapter);
		activeRecycler.scrollToPosition(0);

		inactiveRecycler.setHasFixedSize(true);
		inactiveRecycler.setLayoutManager(inactiveLayoutManager);
		adapter = new PackageAdapter(getActivity(),inactivePackages);
		inactiveRecycler.setAdapter(adapter);

		DatabaseHelper db = DatabaseHelper.getInstance(getContext());
		String user = db.getGlobalValue("username");
		String pass = db.getGlobalValue("password");

		// Syncs only when both stored values are non-empty; for example, a username with an empty
		// password skips the fetch and leaves the cached lists.
		if(!user.equalsIgnoreCase("") && !pass.equalsIgnoreCase(""))
			startSync();
        
        return rootView;

    }

	@Override
	 public void onAttach(Context con) {
		super.onAttach(con);
		// Created here, before onCreateView, so it exists when startSync's onPreExecute calls
		// fetchPackages.
		channelApi = new ChannelApi(con);

	}

	@Override
	 public void onActivityCreated(Bundle sis){
		super.onActivityCreated(sis);
	}
	
    @Override
	 public void onDestroyView(){
		super.onDestroyView();

	}
}
