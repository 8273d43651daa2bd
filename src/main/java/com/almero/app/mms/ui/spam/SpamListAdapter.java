/*
 * Shows the rows of a spam list, where each row holds one blocked key from the cursor and an
 * optional checkbox. When the adapter's type is "spamnum", each row resolves its key to a Contact
 * and stores the contact with its row holder in mContactMap. When the Contact class reports a
 * change, onUpdate posts a task through mHandler that refreshes the matching row and then removes
 * the entry. clearAll unregisters the listener and sets the map to null, and after that onUpdate
 * does nothing.
 */
package com.almero.app.mms.ui.spam;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.data.header.SpamDataHeader;
import com.almero.app.mms.ui.msgbox.MsgboxListAdapter;

import java.util.HashMap;

public class SpamListAdapter extends MsgboxListAdapter implements Contact.UpdateListener {
    public static final int REGISTERED_LIST = 0;
    public static final int FAILED_LIST = 1;

    /**
     * Created on the thread that builds the adapter, so onUpdate uses it to touch row views on
     * that thread and not on the thread that reports the contact change.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds rows still waiting for a contact's details, keyed by the Contact they show; it is set
     * to null by clearAll.
     */
    private HashMap<Contact, ViewHolder> mContactMap;
    private String mSpamType;
    private int mListType;

    public SpamListAdapter(Context context, String type, int listType) {
	super(context);
	initXmlInfo(context, R.layout.spam_list_view);
	mContactMap = new HashMap<Contact, ViewHolder>();
	mSpamType = type;
	mListType = listType;
	Contact.addListener(this);
    }

    protected void finalize() {
	try {
	    super.finalize();
	} catch (Throwable e) {
	    e.printStackTrace();
	}
    }
    
    public void clearAll() {
	super.clearAll();
	Contact.removeListener(this);
	if (mContactMap != null) {
	    mContactMap.clear();
	    mContactMap = null;
	}
    }
    
    public class ViewHolder {
	TextView spamKey1;
	TextView spamKey2;
	CheckBox checkBox;
	View mCheckBoxLayout;
    }

    private ViewHolder onCreatedView(View v) {
	if (mListType == FAILED_LIST) {
	    v.setFocusable(true);
	} else {
	    v.setFocusable(false);
	}
	ViewHolder vh = (ViewHolder) v.getTag();
	if (vh == null) {
	    vh = new ViewHolder();
	    v.setTag(vh);
	    vh.spamKey1 = (TextView) v.findViewById(R.id.spam_key_1);
	    vh.spamKey2 = (TextView) v.findViewById(R.id.spam_key_2);
	    vh.checkBox = (CheckBox) v.findViewById(R.id.checkbox);
	    vh.mCheckBoxLayout = v.findViewById(R.id.checkbox_layout);
	}
	return vh;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
	ViewHolder vh = onCreatedView(view);
	if (mContactMap != null) {
	    // A recycled row may still be stored under the contact of its previous position, so it is
	    // removed by value first; otherwise a late update for that contact would overwrite this
	    // row.
	    mContactMap.values().remove(vh);
	}
	view.clearAnimation();
	SpamDataHeader mData = new SpamDataHeader(cursor);
	if (mData.getSpamKey() != null) {
	    if (mSpamType.equalsIgnoreCase("spamnum")) {
		// This exact key, compared ignoring case, is shown as the localized no-callback-number
		// label instead of being looked up as a contact.
		if (mData.getSpamKey().equalsIgnoreCase("no_callback_number_value")) {
		    vh.spamKey1.setText(context.getResources().getString(R.string.str_no_callback_num));
		} else {
		    Contact contact = Contact.get(mData.getSpamKey(), false);
		    mContactMap.put(contact, vh);
		    setContactData(vh, contact);
		}
	    } else {
		vh.spamKey1.setText(mData.getSpamKey());
	    }
	}
	long id = getItemId(cursor.getPosition());
	// The checkbox is set up for every row except the one whose id equals getCheckedId(); a row id
	// of 0 always gets the checkbox, and the matching row has both checkbox views hidden.
	if (id == 0 || id != getCheckedId()) {
	    if (this.getActionMode() == 2) {
	    }
	    setCheckBox(vh.mCheckBoxLayout, vh.checkBox, cursor.getPosition());
	} else {
	    vh.checkBox.setVisibility(View.GONE);
	    vh.mCheckBoxLayout.setVisibility(View.GONE);
	}
    }

    private void setContactData(ViewHolder vh, Contact contact) {
	vh.spamKey1.setText(contact.getName());
	// A personId above 0 adds the number as a second line under the name; otherwise the second
	// line is hidden, so a recycled row keeps no stale number.
	if (contact.getPersonId() > 0) {
	    vh.spamKey2.setVisibility(View.VISIBLE);
	    vh.spamKey2.setText(contact.getNumber());
	} else {
	    vh.spamKey2.setVisibility(View.GONE);
	}
    }

    public void onUpdate(final Contact updated) {
	mHandler.post(new Runnable() {
	    public void run() {
		if (mContactMap != null && mContactMap.size() > 0) {
		    ViewHolder vh = mContactMap.get(updated);
		    if (vh != null) {
			setContactData(vh, updated);
		    }
		    // The entry is removed whether or not a row was found, so a registered row is
		    // refreshed at most once per bind.
		    mContactMap.remove(updated);
		}
	    }
	});
    }
}
