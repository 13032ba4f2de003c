/*
 * Turns two parallel arrays, titles and icon resource ids, into list rows inflated from one
 * layout, each row showing its icon as the background and its title as text. Rows are recycled
 * through a holder cached in the view's tag, so the child views are looked up once per inflated
 * view.
 */
package com.OBDELIN.android.PBGM;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.OBDELIN.android.SmartPBGM.R;

public class IconListAdapter extends BaseAdapter {

	private int layoutRes;
	private LayoutInflater inflater;
	private CharSequence[] titles = null;
	private int[] icons;
	
	public IconListAdapter(Context ctx, int layoutRes, CharSequence[] titles, int[] icons){
		this.layoutRes = layoutRes;
		this.inflater = LayoutInflater.from(ctx);
		this.titles = titles;
		this.icons = icons;
	}
	
	@Override
	public int getCount() {
		// Counts only titles, so icons must hold at least as many entries or getView runs past the
		// end of that array.
		return titles.length;
	}

	@Override
	public Object getItem(int position) {
		return titles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		ViewHolder holder;
		    // A null view means there is no row to recycle; otherwise the holder stored at
		    // inflation comes back from the tag and no findViewById runs.
		    if (view == null) {
		      // Inflate the view since it does not exist
		      view = inflater.inflate(layoutRes, parent, false);
		      TextView mText = (TextView) view.findViewById(R.id.title);
		      ImageView mIcon = (ImageView) view.findViewById(R.id.icon);
		      holder = new ViewHolder(mIcon, mText); 
		      // Cache the children
		      view.setTag(holder);
		    } else {
		      // Recycle existing view
		  holder = (ViewHolder) view.getTag();
	    }

		holder.iconView.setBackgroundResource(icons[position]);
		holder.titleView.setText(titles[position]);
		
	    return view;
	}

	
	class ViewHolder {
	    ImageView  iconView;
	    TextView titleView;
	    public ViewHolder(ImageView iconView, TextView titleView) {
	        this.iconView = iconView;
	        this.titleView = titleView;
	    }
	}
	
}
