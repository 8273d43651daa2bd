/*
 * Extends PopupListAdapter with a parallel list of caller-chosen ids kept index-aligned with the
 * base rows, so rows can be looked up and removed by id rather than by position.
 */
package com.almero.app.mms.ui.widget;

import android.content.Context;

import com.almero.app.mms.util.CustomMenuItem;

import java.util.ArrayList;
import java.util.List;

public class MsgPopupSimpleListAdapter extends PopupListAdapter{

	/**
	 * Entry i is the caller's id for base row i.
	 */
	private ArrayList<Integer> mlistItems;
	
	public MsgPopupSimpleListAdapter(Context context){
		super(context);
		mlistItems = new ArrayList<Integer>();
		mlistItems.clear();
	}
	
	@Override
	public void addItem(CharSequence item) {
		addItem(item, -1);
	}

	@Override
	public void addItem(CharSequence item, int icon) {
		addItem(sizeListItem(), item , icon);
	}

	@Override
	public void addItem(int id, CharSequence item) {
		addItem(id, item, -1);
	}

	@Override
	public void addItem(int id, CharSequence item, int icon) {
		// The base call runs first and uses the overridden sizeListItem(), which still holds the
		// old count, so the base row gets its position as its id; for example, the third add gets
		// base id 2 whatever id is passed.
		super.addItem(item, icon);
		mlistItems.add(id);
	}
	
	@Override
	public int sizeListItem() {
		return mlistItems.size();
	}

	public int getListItemId(int index){
		return mlistItems.get(index);
	}
	
	/**
	 * Returns the index of the first matching id, or -1.
	 */
	public int findListItemIndex(int id){
		
		int size = sizeListItem();
		
		for( int i=0; i<size; ++i){
			if ( mlistItems.get(i) == id ){
				return i;
			}
		}
		
		return -1;
	}

	public void setListItems(List<CustomMenuItem> menu){
		
		for( CustomMenuItem item : menu){
			
			addItem(item.itemId, item.itemName);
			// The row just added is last, so its index is the count minus one.
			setItemEnabled(sizeListItem()-1, item.itemEnable); 
		}
		
	}
	
	/**
	 * Removes from both lists at the same index to keep them aligned; the base ids of the rows
	 * after it are not renumbered.
	 */
	public void removeItem(int id){
		int index = findListItemIndex(id);
		if(index>=0){
			mlistItems.remove(index);
			super.removeItem(index);
		}
	}
}
