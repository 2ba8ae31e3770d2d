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

/**
 * Binds each favorite to a card. Tapping a card stores its URL, index and name in the shared API
 * and opens the player, which uses that index to step between channels.
 */
public class FavoritesAdapter extends RecyclerView.a {

    private List<FavoriteChannel> favorites;
    private Context context;
    
    private ChannelApi database;
    SingletonFetchAPI api = SingletonFetchAPI.getInstance();
	
    public FavoritesAdapter(Context cntx, List<FavoriteChannel> favs){
		// context is still unassigned at this point, so ChannelApi receives null.
		database = new ChannelApi(context);
    	favorites = favs;
    	context = cntx;
    }
	
	@Override
	public int a() {
		System.out.println("getItemCount ..... "+ favorites.size());
		return favorites.size();
	}

	public FavoriteViewHolder createHolder(ViewGroup viewGroup, int type){
		View cardView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_row_fav, null);
		FavoriteViewHolder viewHolder = new FavoriteViewHolder(cardView);
		return viewHolder;
	}
	
	@Override
	public void a(RecyclerView.v holder, int position) {
		bindHolder((FavoriteViewHolder) holder, position);
	}

	/**
	 * position is captured when the view is bound. After a removal, the range notification below
	 * rebinds the rows that follow, so their captured positions are refreshed.
	 */
	public void bindHolder(final FavoriteViewHolder holder, final int position){
		String channelName = favorites.get(position).getChannelId();
		holder.channelName.setText(channelName);
		holder.favoriteImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.filled_star_100));
		holder.channelName.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				api.setUserId(favorites.get(position).getStreamingUrl());
				api.setPendingCount(position);
				api.setChannelCategory(favorites.get(position).getChannelId());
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
	public RecyclerView.v b(ViewGroup arg0, int arg1) {
		return createHolder(arg0, arg1);
	}


	/**
	 * The favorite is unmarked in both stores and its row is deleted, all by name. Then the
	 * in-memory list is updated and the removal is notified, followed by a change for the rows
	 * after it.
	 */
	public void removeFavorite(int pos){
		DatabaseHelper db = DatabaseHelper.getInstance(context);
		database.unmarkFavorite(favorites.get(pos).getName());
		db.unmarkFavorite(favorites.get(pos).getName());
		db.removeFavorite(favorites.get(pos).getName());
		favorites.remove(pos);
		c(pos);
		a(pos, favorites.size());
	}
}
