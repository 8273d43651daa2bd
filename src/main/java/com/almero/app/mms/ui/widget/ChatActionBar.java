/*
 * Drives a custom action bar header that names a conversation's recipients. The constructor
 * installs the layout and binds its views. updateHeader classifies the recipient list into a
 * header type plus an extra-recipient count and packs them into a Params value. update applies
 * that value to the views and tells the optional listener whether an email header is shown. Once
 * setPreview is called, every later updateHeader shows the preview title whatever list is passed.
 */
package com.almero.app.mms.ui.widget;

import android.app.ActionBar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.data.ContactList;

import java.util.Locale;

public class ChatActionBar {
    private View mHeaderlayout;
    private ImageView mEmergencyIcon;                               // KPAS Message
    private TextView mAddressView;
    private View mMoreAddressLayout;
    private TextView mMoreAddressCount;

    private boolean mIsPreview = false;

    private ChatActionBarListener mChatActionBarListener = null;

    
    /**
     * Packs a header type into the low 8 bits and an extra-recipient count into the top 16 bits of
     * one int. For example, setType(NORMAL, 2) gives 0x00020001, and getCount returns 2. Counts
     * from 1 to 32767 round-trip; getCount uses a signed shift, so larger counts do not.
     */
    private class Params {
        private static final int UNKOWN = 0;
        private static final int NORMAL = 1;
        private static final int EMAIL = 2;

        //header shows the message preview title
        private static final int PREVIEW = 3;

        //KPAS emergency message
        private static final int EMERGENCY = 4;

        private static final int MASK_COUNT = 0xFFFF0000;
        private static final int OFFSET_COUNT = 16;
        private static final int MASK_TYPE = 0x000000FF;

        int flags = 0;

        void setType(int type) {
            setType(type, 0);
        }

        void setType(int type, int count) {
            // The old type and count are cleared before writing, so repeated calls replace rather
            // than merge. A count of zero or less leaves the count field empty.
            flags &= ~MASK_TYPE;
            flags |= (MASK_TYPE & type);
            flags &= ~MASK_COUNT;
            if (count > 0) {
                flags |= (count << OFFSET_COUNT) & MASK_COUNT;
            }
        }

        int getType() {
            return (flags & MASK_TYPE);
        }

        int getCount() {
            return (flags & MASK_COUNT) >> OFFSET_COUNT;
        }
    }

    public interface ChatActionBarListener {
        void onAddressHeaderClick(View v);
        void onEmailHeaderVisible(boolean visible, String email);
    }

    /**
     * The custom view must be set first, because initialize reads it back through getCustomView.
     */
    public ChatActionBar(ActionBar actionBar) {
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(R.layout.chat_actionbar);
        initialize(actionBar);
    }

    public void initialize(ActionBar actionBar) {
        View customView = actionBar.getCustomView();
        ViewGroup v = (ViewGroup)customView;
        mEmergencyIcon = (ImageView)v.findViewById(R.id.address_emergency);
        mAddressView = (TextView)v.findViewById(R.id.address);
        // TextView only runs a marquee on a selected view, so this lets long addresses scroll if
        // the layout asks for marquee ellipsizing.
        mAddressView.setSelected(true);
        mMoreAddressLayout = v.findViewById(R.id.multi_address_layout);
        mMoreAddressCount = (TextView)v.findViewById(R.id.address_count);

        mHeaderlayout = v.findViewById(R.id.header_title_layout); 
        mHeaderlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performOnAddressHeaderClick(v);
            }
        });
    }
    public void setPreview() {
        mIsPreview = true;
        updateHeader(null);
    }

    /**
     * The type is chosen in this order: preview comes first. A usable list (non-empty, with no
     * KPAS address and a non-empty first number) gives NORMAL or EMAIL. A list containing a KPAS
     * address gives EMERGENCY. Anything else, including null, gives UNKOWN.
     */
    public void updateHeader(final ContactList addressSet) {
        String addr = null;
        String email = null;
        Params param = new Params();
        if (mIsPreview) {
            param.setType(Params.PREVIEW);
        } else if(addressSet != null && addressSet.size() > 0 && !addressSet.containsKPASAddress() && !TextUtils.isEmpty(addressSet.get(0).getNumber())) {
            int length = addressSet.size();
            Contact contact = addressSet.get(0);
            String number  = contact.getNumber();            
            if(!contact.isEmail()) {
                // Only phone numbers are reformatted for the default locale; email addresses are
                // shown as stored.
                number = PhoneNumberUtils.formatNumber(number, PhoneNumberUtils.getFormatTypeForLocale(Locale.getDefault()));
            }
            if(length == 1) {
                // EMAIL is chosen only for a single recipient that exists in the database and is
                // an email address. A contact not in the database falls back to its number as
                // NORMAL.
                if(contact.existsInDatabase()) {
                    addr = contact.getName();
                    if(contact.isEmail()) {
                        param.setType(Params.EMAIL);
                        email = number;
                    } 
                    else {
                    	param.setType(Params.NORMAL);
                    }
                }
                else {
                    addr = number;
                    param.setType(Params.NORMAL);
                }
            }
            else {
                if(contact.existsInDatabase()) {
                    addr = contact.getName();
                }
                else {
                	addr = number;
                }
                // With several recipients only the first is named and the rest are counted, so
                // three recipients give a count of 2 for the badge.
                param.setType(Params.NORMAL, length - 1);
            }
        } else if (addressSet != null && addressSet.containsKPASAddress()) {
            param.setType(Params.EMERGENCY);
        } else {
            param.setType(Params.UNKOWN);
        }
        update(param, addr, email);
    }

    private void update(Params param, String addr, String email) {
        int headerType = param.getType();
        int addressCount = param.getCount();

        if (addressCount > 0) {
            mMoreAddressLayout.setVisibility(View.VISIBLE);
            mMoreAddressCount.setText(String.valueOf(param.getCount()));
        } else {
            mMoreAddressLayout.setVisibility(View.GONE);
        }
        mEmergencyIcon.setVisibility(View.GONE);
        switch(headerType) {
        case Params.UNKOWN:
            mAddressView.setText(R.string.str_list_no_reply_num);
            break;

        case Params.NORMAL:
        case Params.EMAIL:
            mAddressView.setText(addr);
            break;

        case Params.PREVIEW:
            mAddressView.setText(R.string.preview);
            break;

        case Params.EMERGENCY:
            mAddressView.setText(R.string.str_kpas_title_name);
            mEmergencyIcon.setVisibility(View.VISIBLE);
            break;
        }

        // The listener is told on every update, so it sees visible=false with a null email
        // whenever the header is not an email header.
        if(headerType == Params.EMAIL) {
            performOnEmailHeaderVisible(true, email);
        } else {
            performOnEmailHeaderVisible(false, null);
        }
    }

    public void setChatActionBarListener(ChatActionBarListener listener) {
        mChatActionBarListener = listener;
    }

    private void performOnAddressHeaderClick(View v) {
        if(mChatActionBarListener != null) {
            mChatActionBarListener.onAddressHeaderClick(v);
        }
    }

    private void performOnEmailHeaderVisible(boolean visible, String email) {
        if(mChatActionBarListener != null) {
            mChatActionBarListener.onEmailHeaderVisible(visible, email);
        }
    }
}
