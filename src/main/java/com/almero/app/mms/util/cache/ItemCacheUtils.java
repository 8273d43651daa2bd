/*
 * Records a message item and its PDU Uri whose cached data is due for eviction. It also keeps
 * flags saying whether one entry or everything should go, and carries out evictions against the
 * application's thumbnail and PDU loader managers. Callers fill the record with
 * setMessageItemCache or setMessageItemCacheAll, read it through the getters, and reset it with
 * clearMessageItemCache. The flags only record intent, and nothing here acts on them.
 */
package com.almero.app.mms.util.cache;

import android.net.Uri;

import com.almero.app.mms.MmsApp;
import com.almero.app.mms.model.SlideModel;
import com.almero.app.mms.model.SlideshowModel;
import com.almero.app.mms.ui.MessageItem;

import java.util.Iterator;

public class ItemCacheUtils {

	private MessageItem mMessageItemCache;
	private Uri mPduUri;
	private boolean mToDoDeleteAll = false;
	private boolean mToDoDelete = false;
	
	public ItemCacheUtils() {

	}
	
	public ItemCacheUtils(MessageItem messageItemInDiskCache, Uri pduUri) {
		setMessageItemCache(messageItemInDiskCache, pduUri);
	}

	public void setMessageItemCache(MessageItem messageItemInDiskCache, Uri pduUri) {
		mMessageItemCache = messageItemInDiskCache;
		mPduUri = pduUri;
		mToDoDelete = true;
		mToDoDeleteAll = false;
	}
	
	/**
	 * Marks a delete-all without touching the stored item or Uri, so a later setMessageItemCache
	 * turns mToDoDeleteAll back to false.
	 */
	public void setMessageItemCacheAll() {
		mToDoDelete = true;
		mToDoDeleteAll = true;
	}
	
	public void clearMessageItemCache() {
		mMessageItemCache = null;
		mPduUri = null;
		mToDoDelete = false;
		mToDoDeleteAll = false;
	}
	
	public Uri getMessItemCacheUri() {
		return mPduUri;
	}

	public boolean isToDeleteMessageItemCache() {
		return mToDoDelete;
	}
	
	public boolean isToDeleteMessageItemCacheAll() {
		return mToDoDeleteAll;
	}
	
    /**
     * Works on the item stored by setMessageItemCache, so a non-null item must have been set
     * first; the PDU is removed only when that item has a slideshow.
     */
    public void removeThumbnailsFromCache() {
    	SlideshowModel slideshow = mMessageItemCache.getSlideshow();
    	if (slideshow != null) {
    		boolean needclearBackingStore = false;
    		Iterator<SlideModel> iterator = slideshow.iterator();
    		while (iterator.hasNext()) {
    			SlideModel slide = iterator.next();
    			// Image wins over video: a slide with both only has its image thumbnail removed.
    			if (slide.hasImage() ) {
    	            MmsApp.getApplication().getThumbnailManager().removeThumbnail(slide.getImage().getUri());
    				needclearBackingStore = true;
    			} else if (slide.hasVideo() ) {
    	            MmsApp.getApplication().getThumbnailManager().removeThumbnail(slide.getVideo().getUri());
					needclearBackingStore = true;
    			}
    		}
    		
    		// The backing store is cleared once after the loop, and only if at least one thumbnail
    		// was removed; a slideshow with no image or video slides leaves it alone.
    		if (needclearBackingStore)
    			MmsApp.getApplication().getThumbnailManager().clearBackingStore();
    		
    		//remove from PDU cache
    		MmsApp.getApplication().getPduLoaderManager().removePdu(mPduUri);
    	}
    }
    
    /**
     * Same eviction as above but on the given slideshow and Uri, ignoring this object's stored
     * state; a null slideshow makes it a no-op.
     */
    public void removeThumbnailsFromCache(SlideshowModel slideshowModel, Uri pduUri) {
    	SlideshowModel slideshow = slideshowModel;
    	if (slideshow != null) {
    		boolean needclearBackingStore = false;
    		Iterator<SlideModel> iterator = slideshow.iterator();
    		while (iterator.hasNext()) {
    			SlideModel slide = iterator.next();
    			if (slide.hasImage() ) {
    	            MmsApp.getApplication().getThumbnailManager().removeThumbnail(slide.getImage().getUri());
    				needclearBackingStore = true;
    			} else if (slide.hasVideo() ) {
    	            MmsApp.getApplication().getThumbnailManager().removeThumbnail(slide.getVideo().getUri());
					needclearBackingStore = true;
    			}
    		}
    		if (needclearBackingStore)
    			MmsApp.getApplication().getThumbnailManager().clearBackingStore();
    		
    		//remove from PDU cache
    		MmsApp.getApplication().getPduLoaderManager().removePdu(pduUri);
    	}
    }
    
    /**
     * Empties both caches wholesale, regardless of the delete flags.
     */
    public void removeAllFromCache() {
        MmsApp.getApplication().getThumbnailManager().clear();
        MmsApp.getApplication().getPduLoaderManager().clear();
    }
    
}
