/*
 * Shows a list of favorites as card rows. Tapping a card's name stores its stream URL, name and
 * position in the full database favorites list in the shared singleton, then opens
 * FavoriteTVVideoActivity, which reads them back. The list handed in may be a search result, so
 * the index is looked up again in the full list by channel id. The action button removes the
 * favorite from the server, the database and the in-memory list.
 */
package com.braravia.tv.Favorites;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.braravia.tv.R;
import com.braravia.tv.SingletonFetchAPI;
import com.braravia.tv.storage.ChannelApi;
import com.braravia.tv.storage.DatabaseHelper;
import com.braravia.tv.storage.FavoriteChannel;

import java.util.List;

public class FavoritesAdapter extends RecyclerView.Adapter {

    private List<FavoriteChannel> favorites;
    private Context context;
    
    private ChannelApi channelApi;
    SingletonFetchAPI api = SingletonFetchAPI.getInstance();
	
    public FavoritesAdapter(Context cntx, List<FavoriteChannel> favs){
		channelApi = new ChannelApi(cntx);
    	favorites = favs;
    	context = cntx;
    }
	
	@Override
	public int getItemCount() {
		System.out.println("getItemCount ..... "+ favorites.size());
		return favorites.size();
	}

	public FavoriteViewHolder createHolder(ViewGroup viewGroup, int type){
		// Each card is inflated from R.layout.card_row_fav without a parent root.
		View cardView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_row_fav, null);
		FavoriteViewHolder viewHolder = new FavoriteViewHolder(cardView);
		return viewHolder;
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHolder((FavoriteViewHolder) holder, position);
	}

	public void bindHolder(final FavoriteViewHolder holder, final int position){
		String channelName = favorites.get(position).getName();
		holder.channelName.setText(channelName);
		holder.favoriteImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.filled_star_100));
		// position is captured when the row is bound, so rows shifted by a removal depend on the
		// rebind from notifyItemRangeChanged.
		holder.channelName.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				api.setStreamUrl(favorites.get(position).getStreamingUrl());
				List<FavoriteChannel> allFavorites = DatabaseHelper.getInstance(context).getAllFavorites();
				// The index is found by matching channel ids; if none matches, the index keeps its
				// earlier value.
				for (int i = 0; i < allFavorites.size(); i++)
					if (allFavorites.get(i).getChannelId().equals(favorites.get(position).getChannelId())) api.setChannelIndex(i);
				api.setChannelName(favorites.get(position).getName());
				Intent activity = new Intent(context, FavoriteTVVideoActivity.class);
				context.startActivity(activity);			
			}

			});

			holder.actionButton.setText("Remove Favorite");
			holder.actionButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					removeFavorite(position);
				}
			});

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return createHolder(viewGroup, viewType);
	}


	/**
	 * The favorite is removed on the server, unmarked in the database and its row is deleted, all
	 * by channel id. Then the in-memory list is updated and the removal is notified, followed by a
	 * change for the rows after it.
	 */
	public void removeFavorite(int pos){
		DatabaseHelper db = DatabaseHelper.getInstance(context);
		channelApi.removeFavorite(favorites.get(pos).getChannelId());
		db.unmarkFavorite(favorites.get(pos).getChannelId());
		db.removeFavorite(favorites.get(pos).getChannelId());
		favorites.remove(pos);
		notifyItemRemoved(pos);
		// Rows from pos onward are rebound, so their click listeners capture their new positions.
		// Without this, a later tap would act on the wrong favorite or run past the end of the
		// list.
		notifyItemRangeChanged(pos, favorites.size());
	}
}
