/*
 * Renders a slideshow message model into a SlideViewInterface, either as one rich-text span for
 * the whole slideshow or as the first slide's text plus a single media thumbnail. present() picks
 * the form from the view's concrete type and, for other views, from the slide-mode setting;
 * present(callback) makes the same choice when the PDU load manager is enabled. Thumbnails loaded
 * in the background return through mImageLoadedCallback, which forwards them to the callback
 * stored by present(callback) or sets them on the view, and cancelBackgroundLoading stops those
 * loads.
 */
package com.almero.app.mms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.TextUtils;

import com.almero.app.mms.R;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.model.AudioModel;
import com.almero.app.mms.model.ImageModel;
import com.almero.app.mms.model.Model;
import com.almero.app.mms.model.SlideModel;
import com.almero.app.mms.model.SlideshowModel;
import com.almero.app.mms.model.TextModel;
import com.almero.app.mms.model.VideoModel;
import com.almero.app.mms.smartcover.SmartMessageView;
import com.almero.app.mms.smartcover.SmartNotiView;
import com.almero.app.mms.transaction.MessageNotificationAlertPopup;
import com.almero.app.mms.ui.viewer.DetailedMessageFragment;
import com.almero.app.mms.ui.viewer.OmaMmsView;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.cache.ItemLoadedCallback;
import com.almero.app.mms.util.cache.ThumbnailManager;

import java.util.Iterator;

public class MmsThumbnailPresenter extends Presenter {
    private static final String TAG = "MmsThumbnailPresenter";
    /**
     * Width passed to OmaMmsView for every view type except DetailedMessageFragment, which uses
     * its own width.
     */
    public static final int IMAGEWIDTH = 300;
    /**
     * Created on first use and reused only on the load-manager path of presentSpanView.
     */
    private OmaMmsView mOmaMmsView;
    
    public MmsThumbnailPresenter(Context context, ViewInterface view, Model model) {
        super(context, view, model, false);
    }

    /**
     * Left empty, so model changes do not refresh the view until present is called again.
     */
    @Override
    public void onModelChanged(Model model, boolean dataChanged) {
    }
 
    @Override
    public void present() {
    	// Detail, alert popup and both smart views always get the span form regardless of slide
    	// mode.
    	if (mView instanceof DetailedMessageFragment) {
    		presentSpanView((SlideViewInterface) mView, (SlideshowModel) mModel);
    	} else if(mView instanceof MessageNotificationAlertPopup) {
    		presentSpanView((SlideViewInterface) mView, (SlideshowModel) mModel);
    	} else if(mView instanceof SmartNotiView) {
    		presentSpanView((SlideViewInterface) mView, (SlideshowModel) mModel);
    	} else if(mView instanceof SmartMessageView) {
    		presentSpanView((SlideViewInterface) mView, (SlideshowModel) mModel);
        } else {
	        // Slide mode off gives the span form; on, only the first slide is shown.
	        if(!SettingEnvPersister.getMmsSlideMode()) {
	        	presentSpanView((SlideViewInterface) mView, (SlideshowModel) mModel);
	        } else {
		        SlideshowModel slideshow = (SlideshowModel) mModel;
		        SlideModel slideModel = slideshow.get(0);
		        if (slideModel != null) {
		            presentFirstSlide((SlideViewInterface) mView, slideModel);
		        } else {
		            // slideModel is null here, and presentEmptySlide does not use it.
		            presentEmptySlide((SlideViewInterface) mView, slideModel);
		        }
	        }
        }
    }

    @Override
    public void present(ItemLoadedCallback onLoadedCallback) {
    	// Once stored, this callback receives every successfully loaded thumbnail instead of the
    	// view.
    	mOnLoadedCallback = onLoadedCallback;
    	if(mView instanceof SmartMessageView) {
    		presentSpanView((SlideViewInterface) mView, (SlideshowModel) mModel);
    	} else {
	    	// With the load manager disabled, this overload presents nothing for views other than
	    	// SmartMessageView.
	    	if (MmsConfig.isXEnablePduLoadManager()) {
	    		if(SettingEnvPersister.getMmsSlideMode()) {
	    			SlideshowModel slideshow = (SlideshowModel) mModel;
	    			SlideModel slideModel = slideshow.get(0);
	    			if (slideModel != null) {
	    				presentFirstSlide((SlideViewInterface) mView, slideModel);
	    			} else {
	    				presentEmptySlide((SlideViewInterface) mView, slideModel);
	    			}
	    		} else {
	    			presentSpanView((SlideViewInterface) mView, (SlideshowModel) mModel);
	    		}
		    }
    	}
    }
    
    @Override
    public void cancelBackgroundLoading() {
    	// Cancels what the matching present path would have started: the first slide's thumbnail
    	// in slide mode, otherwise every slide's; within a slide an image takes precedence over
    	// video.
    	if(SettingEnvPersister.getMmsSlideMode()) {
	        SlideshowModel slideshow = (SlideshowModel) mModel;
	        SlideModel slideModel = slideshow.get(0);
	        if (slideModel != null && slideModel.hasImage()) {
	        	ImageModel imageModel = slideModel.getImage();
	        	imageModel.cancelThumbnailLoading();
	        } else if (slideModel != null && slideModel.hasVideo()) {
	        	VideoModel videoModel = slideModel.getVideo();
	        	videoModel.cancelThumbnailLoading();
	        }
    	} else {
    		SlideshowModel slideshow = (SlideshowModel) mModel;
    		Iterator<SlideModel> slides = slideshow.iterator();
    		while (slides.hasNext()) {
    			SlideModel slideModel = slides.next();
    			if (slideModel != null && slideModel.hasImage()) {
    				ImageModel imageModel = slideModel.getImage();
    				imageModel.cancelThumbnailLoading();
    			} else if (slideModel != null && slideModel.hasVideo()) {
    				VideoModel videoModel = slideModel.getVideo();
    				videoModel.cancelThumbnailLoading();
    			}
    		}
    	}
    }

