/*
 * Looks up the four views of one card_row item once, so ChannelAdapter's bindRow can set text,
 * images and listeners without searching the view tree again.
 */
package com.braravia.tv.LiveTV;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braravia.tv.R;

public class ChannelViewHolder extends RecyclerView.ViewHolder {

        public TextView channelName;
        public ImageView favoriteImage;
        public Button favoriteButton;
        public LinearLayout bottomWrapper;

        /**
         * Each cast throws ClassCastException if the layout's view with that id is of a different
         * type.
         */
        public ChannelViewHolder(View itemView) {
            super(itemView);

            favoriteImage = (ImageView) itemView.findViewById(R.id.favorite_image_view);
            channelName = (TextView)itemView.findViewById(R.id.tv_channel_name);
            bottomWrapper = (LinearLayout)itemView.findViewById(R.id.bottom_wrapper);
            favoriteButton = (Button)itemView.findViewById(R.id.button_favorite_action);
        }
    }
