package com.braravia.tv.LiveTV;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.braravia.tv.R;
import com.braravia.tv.SingletonFetchAPI;
import com.braravia.tv.storage.Channel;
import com.braravia.tv.storage.ChannelApi;
import com.braravia.tv.storage.DatabaseHelper;

import java.util.List;

public class ChannelAdapter extends RecyclerView.a {
   private List<Channel> channels;
   private ChannelApi favoriteStore;
    private Context context;
    SingletonFetchAPI fetchApi = SingletonFetchAPI.getInstance();

    public ChannelAdapter(Context ctx, List<Channel> channels) {
        // The store is built from the field before it is assigned, so it receives null here.
        this.favoriteStore = new ChannelApi(context);
        this.channels = channels;
        this.context = ctx;
    }

    @Override
    public int a() {
        return channels.size();
    }

    public ChannelViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_row, null);

        ChannelViewHolder viewHolder = new ChannelViewHolder(view);
        return viewHolder;
    }

    /**
     * Keeps the remote store, the database and the in-memory row in step, then redraws all rows.
     */
    public void updateFavorite(int position, String action) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        if (action.equals("remove")) {
            favoriteStore.removeFavorite(channels.get(position).getName());
            databaseHelper.unmarkFavorite(channels.get(position).getName());
            databaseHelper.removeFavorite(channels.get(position).getName());
            channels.get(position).setFavorite("false");
            e();
        } else {
            favoriteStore.addFavorite(channels.get(position).getName());
            String favoriteName = channels.get(position).getChannelId();
            String channelName = channels.get(position).getName();
            String streamUrl = channels.get(position).getStreamingUrl();
            channels.get(position).setFavorite("true");
            databaseHelper.insertFavorite(favoriteName, channelName, streamUrl);
            databaseHelper.markFavorite(channelName);
            e();
        }
    }

    @Override
    public void a(RecyclerView.v holder, int position) {
        bindRow((ChannelViewHolder) holder, position);
    }

    public void bindRow(ChannelViewHolder holder, final int position) {
        String txt = channels.get(position).getChannelId();
        holder.channelName.setText(txt);

        if (channels.get(position).getFavorite().equalsIgnoreCase("true")) {

            // Favourite rows get a coloured button; recycled rows do not reset that colour in the
            // other branch.
            holder.favoriteImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.filled_star_100));
            holder.favoriteButton.setBackgroundColor(context.getResources().getColor(R.color.remove_fav));
        } else {
            holder.favoriteImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.grey_star_100));
        }
        // The tapped list position becomes the shared channel index, which the player later steps
        // up and down from in the full channel list.
        holder.channelName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchApi.setUserId(channels.get(position).getStreamingUrl());
                fetchApi.setPendingCount(position);
                fetchApi.setChannelCategory(channels.get(position).getChannelId());
                Intent i = new Intent(context, LiveTVVideoActivity.class);
                context.startActivity(i);
            }
        });

        if (channels.get(position).getFavorite().equalsIgnoreCase("false")) {
            holder.favoriteButton.setText("Add Favorite");
            holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateFavorite(position, "add");
                }
            });
        } else {
            holder.favoriteButton.setText("Remove Favorite");
            holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateFavorite(position, "remove");
                }
            });

        }
    }

    @Override
    public RecyclerView.v b(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
