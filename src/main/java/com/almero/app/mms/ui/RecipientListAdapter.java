/*
 * Binds each recipient address to a row that shows the contact's avatar, name and number, plus a
 * call button for dialable numbers. getView looks up the Contact and records it against the row's
 * ViewHolder in mContactMap. When Contact reports an update, onUpdate reruns updateView for a row
 * that is still mapped and then drops the entry. A row tap posts EVENT_CALL with the number to the
 * owning activity's handler. The call icon follows the static carrier code and HD flag set through
 * setVoLTE and setUseHDIcon.
 */
package com.almero.app.mms.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.ui.widget.MmsQuickContactBadge;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.SecretManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registers with Contact as an update listener in the constructor; clearAll is the matching
 * removal.
 */
public class RecipientListAdapter extends ArrayAdapter<String> 
	implements Contact.UpdateListener{ 
	private ArrayList<String> mAddress = null;
	/**
	 * Maps each contact to the row currently showing it, so an asynchronous update can repaint
	 * that row; Contact equality decides lookups.
	 */
	private HashMap<Contact, ViewHolder> mContactMap = null;
	private Context mContext = null;
	private Drawable sDefaultContactImage = null;
	private Handler mCallHandler = null;
	/**
	 * Bound to the looper of the thread that built the adapter; onUpdate posts through it so view
	 * changes happen on that thread.
	 */
	private Handler mHandler = new Handler();
	private boolean mIsVoLTE = false;
	/**
	 * Both fields are static, so the carrier code and the HD icon flag are shared by every adapter
	 * instance. VENDOR_OUTBOUND falls to the default case in getCallIcon.
	 */
	private static int mVoLTEVendor = FeatureConfig.VENDOR_OUTBOUND;
	private static boolean mUseHDIcon = false;
	
	public class ViewHolder {
		MmsQuickContactBadge mAvatar;
        TextView mMain;
        TextView mSub;
        ImageView mCall;
        LinearLayout wholeLayout;
    }
	
	public RecipientListAdapter(Context context, ArrayList<String> address) {
		super(context, R.layout.recipient_list_view, address);
		mAddress = address;
		mContext = context;
        mContactMap = new HashMap<Contact, ViewHolder>();
        if (sDefaultContactImage == null) {
            sDefaultContactImage = context.getResources().getDrawable(R.drawable.thumbnail_contact_list_default_01);
        }
        Contact.addListener(this);
	}
	
	public RecipientListAdapter(Context context, Handler callHandler, ArrayList<String> address) {
		this (context, address);
		mCallHandler = callHandler;
	}
	
	@Override
	protected void finalize() {
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		} 
	}

	public void clearAll() {
		Contact.removeListener(this);
		if( mContactMap != null ) {
			mContactMap.clear();
			mContactMap = null;
		}
	}
	
	public void setVoLTE(boolean volte) {
		mIsVoLTE = volte;
		// Called alone, this leaves the carrier code at VENDOR_OUTBOUND, so the plain call icon
		// shows even when the HD flag is on.
		mVoLTEVendor = FeatureConfig.VENDOR_OUTBOUND;
	}

	/**
	 * A null carrier keeps the reset code VENDOR_OUTBOUND. Matching is case-insensitive: SKT gives
	 * VENDOR_SKT, KT gives VENDOR_KT, LGT gives VENDOR_LG, and anything else gives VENDOR_OUTBOUND.
	 */
	public void setVoLTE(boolean volte, String carrier) {
		setVoLTE(volte);
		if(carrier != null)
		{
			if(carrier.equalsIgnoreCase("SKT")) 
			{ mVoLTEVendor = FeatureConfig.VENDOR_SKT; }
			else if(carrier.equalsIgnoreCase("KT")) 
			{ mVoLTEVendor = FeatureConfig.VENDOR_KT; }
			else if(carrier.equalsIgnoreCase("LGT")) 
			{ mVoLTEVendor = FeatureConfig.VENDOR_LG; }
			else { mVoLTEVendor = FeatureConfig.VENDOR_OUTBOUND; }
		}
	}
	
	public void setUseHDIcon(boolean value) {
		mUseHDIcon = value;
	}


	/**
	 * A carrier-specific icon is used only when the HD flag is on and the code matches; for
	 * example, HD on with VENDOR_SKT gives the skt volte icon, and HD off always gives
	 * recipient_call_selector.
	 */
	private int getCallIcon() {
		int icon;
		if(mUseHDIcon)
		{
			switch(mVoLTEVendor)
			{
			    case FeatureConfig.VENDOR_KT :
				    icon = R.drawable.icon_call_kt_calllist_callbtn_volte;
					break;
			    case FeatureConfig.VENDOR_SKT :
				    icon = R.drawable.icon_call_skt_calllist_callbtn_volte;
					break;
			    case FeatureConfig.VENDOR_LG : // LG U+
				    icon = R.drawable.icon_call_lgu_calllist_callbtn_volte;
					break;
				default :
					icon = R.drawable.recipient_call_selector;
			}
		}
		else
		{
			icon = R.drawable.recipient_call_selector;
		}
		return icon;
	}	
	
	private ViewHolder onCreatedView(View view) {
        // Reuses the holder stored in the view's tag, so findViewById runs only once per inflated
        // row.
        ViewHolder vh = (ViewHolder)view.getTag();
        if( vh == null ) {
            vh = new ViewHolder();
            view.setTag(vh);
            vh.mAvatar = (MmsQuickContactBadge)view.findViewById(R.id.box_avatar);
            vh.mMain = (TextView)view.findViewById(R.id.main_address);
            vh.mSub = (TextView)view.findViewById(R.id.sub_address);
            vh.mCall = (ImageView)view.findViewById(R.id.call);
            vh.wholeLayout = (LinearLayout)view.findViewById(R.id.whole_layout);
        }
        view.setTag(vh);
        return vh;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.recipient_list_view, null);
        }
		ViewHolder vh = onCreatedView(view);
		// A null or empty list returns the bare row without binding it.
		if( mAddress == null || mAddress.size() == 0 ) {
			return view;
		}
		Contact contact = Contact.get(mAddress.get(position), false);

		// An entry stays until the first update for that contact arrives or the row is rebound.
		mContactMap.values().remove(vh);
		// The removal just above unlinks a recycled holder from the contact it showed before, so
		// that contact's update cannot repaint this row with the wrong data.
		mContactMap.put(contact, vh);
		updateView(contact, vh);
		return view;
	}

	private void updateView(Contact contact, ViewHolder vh) {
		Drawable avatarDrawable = contact.getAvatar(mContext, mContext.getResources().getDrawable(MsgboxUtil.getRankImage(contact)));
		// Contacts in the database show a name with the number below it; other addresses show only
		// the number, with the subtitle hidden.
		if( contact.existsInDatabase() ) {
			// A secret contact in secret mode gets no contact URI, so its badge links to nothing;
			// outside secret mode it links as usual.
			if(SecretManager.isSecretVersion() && contact.isSecret()) {
				if( !SecretManager.isSecretMode() ){
					vh.mAvatar.assignContactUri(contact.getUri());
				} else {
					vh.mAvatar.assignContactUri(null);
				}
			}
			else{
				vh.mAvatar.assignContactUri(contact.getUri());
			}
			
			vh.mAvatar.setImageDrawable(avatarDrawable);
			vh.mMain.setText(contact.getName());
            vh.mSub.setText(contact.getNumber());
            vh.mSub.setVisibility(View.VISIBLE);
            dialRecipient(contact, vh.mCall, vh.wholeLayout);
		} else {
			vh.mAvatar.assignContactFromPhone(contact.getNumber(), true);
			vh.mAvatar.setImageDrawable(avatarDrawable);
			vh.mMain.setText(contact.getNumber());
			vh.mSub.setVisibility(View.GONE);
            dialRecipient(contact, vh.mCall, vh.wholeLayout);
		}
	}

	private void dialRecipient(final Contact contact, ImageView call, LinearLayout wholeLayout){
        call.setFocusable(false);
        // Email and KPAS addresses get no call button, no click or long-press handling.
        if( !contact.isEmail() && !contact.isKPASAddress()){
            call.setVisibility(View.VISIBLE);
            call.setImageResource(getCallIcon());  
            wholeLayout.setOnClickListener(new View.OnClickListener() {
                private final int EVENT_CALL = 1;
                @Override
                public void onClick(View v) {
                	if( mCallHandler != null ) {
                		// Clearing pending messages first keeps at most one EVENT_CALL queued
                		// under rapid taps; this local value 1 must match the activity's
                		// EVENT_CALL for the handler to act on it.
                		mCallHandler.removeMessages(EVENT_CALL);
                		String number = contact.getNumber();
                		Message msg = new Message();
                		msg.what = EVENT_CALL;
                		msg.obj = number;
                		mCallHandler.sendMessage(msg);
                	}
                }
            });
            wholeLayout.setClickable(true);
			// Long-press opens the photo ring action only on isLGVendor builds.
			if(FeatureConfig.isLGVendor()) {
		        wholeLayout.setLongClickable(true);
		        wholeLayout.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						String number = contact.getNumber();
						placePhotoRing(number);

						return true;
					}
		        });
			} 
			else {
		        wholeLayout.setLongClickable(false);
			}
        }else{
            call.setVisibility(View.GONE);
            wholeLayout.setClickable(false);
            // A recycled row may still carry a long-press listener from an earlier number, so it
            // is cleared here.
            wholeLayout.setOnLongClickListener(null);
            wholeLayout.setLongClickable(false);
        }
    }
	
	private void placePhotoRing(String phoneNumber) {
		Intent intent = new Intent("com.almero.app.lguplus.PHOTORING",
				Uri.fromParts("tel", phoneNumber, null));
		// With NEW_TASK, CLEAR_TASK clears any existing task of the target before it starts.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		mContext.startActivity(intent);
		
	}
	
	@Override
	public void onUpdate(final Contact updated) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// After clearAll the map is null, so late updates are ignored.
				if( mContactMap == null || mContactMap.size() <= 0 ) {
					return;
				}
				ViewHolder vh = mContactMap.get(updated);
				if( vh != null ) {
					updateView(updated, vh);
				}
				// The entry is dropped even when no row matched, so a later change to the same
				// contact repaints a row only after getView binds it again.
				mContactMap.remove(updated);
			}
		});
	}
}
