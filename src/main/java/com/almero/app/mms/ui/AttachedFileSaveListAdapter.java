/*
 * Shows the parts (attachments) of an MMS message as list rows, each with a text label, the
 * message date, a checkbox and an icon. newView inflates a row, and bindView fills it from the
 * cursor row through a ViewHolder set as the view's tag. Checkbox state is read from and changed
 * through the listener passed to setCheckBoxListener, which must be set before any row binds.
 * Image and video parts get a thumbnail scaled to the avatar size and cached by part URI as soft
 * references. destroy() recycles the cached bitmaps and drops the cache.
 */
package com.almero.app.mms.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.ui.msgbox.OnCheckedChangeListener;
import com.almero.app.mms.util.ContentBoxPersister;
import com.almero.app.mms.util.ImageUtil;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MmsMediaMetadataRetriever;
import com.almero.app.mms.util.Toast;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class AttachedFileSaveListAdapter extends CursorAdapter {
	
    private static final boolean DEBUG = FeatureConfig.isLoggable();
    private static final String	TAG = "AttachedFileSaveListAdapter";
	private Context mContext;
	private ContentBoxPersister mCbpersister;

	private LayoutInflater mInflater;

	/**
	 * Target thumbnail size, read from dimension resources and cut to whole pixels.
	 */
	private int mIconWidth;
	private int mIconHeight;

	/**
	 * Maps each part URI to a soft reference to its scaled thumbnail. Once clearImageCache sets it
	 * to null, cache lookups and stores do nothing.
	 */
	private HashMap<Uri, SoftReference<Bitmap>> imageCache;
    /**
     * Message date in seconds, since it is multiplied by 1000 before formatting. Zero means it has
     * not been loaded.
     */
    private long mDate;

    public class ViewHolder {
        TextView mainText;
        TextView subTextA;
        TextView subTextB;
        ImageView mainIcon;
        CheckBox mCheck;
    }
	
    /**
     * Passes autoRequery true to CursorAdapter. The listener starts null, so setCheckBoxListener
     * must be called before rows bind.
     */
    public AttachedFileSaveListAdapter(Context context, ListView listView, Cursor cursor) {
        super(context, cursor, true);
    	mInflater = null;
    	mCheckedChangeListener = null;
        init(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
    	// Uses the context stored in init, not the parameter, to build the inflater.
    	mInflater = LayoutInflater.from(mContext);
    	
        final View view = mInflater.inflate(R.layout.attached_file_lv_group_2line, parent, false);
    	
        return view;
    }

    @Override
    public void bindView(final View view, Context context, final Cursor cursor) {
        // A new ViewHolder is built and attached on every bind, so the view lookups are repeated
        // even for recycled rows.
        onCreateViewHolder(view, cursor);
    	
        bindView(view, cursor, cursor.getPosition());
    }

	private OnCheckedChangeListener mCheckedChangeListener;
	public void setCheckBoxListener(OnCheckedChangeListener checkedChangeListener) {
		mCheckedChangeListener = checkedChangeListener;
   	}
   	
    public void destroy() {
    	clearImageCache();
    }
	
    private void onCreateViewHolder(View v, Cursor cursor) {
        final ViewHolder vh = new ViewHolder();
        
        v.setTag(vh);
        vh.mainText = (TextView)v.findViewById(R.id.MainText);
        vh.mainIcon = (ImageView)v.findViewById(R.id.MainIcon);
        vh.subTextA = (TextView)v.findViewById(R.id.subtextA);
        vh.mCheck = (CheckBox)v.findViewById(R.id.attach_checkbox);

        
        vh.mainIcon.setBackgroundColor(mContext.getResources().getColor(R.color.light_grey));
    }
    
    private void init(Context context) {
    	mContext = context;

    	mCbpersister = ContentBoxPersister.getContentsBoxPersister(mContext.getApplicationContext());

        mIconWidth = (int)mContext.getResources().getDimension(R.dimen.msgbox_list_item_avatar_width);
        mIconHeight = (int)mContext.getResources().getDimension(R.dimen.msgbox_list_item_avatar_height);

    	imageCache = new HashMap<Uri, SoftReference<Bitmap>>();
    }
	
    private void bindView(View view, Cursor cursor, int position) {
		final ViewHolder vh =  (ViewHolder)view.getTag();
    	
        final String contentId = mCbpersister.makeContentId(cursor);
        final int mId = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("mid")));
        Uri msgUri = Uri.parse("content://mms/"+mId);  
        
        // The message date is queried once and reused for every row
        if (0 == mDate)
        	queryDate(msgUri);
        // The date is stored in seconds and scaled to milliseconds, so a stored 5 becomes 5000.
        vh.subTextA.setText(MessageUtils.getFormatedMessageDate(mContext, mDate*1000, true));
    	vh.mainText.setText(contentId);
    	
        if (DEBUG) Log.i(TAG, "position = "+position);
        // The row position is kept on the checkbox so the key handler below toggles the position
        // the view is bound to now, not the one it had when the handler was made.
        vh.mCheck.setTag(position);
    	vh.mCheck.setChecked(mCheckedChangeListener.isCheckedPosition(position));
	       vh.mCheck.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // ENTER is always consumed. On key-up it flips the checked state through the
                    // listener, and on key-down it only shows the pressed state. DPAD_CENTER also
                    // flips on key-up but returns false, so normal handling continues.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            if (mCheckedChangeListener != null) {
                            	int focusPos = (Integer) vh.mCheck.getTag();
                                mCheckedChangeListener.onCheckedChanged(focusPos,
                                    !mCheckedChangeListener.isCheckedPosition(focusPos));
                            }
                        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            v.setPressed(true);
                        }
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        if (event.getAction() == KeyEvent.ACTION_UP) { 
                       	
                        	int focusPos = (Integer) vh.mCheck.getTag();
                        	mCheckedChangeListener.onCheckedChanged(focusPos, !mCheckedChangeListener.isCheckedPosition(focusPos));
                        }
                    }
                    return false;
                }
            });
    	        	
       	displayThumbnail(cursor, vh.mainIcon);
  	   

       	return;
    	
    }
    
    private void displayThumbnail(Cursor cur, ImageView mi) {
		int rscId = R.drawable.unloading_item_thumb;
    	Bitmap mBitmap = null;
    	
    	String contentType = cur.getString(cur.getColumnIndexOrThrow("ct"));
    	if (contentType.contains("video") || contentType.contains("image")) {
           	int partid = Integer.parseInt(cur.getString(cur.getColumnIndex("_id")));
           	Uri media_uri = Uri.parse("content://mms/part/" + partid);
           	mBitmap = getBitmap(media_uri, contentType);
           	rscId = R.drawable.unloading_item_thumb;
    	} else if (contentType.contains("audio") || contentType.equals("application/ogg")) {
    		rscId = R.drawable.mms_contents_play_button_nor_bg;
    	}
    	
        if (mBitmap != null)
        	mi.setImageBitmap(mBitmap);
        else
        	mi.setImageResource(rscId);
    }
    
	
    /**
     * Checks the cache first. On a miss, types containing "image" are decoded as images, and the
     * rest (video here) go through frame capture. Both loaders store their result, null included.
     */
    private Bitmap getBitmap(Uri uri, String contentType) {
		Bitmap bitmap = getCachedBitmap(uri);
		if(bitmap == null)
		{
			if(contentType.contains("image"))
				bitmap = resizeImageData(uri);
			else
				bitmap = resizeViedoData(uri);
		}
		return bitmap;
	}

	/**
	 * Grabs a single frame with the retriever in capture-only mode and fits it to the icon size
	 * with makeupImage. Any Exception gives null. An OutOfMemoryError also gives null and shows a
	 * short toast. The retriever is released in every case.
	 */
	private Bitmap resizeViedoData(Uri uri) {
		Bitmap bitmap = null;
		MmsMediaMetadataRetriever retriever = new MmsMediaMetadataRetriever();
		
        try {
            retriever.setMode(MmsMediaMetadataRetriever.MODE_CAPTURE_FRAME_ONLY);
            if(mContext == null)
            	return bitmap;
            retriever.setDataSource(mContext, uri);
    		Bitmap thumbnail = retriever.getThumbnail();
            if(mContext == null)
            	return bitmap;
    		ImageUtil img = new ImageUtil(mContext);
            bitmap = img.makeupImage(thumbnail, mIconWidth, mIconHeight);

        }catch(Exception e) {
        	bitmap = null;
        	e.printStackTrace();
        }catch(java.lang.OutOfMemoryError e) {
        	bitmap = null;
        	Toast.makeText(mContext, R.string.str_outofmemory,
			Toast.LENGTH_SHORT).show();
        }
        finally {
        	retriever.release();
        }
        
        putBitmapInCache(uri, bitmap);

		return bitmap;
	}
	
	/**
	 * Decodes the image scaled to fit within the icon bounds. An IOException gives a null result,
	 * which is still cached.
	 */
	private Bitmap resizeImageData(Uri uri) {
		Bitmap bitmap = null;
		ImageUtil img = new ImageUtil(mContext);
			try {
				bitmap = img.resizeImageInside(uri, mIconWidth, mIconHeight);
			} catch (IOException e1) {
				e1.printStackTrace();
				bitmap = null;
			}
		
		putBitmapInCache(uri, bitmap);

		return bitmap;
	}

	/**
	 * Returns the live bitmap for the URI, or null. If the soft reference has been cleared by the
	 * garbage collector, or it was stored with a null bitmap after a failed load, the entry is
	 * removed so the next bind tries to load again.
	 */
	private Bitmap getCachedBitmap(Uri uri) {
		Bitmap bitmap = null;
		if(imageCache != null) {
			if(imageCache.containsKey(uri)) {
				SoftReference<Bitmap> reference = imageCache.get(uri);
				if(reference != null) {
					bitmap = reference.get();
					if(bitmap == null) {
						imageCache.remove(uri);
						bitmap = null;
					}
				}

			}
		}
		return bitmap;
	}
	
	/**
	 * There are three cases. An absent key is added. A present key whose reference is cleared is
	 * replaced. A present key that still holds a live bitmap keeps it, and the incoming bitmap is
	 * recycled.
	 */
	private void putBitmapInCache(Uri uri, Bitmap bitmap) {
		if(imageCache != null) {
			if(imageCache.containsKey(uri)) {
				SoftReference<Bitmap> reference = imageCache.get(uri);
				if(reference != null) {
					if(reference.get() == null) {
						imageCache.put(uri, new SoftReference<Bitmap>(bitmap));
					}else {
						if(bitmap != null) {
							bitmap.recycle();
						}
					}
					
				}
			}else {
				imageCache.put(uri, new SoftReference<Bitmap>(bitmap));
			}

		}
	}
	
	/**
	 * Recycles every bitmap still reachable, empties the map and sets it to null, then asks for
	 * garbage collection on a separate thread.
	 */
	private void clearImageCache() {
		if(imageCache != null) {
			Set<Uri> keys = imageCache.keySet();
			Iterator<Uri> it = keys.iterator();
			while(it.hasNext()) {
				Uri key = it.next();
				SoftReference<Bitmap> reference = imageCache.get(key);
				Bitmap bt = null; 
				if(reference != null) {
					bt = reference.get();
					if(bt != null) {
						bt.recycle();
					}
				}
			
			}
			imageCache.clear();
			imageCache = null;
			
		}		
		
		new Thread(new Runnable() {
			public void run() {
				System.gc();
			}
		}).start();
		
	}
	

    /**
     * Reads the "date" column of the first row into mDate and closes the cursor in finally. A null
     * or empty result leaves mDate at zero, so the next bind queries again.
     */
    private void queryDate(Uri msgUri) {
    	Cursor cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(),
    			msgUri, new String[] {
                		"date",
    	            },
    	            null, null, null);
        if (cursor != null)
	        try {
	            if (cursor.getCount() > 0) {
	                (cursor).moveToNext();
	                mDate = (cursor).getLong(0);
	            }
	        } finally {
	            (cursor).close();
	        }
        
    }

}
