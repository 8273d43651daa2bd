/*
 * Lists every non-SMIL part with its slide index and caps how many distinct slides may hold
 * checked parts at MmsConfig.getXMaxSlideNumber(). It overrides PartPickerAdapter hooks:
 * updateSlideCount rebuilds slideList from the selection, and isEnablePart uses it to disable
 * parts on slides outside the cap.
 */
package com.almero.app.mms.ui.mmsedit.pickerui;

import android.content.Context;
import android.view.View;

import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.model.MediaModel;
import com.almero.app.mms.model.SlideModel;
import com.almero.app.mms.model.SlideshowModel;

import java.util.ArrayList;

public class SlidePickerAdapter extends PartPickerAdapter {
	
	/**
	 * Distinct indices of slides that have at least one selected part.
	 */
	ArrayList<Integer> slideList = new ArrayList<Integer>();
	
	public SlidePickerAdapter(Context context){
		super(context);
	}
	  
	@Override
    public void setSlideshowModel(SlideshowModel slideshow) {
		// Items are appended to mItems without clearing it; each keeps its slide position for
		// grouping and limits.
		int slideCount = slideshow.size();
		for ( int i = 0; i < slideCount; i++ ) {
	        SlideModel slide = slideshow.get(i);
	        
	        int mediaCount = slide.size();
	        for ( int j = 0; j < mediaCount; j++ ) {
	        	MediaModel model = slide.get(j);
	        	
	        	if ( "application/smil".equalsIgnoreCase(model.getContentType()) ) {
	        		// smil (neutral)
	        		continue;
	        	} else {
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

	@Override
	protected void drawSlideBackgroundColor(View itemView, int mSlideIndex) {
		// Odd and even slides get different backgrounds, so parts of neighbouring slides stand
		// apart.
		if(1 == mSlideIndex % 2){
			itemView.setBackgroundColor(0x44FFFF00);
		}else{
			itemView.setBackgroundColor(0x00000000);
		}
	}
	
	@Override
	protected void updateSlideCount () {
		// Rebuilt from scratch on every call. For example, selected parts on slides 0, 0 and 2
		// give [0, 2].
		slideList.clear();
		for ( ItemData data: mItems ) {
			if ( mSelectList.contains (data.id) ) {
				if ( !slideList.contains(data.slideIndex) ) {
					slideList.add(data.slideIndex);
				}
			}
		}
	}

	@Override
	protected boolean isEnablePart(ViewHolder item) {
		return (item.data.enable && isEnableSlide(item.data.slideIndex));
	}
	
	/**
	 * Relies on slideList as last rebuilt by updateSlideCount.
	 */
	private boolean isEnableSlide(int slide) {
		boolean ret = true;
		
		// A negative maximum means no limit. With a maximum of 2 and slideList [0, 2], slide 1 is
		// disabled while slides 0 and 2 stay open; with 0, every slide is disabled.
		if ( MmsConfig.getXMaxSlideNumber() >= 0 ) {
			if ( slideList.size() >= MmsConfig.getXMaxSlideNumber() ) {
				ret = false;
				
				// a slide that already has a selected part stays enabled
				for ( ItemData data : mItems ) {
					if ( data.slideIndex == slide && mSelectList.contains(data.id) ) {
						ret = true;
						break;
					}
				}
			}
		}
			
		return ret;
	}
}
