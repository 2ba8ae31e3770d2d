/*
 * Shows the stored channels in a one-column RecyclerView and reloads them from the local database
 * when the view is created or resumed, when the user swipes to refresh, or when the shared search
 * query changes. Search state and query are read from SingletonFetchAPI, and a 300 ms handler loop
 * notices changes to the query. A swipe starts a channel fetch through channelApi, waits on a
 * background thread until the singleton's channel status reaches 0, then redraws with a fresh
 * ChannelAdapter.
 */
package com.braravia.tv.LiveTV;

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
import com.braravia.tv.storage.Channel;
import com.braravia.tv.storage.ChannelApi;
import com.braravia.tv.storage.DatabaseHelper;

import java.util.List;

public class ChannelListFragment extends Fragment {

    public SwipeRefreshLayout swipeRefresh;
    ChannelApi channelApi;
    SingletonFetchAPI fetchApi = SingletonFetchAPI.getInstance();
    private String listType = "";
    private FrameLayout rootView;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private List<Channel> channels;
    private String searchState;
    private String filterValue;
    /**
     * Query text at the poll loop's last reload, compared with the current query to decide whether
     * to reload again.
     */
    private String lastFilterValue;
    /**
     * Set in onCreateView and onResume, cleared in onPause and onDestroyView; the poll loop does
     * nothing while it is false.
     */
    private boolean visible;
    private final Handler pollHandler = new Handler();

    /**
     * With search state "active" (any case), the query is lowercased before searching, so "News"
     * is searched as "news"; any other state returns every channel. The query must be non-null
     * while search is active.
     */
    private List<Channel> loadChannels() {
        searchState = fetchApi.getSearchState();
        filterValue = fetchApi.getSearchQuery();

        if (searchState.equalsIgnoreCase("active")) {
            return DatabaseHelper.getInstance(getActivity()).searchChannels(filterValue.toLowerCase());
        } else {
            return DatabaseHelper.getInstance(getActivity()).getAllChannels();
        }
    }

    private void onRefresh() {
        fetchChannelsAsync();
    }

    private void stopRefreshing() {
        swipeRefresh.setRefreshing(false);
    }

    private void startRefreshing() {
        swipeRefresh.setRefreshing(true);
    }

    /**
     * A new adapter is built on each call instead of updating the old one, so each reload shows
     * exactly what loadChannels returns.
     */
    private void showChannels() {
        channels = loadChannels();
        recyclerView.setAdapter(new ChannelAdapter(getActivity(), channels));
        recyclerView.invalidate();
    }

    private void fetchChannelsAsync() {
        new RefreshTask(super.getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Every 300 ms, while the fragment is visible, the list is reloaded only when the query text
     * changed and search is active; the loop runs until the view is destroyed.
     */
    private void startPolling() {
        final Handler h = pollHandler;
        final int delay = 300; //milliseconds

        // Seeding with the current query makes the first tick skip reloading. The comparison
        // ignores case, so changing "news" to "News" does not reload.
        lastFilterValue = fetchApi.getSearchQuery();
        h.postDelayed(new Runnable(){
            public void run(){
                if (visible) {
                    if (!fetchApi.getSearchQuery().equalsIgnoreCase(lastFilterValue) && fetchApi.getSearchState().equalsIgnoreCase("active")) {
                        reloadList();
                        lastFilterValue = fetchApi.getSearchQuery();
                    }
                }
                    h.postDelayed(this, delay);
            }
        }, delay);
    }

    private void reloadList() {
        showChannels();
    }

    // Refreshes the channels and waits until loading has finished
    private class RefreshTask extends AsyncTask<Void, Void, Void> {

        public RefreshTask(FragmentActivity context) {
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread, so the fetch starts and the spinner shows
            // before the background wait begins.
            channelApi.fetchChannels();
            startRefreshing();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The spinner stays on until the singleton's channel status reads 0. The status is
            // checked every 2 seconds, so the list can appear up to 2 seconds after loading ends.
            while (fetchApi.getChannelStatus() != 0) {
                SystemClock.sleep(2000);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            stopRefreshing();
            showChannels();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (FrameLayout) inflater.inflate(R.layout.fragment_live_tv, container, false);
        setHasOptionsMenu(true);
        // Channel type from the fragment arguments
        listType = getArguments().getString("type");
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ChannelListFragment.this.onRefresh();
            }
        });
        // Colours for the swipe spinner
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Find channel selection grid
        recyclerView = (RecyclerView) rootView.findViewById(R.id.card_recycler_view);

        // A span count of 1 makes the grid a single column. The extra layout space of one full
        // view height lays rows out ahead of scrolling.
        layoutManager = new GridLayoutManager(getActivity(), 1) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return getHeight() * 1;
            }
        };
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        channels = loadChannels();
        recyclerView.requestFocus();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        ChannelAdapter gridAdapter = new ChannelAdapter(getActivity(), channels);

        recyclerView.setAdapter(gridAdapter);
        recyclerView.scrollToPosition(0);
        visible = true;
        startPolling();
        return rootView;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateView, so channelApi exists before any swipe refresh uses
        // it.
        channelApi = new ChannelApi(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on resume picks up changes to the stored channels or the search state made
        // while the fragment was away.
        showChannels();
        visible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        visible = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        visible = false;
        // Removing every pending callback ends the self-rescheduling poll runnable, which would
        // otherwise keep running after the view is gone.
        pollHandler.removeCallbacksAndMessages(null);
    }
}