    private void presentSpanView(SlideViewInterface viewInterface, SlideshowModel slideshow) {
 		CharSequence span = null;
 		if (mView instanceof DetailedMessageFragment) {
 			// Example: a view 500 wide gets a span built for width 400.
 			span = OmaMmsView.getDetailedView(mContext, slideshow, viewInterface.getWidth() - 100);
 		} else if(mView instanceof MessageNotificationAlertPopup) {
 			span = OmaMmsView.getDetailedView(mContext, slideshow, IMAGEWIDTH);
 		} else if(mView instanceof SmartNotiView) {
 			span = OmaMmsView.getSmartView(mContext, slideshow, IMAGEWIDTH);
 		} else if(mView instanceof SmartMessageView) {
 			span = OmaMmsView.getSmartView(mContext, slideshow, IMAGEWIDTH);
 		} else {
 			if (MmsConfig.isXEnablePduLoadManager()) {
 				if(mOmaMmsView == null) {
 					mOmaMmsView = new OmaMmsView();
 					span = mOmaMmsView.getView(mContext, slideshow, IMAGEWIDTH , mImageLoadedCallback);
 				} else {
 					span = mOmaMmsView.getView(mContext, slideshow, IMAGEWIDTH , mImageLoadedCallback);
 				}
 			} else {
 				span = OmaMmsView.getView(mContext, slideshow, IMAGEWIDTH);
 			}
 			// Only the default branch hides the text for an empty span; setText still receives the
 			// span in every branch.
 			if(TextUtils.isEmpty(span)) {
 				viewInterface.setTextVisibility(false);
 			}
 		}
 		viewInterface.setText(span);
     }

    private void presentEmptySlide(SlideViewInterface view, SlideModel slide) {
        // Clears earlier content before showing the no-content string.
        view.reset();
        view.setTextVisibility(true);
        view.setText(null, mContext.getString(R.string.str_list_no_content));

    }

    private void presentFirstSlide(SlideViewInterface view, SlideModel slide) {
        view.reset();

        if (slide.hasText()) {
            view.setTextVisibility(true);
            presentText(view, slide.getText());
        } else {
            view.setTextVisibility(false);
        }
        // Image wins over video, video over audio, so at most one thumbnail is shown per call.
        if (slide.hasImage()) {
            presentImageThumbnail(view, slide.getImage());
        } else if (slide.hasVideo()) {
            presentVideoThumbnail(view, slide.getVideo());
        } else if (slide.hasAudio()) {
            presentAudioThumbnail(view, slide.getAudio());
        }
    }
    
    private void presentText(SlideViewInterface view, TextModel text) {
        // HTML text is reduced to plain text so markup tags are not shown.
        if (text.getContentType() != null && "text/html".equals(text.getContentType())) {
            view.setText(text.getSrc(), Html.fromHtml(text.getText()).toString());
        } else {
            view.setText(text.getSrc(), text.getText());
        }
    }
    
    private void presentVideoThumbnail(SlideViewInterface view, VideoModel video) {
        if (MmsConfig.isXEnablePduLoadManager()) {
        	// With the load manager the bitmap arrives later through mImageLoadedCallback;
        	// otherwise the view is set at once.
        	video.loadThumbnailBitmap(mImageLoadedCallback);
        } else {
        	view.setVideo(video.getSrc(), video.getUri());
        }
    }
    
    private void presentImageThumbnail(SlideViewInterface view, ImageModel image) {
        if (MmsConfig.isXEnablePduLoadManager()) {
        	image.loadThumbnailBitmap(mImageLoadedCallback);
        } else {
        	view.setImage(image.getSrc(), image.getBitmap());
        }
    }
    
    private ItemLoadedCallback mOnLoadedCallback;
    private ItemLoadedCallback<ThumbnailManager.ImageLoaded> mImageLoadedCallback = new
			ItemLoadedCallback<ThumbnailManager.ImageLoaded>() {
    	
		@Override
		public void onItemLoaded(ThumbnailManager.ImageLoaded imageLoaded, Throwable exception) {
			// A load that fails leaves the view untouched.
			if(exception == null) {
				if (mOnLoadedCallback != null) {
					mOnLoadedCallback.onItemLoaded(imageLoaded, exception);
		        } else {
			        SlideshowModel slideshow = (SlideshowModel) mModel;
			        SlideModel slideModel = slideshow.get(0);
			        if(slideModel != null) {
			        	// The loaded kind must match the first slide's kind, so a video frame
			        	// never lands in the image slot or the reverse.
			        	if( slideModel.hasVideo() && imageLoaded.mIsVideo ) {
			        		((SlideViewInterface) mView).setVideoThumbnail(null,
                                    imageLoaded.mBitmap);  			
			        	} else if( slideModel.hasImage() && !imageLoaded.mIsVideo) {
			        		((SlideViewInterface) mView).setImage(null,
                                    imageLoaded.mBitmap);
			        	}
			        }
		        }
			}
		}
	};
	
    private void presentAudioThumbnail(SlideViewInterface view, AudioModel audio) {
        view.setAudio(audio.getUri(), audio.getSrc(), audio.getExtras());
    }
    
    private void showDrmIcon(SlideViewInterface view, String src) {
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(
            		mContext.getResources(),
                    R.drawable.ic_mms_drm_protected);
            view.setImage(src, bitmap);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "showDrmIcon: out of memory: ", e);
        }
    }
}
