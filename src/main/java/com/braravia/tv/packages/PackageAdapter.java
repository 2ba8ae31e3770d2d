/*
 * Binds a list of package entries to card rows in a RecyclerView. Each row shows the package's
 * name and expiry. A filled star marks the package whose id matches the stored "package" global
 * value. Tapping a row's button on a package whose expiry is not "-" stores that package's id as
 * the current one, then redraws every row so the star moves.
 */
package com.braravia.tv.packages;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.braravia.tv.R;
import com.braravia.tv.storage.DatabaseHelper;

import java.util.List;

public class PackageAdapter extends RecyclerView.Adapter {
	
	private List<PackageItem> packages;
	private Context context;
	
	public PackageAdapter(Context context,List<PackageItem> packages) {
        this.packages = packages;
        this.context = context;
	}
	
	@Override
    public int getItemCount() {
		System.out.println("PACKAGE getItemCount ..... ");
        return packages.size();
    }
	
    public PackageViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so layout_ attributes on the card's root are not applied.
        View itemView = LayoutInflater.from(parent.getContext())
                       .inflate(R.layout.card_row_package, null);
 
        return new PackageViewHolder(itemView);
    }
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindPackage((PackageViewHolder) holder,position);
	}
	
	public void bindPackage(PackageViewHolder holder, final int position) {

		final DatabaseHelper database = DatabaseHelper.getInstance(context);
		
		String title = packages.get(position).getName();

		holder.nameText.setText(title);
		holder.expiryText.setText(packages.get(position).getExpiry());
		// Compared case-insensitively with each item's id; for example, a stored "abc" stars a
		// package whose id is "ABC".
		String currentPackage = database.getGlobalValue("package");

		if(currentPackage.equalsIgnoreCase(packages.get(position).getPackageId())){
			holder.packageImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.filled_star_100));
		}
	    else{
	    	holder.packageImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.grey_star_100));
		}
	    	

		// The listener captures this bind's position and is replaced whenever the row is rebound.
		holder.actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// An expiry of exactly "-" marks a package that is not active, so the click only
				// logs.
				if(packages.get(position).getExpiry().equalsIgnoreCase("-")){
					//Not active
					System.out.println("Clicked on " + packages.get(position).getName()+"->"+packages.get(position).getExpiry());
				}
				else{
					//Active - Switch package
					database.updateGlobal("package", packages.get(position).getPackageId());

					System.out.println("Clicked on " + packages.get(position).getName()+"->"+packages.get(position).getExpiry());

					// Rebinds all rows, so the previously starred row turns grey and this one
					// turns filled.
					notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return createHolder(viewGroup, viewType);
	}
}
