/*
 * Binds each channel of a list to a card row showing its name, a star and a favourite button, and
 * handles taps on them. Tapping the name does three things. It copies the channel's stream URL,
 * name and position in the full stored channel list into the shared SingletonFetchAPI. It then
 * opens LiveTVVideoActivity, which reads those values. The favourite button writes the change to
 * channelApi and to the local database, flips the in-memory flag and rebinds every row, so the
 * star and button text follow the flag.
 */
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

/**
 * The raw RecyclerView.Adapter type means onBindViewHolder must cast each holder. The cast holds
 * because onCreateViewHolder only ever builds ChannelViewHolder instances.
 */
public class ChannelAdapter extends RecyclerView.Adapter {
   private List<Channel> channels;
   private ChannelApi channelApi;
    private Context context;
    SingletonFetchAPI fetchApi = SingletonFetchAPI.getInstance();

    /**
     * The list is kept by reference, so favourite flags set here are seen by anything else holding
     * the same list. It must not be null, as getItemCount reads its size.
     */
    public ChannelAdapter(Context ctx, List<Channel> channels) {
        this.channelApi = new ChannelApi(ctx);
        this.channels = channels;
        this.context = ctx;
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    /**
     * Inflating with a null root means the card's root layout_ attributes get no parent layout
     * params.
     */
    public ChannelViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_row, null);

        ChannelViewHolder viewHolder = new ChannelViewHolder(view);
        return viewHolder;
    }

    /**
     * Any action other than "remove" adds the channel. Both branches update channelApi first, then
     * the database, then the Channel object. They end with notifyDataSetChanged, so bindRow reruns
     * and swaps the star, the button colour, the button text and the click action.
     */
    public void updateFavorite(int position, String action) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        if (action.equals("remove")) {
            channelApi.removeFavorite(channels.get(position).getChannelId());
            databaseHelper.unmarkFavorite(channels.get(position).getChannelId());
            databaseHelper.removeFavorite(channels.get(position).getChannelId());
            channels.get(position).setFavorite("false");
            notifyDataSetChanged();
        } else {
            channelApi.addFavorite(channels.get(position).getChannelId());
            String channelId = channels.get(position).getChannelId();
            String channelName = channels.get(position).getName();
            String streamUrl = channels.get(position).getStreamingUrl();
            channels.get(position).setFavorite("true");
            databaseHelper.insertFavorite(channelName, channelId, streamUrl);
            databaseHelper.markFavorite(channelId);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((ChannelViewHolder) holder, position);
    }

    /**
     * The star follows a case-insensitive "true" flag and the button follows a case-insensitive
     * "false" flag. A flag with any other value therefore gets the grey star together with the
     * Remove Favorite button.
     */
    public void bindRow(ChannelViewHolder holder, final int position) {
        String txt = channels.get(position).getName();
        holder.channelName.setText(txt);

        if (channels.get(position).getFavorite().equalsIgnoreCase("true")) {

            holder.favoriteImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.filled_star_100));
            holder.favoriteButton.setBackgroundColor(context.getResources().getColor(R.color.remove_fav));
        } else {
            holder.favoriteImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.grey_star_100));
            holder.favoriteButton.setBackgroundColor(context.getResources().getColor(R.color.add_fav));
        }
        // The tapped channel's place in the full channel list becomes the shared channel index,
        // which the player steps up and down from.
        holder.channelName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchApi.setStreamUrl(channels.get(position).getStreamingUrl());
                List<Channel> allChannels = DatabaseHelper.getInstance(context).getAllChannels();
                // If no stored channel has this id, the index keeps its previous value; with
                // duplicate ids the last match wins.
                for (int i = 0; i < allChannels.size(); i++)
                    if (allChannels.get(i).getChannelId().equals(channels.get(position).getChannelId())) fetchApi.setChannelIndex(i);
                fetchApi.setChannelName(channels.get(position).getName());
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
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
