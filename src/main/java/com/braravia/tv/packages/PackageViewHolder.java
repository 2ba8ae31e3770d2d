/*
 * Holds the four views of one package card, looked up by id once when the holder is created, so
 * the adapter can set text, image and listener without repeated lookups.
 */
package com.braravia.tv.packages;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.braravia.tv.R;

public class PackageViewHolder extends RecyclerView.ViewHolder{
	public ImageView packageImage;
	public TextView nameText;
	public Button actionButton;
    public TextView expiryText;

	public PackageViewHolder(View view){
		super(view);
		
		packageImage = (ImageView) view.findViewById(R.id.package_image_view);
		nameText = (TextView) view.findViewById(R.id.package_name);
		expiryText = (TextView) view.findViewById(R.id.package_expiry);
		actionButton = (Button) view.findViewById(R.id.button_package);

	}
}
