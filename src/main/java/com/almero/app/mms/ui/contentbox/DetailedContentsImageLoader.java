/*
 * Loads thumbnails for the detail fragment off the calling thread and keeps them in a per-instance
 * cache of soft references keyed by URI. asyncDetailedContentsImageLoader returns a live cached
 * bitmap at once, or returns null and starts a thread. That thread caches its result and posts it
 * back to the caller's thread through a Handler. clearImageCache recycles every cached bitmap and
 * drops the map, after which nothing more is cached.
 */
package com.almero.app.mms.ui.contentbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.WindowManager;

import com.almero.app.mms.util.ImageUtil;
import com.almero.app.mms.util.MmsMediaMetadataRetriever;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class DetailedContentsImageLoader {
	
	/**
	 * Soft references let the garbage collector clear bitmaps under memory pressure; the field is
	 * null after clearImageCache.
	 */
	private HashMap<Uri, SoftReference<Bitmap>> imageCache;
	
	DetailedContentsImageLoader() {
		if(imageCache == null)
			imageCache = new HashMap<Uri, SoftReference<Bitmap>>();
	}
	
	/**
	 * Recycled bitmaps can no longer be drawn, so call this only once no view still shows a bitmap
	 * from this cache.
	 */
	public void clearImageCache() {
		if(imageCache != null) {
			Set<Uri> set = imageCache.keySet();
			Iterator<Uri> it = set.iterator();
			Bitmap bt;
			
			while(it.hasNext()) {
				Uri uri = it.next();
				SoftReference<Bitmap> soft = imageCache.get(uri);
				bt = soft.get();
				
				if(bt != null) {
					bt.recycle();
				}
			}
			
			imageCache.clear();
			imageCache = null;
		}
		   
		// System.gc is only a request; it runs on a separate thread so the caller does not wait
		// for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				System.gc();
			}
		}).start(); 
	}
	
	public Bitmap asyncDetailedContentsImageLoader(final Context context, final Uri uri, final int contentType, final DetailedContentsImageCallBack imageLoader) {
		Bitmap bitmap = getCacheBitmap(uri);

		if(bitmap == null) {
			// A Handler built without a Looper binds to the calling thread's looper, so this
			// method must be called on a looper thread, and the callback runs there.
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
						imageLoader.detailedContentsImageLoaded((Bitmap)msg.obj);
					}
			};
					
			// Each miss starts its own thread, so two calls for the same URI made before either
			// finishes both load it.
			new Thread() {
				public void run() {
	                Bitmap bitmap = null;
					
					// Animated images and any other type have no case here; the bitmap stays null
					// and the callback never fires.
					switch(contentType) {
						case ContentsData.IMAGES_CONTENTS:
							bitmap = getImageBitmap(context, uri);
							break;
						case ContentsData.VIDEO_CONTENTS:
							bitmap = getVideoBitmap(context, uri);
							break;
						case ContentsData.AUDIO_CONTENTS:
							bitmap = getAudioBitmap(uri);
							break;
					}

					// The callback is invoked only for a non-null bitmap, so failed loads give no
					// callback at all.
					if(bitmap != null) {
						putCacheBitmap(uri, bitmap);
						Message message = handler.obtainMessage(0, bitmap);
						handler.sendMessage(message);
					}
				}
				
			}.start(); 
			
			bitmap = null;
		}				
		
		return bitmap;
	}
	
	private Bitmap getImageBitmap(Context context, Uri uri) {
		Bitmap bitmap = null;
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); 
		Display display = wm.getDefaultDisplay();
		
		try {
			ImageUtil img = new ImageUtil(context);
			// The display's width and height are passed as the bounds for the decode; an
			// IOException yields null.
			bitmap = img.resizeImageInside(uri, display.getWidth(), display.getHeight());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bitmap;
	}
		
	private Bitmap getVideoBitmap(Context context, Uri uri) {
		Bitmap bitmap = null;
		MmsMediaMetadataRetriever retriever = new MmsMediaMetadataRetriever();

		try {
			retriever.setMode(MmsMediaMetadataRetriever.MODE_CAPTURE_FRAME_ONLY);
			retriever.setDataSource(context, uri);
			bitmap = retriever.getThumbnail();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Released in finally, so the retriever is freed whether the capture succeeded or
			// threw.
			retriever.release();
		}

		return bitmap;
	}
	
	/**
	 * A blank 200x200 bitmap that the fragment draws its frame and play button into.
	 */
	private Bitmap getAudioBitmap(Uri uri) {
		// Use Default Audio View
		return Bitmap.createBitmap(DetailedContentsFragment.THUMBNAIL_AUDIO_WIDTH, DetailedContentsFragment.THUMBNAIL_AUDIO_HEIGHT, Bitmap.Config.ARGB_8888);
	}

	private Bitmap getCacheBitmap(Uri uri) {
		Bitmap bitmap;
		
		if(imageCache != null) {
			if(imageCache.containsKey(uri)) {
				SoftReference<Bitmap> softReference = imageCache.get(uri);
				bitmap = softReference.get();
				
				// A cleared soft reference is removed, so a later put stores a fresh entry.
				if(bitmap == null) {
					imageCache.remove(uri);
					bitmap = null;
				} 
			} else {
				bitmap = null;
			}
		} else {
			bitmap = null;
		}
		
		return bitmap;
	}
	
	private void putCacheBitmap(Uri uri, Bitmap bitmap) {
		if(imageCache != null) {
			if(imageCache.containsKey(uri)) {
				SoftReference<Bitmap> softReference = imageCache.get(uri);
				Bitmap softBitmap = softReference.get();
				
				// An existing live entry wins: the newly passed bitmap is recycled instead of
				// stored.
				if(softBitmap == null) {
					imageCache.put(uri, new SoftReference<Bitmap>(bitmap));
				} else {
					if(bitmap != null)
						bitmap.recycle();
				}
			} else {
				imageCache.put(uri, new SoftReference<Bitmap>(bitmap));
			}
		}
	}
	
	public interface DetailedContentsImageCallBack {
		void detailedContentsImageLoaded(Bitmap bitmap);
	}
}
