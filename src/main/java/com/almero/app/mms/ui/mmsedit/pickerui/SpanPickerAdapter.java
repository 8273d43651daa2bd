/*
 * Lists only non-text media parts of the slideshow, each tagged with its slide index and keyed by
 * its src. It overrides no enable or background hooks, so these fall back to PartPickerAdapter.
 */
package com.almero.app.mms.ui.mmsedit.pickerui;

import android.content.Context;

import com.almero.app.mms.model.MediaModel;
import com.almero.app.mms.model.SlideModel;
import com.almero.app.mms.model.SlideshowModel;

public class SpanPickerAdapter extends PartPickerAdapter {
	public SpanPickerAdapter(Context context){
		super(context);
	}
	  
	@Override
    public void setSlideshowModel(SlideshowModel slideshow) {
		int slideCount = slideshow.size();
		for ( int i = 0; i < slideCount; i++ ) {
	        SlideModel slide = slideshow.get(i);
	        
	        int mediaCount = slide.size();
	        for ( int j = 0; j < mediaCount; j++ ) {
	        	MediaModel model = slide.get(j);
	        	
	        	// Matching ignores case but needs the whole type string, so a type carrying
	        	// parameters would not match and would be listed.
	        	if ( "application/smil".equalsIgnoreCase(model.getContentType()) ||
	        			"text/plain".equalsIgnoreCase(model.getContentType()) ||
	        				"text/html".equalsIgnoreCase(model.getContentType())) {
	        		// smil & text (neutral)
	        		continue;
	        	} else {
	        	    // ItemData.id takes the part's src, so the ids returned to the caller are src
	        	    // names, not positions.
	        	    ItemData data = new ItemData();
	        	    data.slideIndex    = i;
	        	    data.id           = new String(model.getSrc()) ;
	        	    data.mimeType     = new String(model.getContentType());
	        	    data.meidaUri     = model.getUri();
	                mItems.add(data);
	        	}
	        }
		}
		notifyDataSetChanged();
    }
}
