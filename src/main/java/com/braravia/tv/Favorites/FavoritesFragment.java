/*
 * Lists favorites in a one-column grid and keeps it in step with the shared search state. The list
 * comes from the database: a lower-cased search when the search state is "active", otherwise all
 * favorites. A 300 ms poller reloads it when the query changes, and onResume reloads it as well.
 * Pulling to refresh asks the server for favorites, and a background task then sleeps until the
 * shared favorite status is 0 before rebuilding the adapter.
 */
package com.braravia.tv.Favorites;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import com.braravia.tv.storage.FavoriteChannel;

import java.util.List;

public class FavoritesFragment extends Fragment {

	private List<FavoriteChannel> favorites;
	private RecyclerView recyclerView;
	private GridLayoutManager gridLayoutManager;
	private FrameLayout rootView;
    ChannelApi channelApi;
    SingletonFetchAPI api = SingletonFetchAPI.getInstance();
    public SwipeRefreshLayout swipeRefresh;
    private String favoriteType = "";
    private String filter;
    private String lastFilter;
    private String status;
    private boolean active;
    private final Handler pollHandler = new Handler();
    

	/**
	 * Only the exact word "active", in any case, triggers a search; every other state loads the
	 * whole list.
	 */
	private List<FavoriteChannel> loadFavorites(){
	    status = api.getSearchState();
	    filter = api.getSearchQuery();
	    List<FavoriteChannel> favs = null;
	    if(status.equalsIgnoreCase("active")){
	    	favs = DatabaseHelper.getInstance(getActivity()).searchFavorites(filter.toLowerCase());	    	
	    }else{
	    	favs = DatabaseHelper.getInstance(getActivity()).getAllFavorites();
	    }
		return favs;
	}
	
    /**
     * The constructor argument is not kept. The task reaches channelApi and api through the
     * enclosing fragment.
     */
    private class SyncTask extends AsyncTask<Void, Void, Void>{

		public SyncTask(FragmentActivity context) {
	
		}

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread, so the fetch starts and the spinner shows before
			// the background wait begins.
			channelApi.fetchFavorites();
			showRefreshing();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Wait until the favorites fetch has finished
			while (api.getFavoriteStatus() != 0){
				// Checks the shared status every 500 ms. The list is rebuilt only after the fetch
				// has set it back to 0.
				SystemClock.sleep(500);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			hideRefreshing();    
			refreshList();
		}
		
	}
    private void onRefresh(){
		syncFavorites();
    }

    private void hideRefreshing(){
    	swipeRefresh.setRefreshing(false);
    }
    private void showRefreshing(){
    	swipeRefresh.setRefreshing(true);
    }

    /**
     * A new adapter is built over the freshly loaded list each time, so any rows removed through
     * the old adapter are replaced by the database's current state.
     */
    private void refreshList(){
    	favorites = loadFavorites();
      	recyclerView.setAdapter(new FavoritesAdapter(getActivity(), favorites));
        recyclerView.invalidate();
    }

    private void syncFavorites() {
		// Running on the thread pool executor keeps this long wait from holding up tasks on the
		// default serial executor.
		new SyncTask(super.getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Checks the search query every 300 ms and reloads only when it differs from the last one
     * loaded. The runnable keeps going until the view is destroyed, but does nothing while active
     * is false.
     */
    private void startPolling() {
        final Handler handler = pollHandler;
        // The query current at start becomes the baseline, so the first tick does not reload what
        // onCreateView already loaded.
        lastFilter = api.getSearchQuery();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	if(active == true){
                	// A query change made while the search state is not "active" is not picked up
                	// by this loop; onResume's refresh covers that case.
                	if(!api.getSearchQuery().equalsIgnoreCase(lastFilter) && api.getSearchState().equalsIgnoreCase("active")){
                		reloadList();
                		lastFilter = api.getSearchQuery();
                	}
            	}
                handler.postDelayed(this, 300);
            }
        }, 300);  
    }
    
    private void reloadList(){
    	refreshList();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
        rootView = (FrameLayout) inflater.inflate(
                R.layout.fragment_live_tv, container, false);
        
        favoriteType = getArguments().getString("type");
     
		swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeContainer);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				FavoritesFragment.this.onRefresh();
			}
		});
		swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, 
				android.R.color.holo_green_light, 
				android.R.color.holo_orange_light, 
				android.R.color.holo_red_light);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.card_recycler_view);
    	 // Span count 1 gives a single column. The extra layout space of one full height makes the
    	 // manager lay out roughly a screen of rows beyond the visible ones.
    	 gridLayoutManager = new GridLayoutManager(getActivity(), 1) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return getHeight() * 1;
            }
        };
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        favorites = loadFavorites();
        recyclerView.requestFocus();
        recyclerView.setHasFixedSize(true);        
        recyclerView.setLayoutManager(gridLayoutManager);        
        FavoritesAdapter mAdapter = new FavoritesAdapter(getActivity(), favorites);       
        recyclerView.setAdapter(mAdapter);
        recyclerView.scrollToPosition(0);
        // active is set before the poller starts, so its first tick can already react to a changed
        // query.
        active = true;
        startPolling();
        
      return rootView;
    }

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// channelApi is created here, before onCreateView and SyncTask use it.
		channelApi = new ChannelApi(activity);
	}
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
    @Override
    public void onResume() {
        super.onResume();
    	refreshList();
        active = true;
    }
    
    @Override 
    public void onPause(){
        super.onPause();
        // Pausing only silences the poller; the runnable keeps reposting until onDestroyView
        // removes it.
        active = false;
    }
    
    @Override 
    public void onDestroyView(){
        super.onDestroyView();
        active = false;
        pollHandler.removeCallbacksAndMessages(null);
    }

}
