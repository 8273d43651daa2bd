/*
 * Adapter over an in-memory list of popup rows, each with an id, a label, an optional icon and an
 * enabled flag, drawn from the popup_list_view layout. Overloads without an id use the current
 * count from sizeListItem() as the id, and subclasses may override that method.
 */
package com.almero.app.mms.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.mms.R;

import java.util.ArrayList;

public class PopupListAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<Item> mItems;
	private Dialog mDialog;
	
	/**
	 * One row; itemEnable starts true.
	 */
	private class Item {
		private int id;
		private CharSequence item;
		private Drawable icon = null;
		public boolean itemEnable = true;
		
		/**
		 * A resource id of -1 means no icon; any other value is loaded as a drawable through the
		 * adapter's context.
		 */
		public Item(int id, CharSequence item, int rid){
			this.id = id;
			this.item = item;
			if (rid != -1)
				this.icon = mContext.getResources().getDrawable(rid);
		}
		
		public Item(int id, CharSequence item, Drawable drawable) {
			this.id = id;
			this.item = item;
			if( drawable != null)
				this.icon = drawable;
		}
	}

	public PopupListAdapter(Context context){
		mContext = context;
		mItems = new ArrayList<Item>(); 
	}
	
	public PopupListAdapter(Context context, Dialog dialog){
		this(context);
		mDialog = dialog;
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The stored id, which is not necessarily the position.
		return mItems.get(position).id;
	}
	
	public void addItem(CharSequence item){
		Item i = new Item(sizeListItem(), item, -1);
		mItems.add(i);
	}

	public void addItem(CharSequence item, int icon){
		Item i = new Item(sizeListItem(), item, icon);
		mItems.add(i);
	}
	
	public void addItem(int id, CharSequence item){
		Item i = new Item(id, item, -1);
		mItems.add(i);
	}
	
	public void addItem(int id, CharSequence item, int icon){
		Item i = new Item(id, item, icon);
		mItems.add(i);
	}
	public void addItem(CharSequence item, Drawable icon){
		Item i = new Item(sizeListItem(), item, icon);
		mItems.add(i);
	}
	
	public void addItem(int id, CharSequence item, Drawable icon){
		Item i = new Item(id, item, icon);
		mItems.add(i);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout customView = null;

			// A new row is inflated on every call and convertView is ignored, so the disabled
			// state of one row never carries over to another.
			customView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.popup_list_view, parent, false);
			ImageView icon = (ImageView)customView.findViewById(R.id.icon);
			TextView text = (TextView)customView.findViewById(R.id.text);
			
			Item item = mItems.get(position);
			
			// The icon is set as the ImageView's background and hidden with GONE when absent, so
			// it takes no space.
			if ( item.icon != null ) {
				icon.setVisibility(View.VISIBLE);
				icon.setBackgroundDrawable(item.icon);
			} else {
				icon.setVisibility(View.GONE);
			}
			if(!item.itemEnable){
				text.setEnabled(false);
				customView.setEnabled(false);
			}
			text.setText(item.item);
		
		return customView;
	}
	
	public int sizeListItem(){
		return mItems.size();
	}

	
	/**
	 * Positions at or past the end are ignored.
	 */
	public void setItemEnabled(int position, boolean b){
		if(mItems.size() > position){
			mItems.get(position).itemEnable = b;
		}
	}
	
	/**
	 * Returns false for positions past the end.
	 */
	public boolean isItemEnabled(int position){
		return mItems.size() > position ? mItems.get(position).itemEnable : false; 
	}
	
	/**
	 * Indices that are negative or out of range are ignored.
	 */
	public void removeItem(int index){
		if(index>=0 && getCount() > index ){
			mItems.remove(index);
		}
	}
}
