/*
 * Holds the views of one favorites card (star image, channel name, bottom wrapper and action
 * button), found once by id so the adapter can rebind them without looking them up again.
 */
package com.braravia.tv.Favorites;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braravia.tv.R;

public class FavoriteViewHolder extends RecyclerView.ViewHolder{
    public ImageView favoriteImage;
    public TextView channelName;
    public LinearLayout bottomWrapper;
    public Button actionButton;
    
    public FavoriteViewHolder(View itemView) {
        super(itemView);
        favoriteImage = (ImageView)itemView.findViewById(R.id.favorite_image_view);
        channelName = (TextView)itemView.findViewById(R.id.tv_channel_name);
        bottomWrapper = (LinearLayout)itemView.findViewById(R.id.bottom_wrapper);
        actionButton = (Button)itemView.findViewById(R.id.button_favorite_action);
    }
}
