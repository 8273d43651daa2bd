/*
 * Turns typed recipient text into RecipientsSpan entries by looking it up in the contacts
 * provider. getRecipientsInfo is the entry point. Phone-like input goes through getSpanFromNumber,
 * after a speed-dial substitution for one- or two-digit input. Otherwise, text with '@' goes to
 * getContactFromEmail, and anything still unmatched goes to getContactFromName. Speed-dial numbers
 * come from a SkyContacts implementation that getSpeedDialNumber loads by reflection, and
 * getSpeedDialList also uses it to build its rows.
 */
package com.almero.app.mms.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.almero.app.mms.data.Contact;
import com.almero.app.mms.util.StringUtils;
import com.almero.provider.skycontacts.SkyContacts;

import java.util.ArrayList;

public class RecipientsUtils {
	/**
	 * Digit-only input shorter than this, that is one or two digits, is read as a speed-dial slot
	 * in getRecipientsInfo.
	 */
	public static final int SPEED_DIAL_UNDER_LEN = 3;
	public static final int NAME_DISP_MAX = 14; // 데이터 테이블 이름 최대길이
	private static final String NEW_SKYCONTACTS_CLASS_NAME = "com.almero.provider.skycontacts.impl.SkyContactsImpl";
	private static final String EMAIL_SELECTION = "UPPER(data1)=UPPER(?) AND mimetype='vnd.android.cursor.item/email_v2'";
	private static SkyContacts skyContacts = null;

	/**
	 * Used for both the phone and the email query in getContactFromName; data1 holds the number in
	 * phone rows and the address in email rows.
	 */
	private static final String[] PHONE_PROJECTION = new String[] {
		"_id",
		"contact_id",
		"display_name",
		"data1",
	};

	/**
	 * getContactFromEmail reads display_name by position, so index 3 must stay display_name if
	 * this array changes.
	 */
	private static final String[] EMAIL_PROJECTION = new String[] {
		"data4",
		"contact_presence",
		"contact_id",
		"display_name",
	};

	private static final String[] SPEEDDIAL_PROJECTION = new String[] {
		"_id",
		"contact_id",
		"phone_number"
	};
	
	//텔레포니 프롭바이다 외부 유틸 페키지가 파손등으로 인하여 동작하지 않음을 대비한다.(?)
    public static String getSpeedDialNumber(ContentResolver mContentResolver, int speedNum) {
    	// The implementation class is loaded and instantiated on every call, replacing skyContacts
    	// each time; a failure to load or create it is rethrown as a RuntimeException rather than
    	// returning null.
    	try {
    		final Class<?> sclass = Class.forName(NEW_SKYCONTACTS_CLASS_NAME);
    		skyContacts = (SkyContacts)sclass.newInstance();
    	} catch (ClassNotFoundException e) {
    		throw new RuntimeException(NEW_SKYCONTACTS_CLASS_NAME + " could not be loaded", e);
    	} catch (InstantiationException e) {
    		throw new RuntimeException(NEW_SKYCONTACTS_CLASS_NAME + " could not be instantiated", e);
    	} catch (IllegalAccessException e) {
    		throw new RuntimeException(NEW_SKYCONTACTS_CLASS_NAME + " could not be instantiated", e);
    	}
    	String mDial = null;
		// A NoClassDefFoundError raised inside the lookup is only logged, and null is returned
		// just as when the slot holds no number.
		try{
    		mDial = skyContacts.getSpeedDialNumber(mContentResolver, speedNum);
		}catch(NoClassDefFoundError e){
			e.printStackTrace();
		}
    	return mDial;
    }

	/**
	 * Throws NumberFormatException if str is not an integer. When the slot has a number, appends
	 * the row [0, contact id, number, display name] to listVal and returns the same list. The
	 * contact id is null when no contact matches the number, and an empty slot leaves listVal
	 * unchanged.
	 */
	public static ArrayList<ArrayList> getSpeedDialList(Context mContext, ContentResolver mContentResolver, String str,  ArrayList<ArrayList> listVal) {
		final String number = getSpeedDialNumber(mContentResolver, Integer.parseInt(str));
		if (!TextUtils.isEmpty(number)) {
			RecipientsSpan span = getSpanFromNumber(number);

			final ArrayList data = new ArrayList();
			data.add(0);
			data.add(span.contactId); // 연락처ID
			data.add(number);         // 전화번호
			data.add(span.displayName); // 연락처명

			listVal.add(data);
		}
		return listVal;
	}

	public static ArrayList<RecipientsSpan> getRecipientsInfo(Context mContext,
			ContentResolver mContentResolver, String recipient) {
		ArrayList<RecipientsSpan> spanList = new ArrayList<RecipientsSpan>();

		// Only phone-like input takes this branch, and it adds exactly one span, so both fallbacks
		// below are skipped.
		if (StringUtils.isValidPhoneNumber(recipient)) {
			recipient = StringUtils.removeDesh(recipient);
			if (TextUtils.isEmpty(recipient))return null;	 //	빈패턴으로 들어온 경우 취소

			// Example: "7" parses to slot 7. If that slot holds a number, it replaces "7" and is
			// passed through removeDesh again; otherwise "7" itself is looked up.
			if (recipient.length() < SPEED_DIAL_UNDER_LEN &&
					TextUtils.isDigitsOnly(recipient)) {
				int i = 0;
				try {
					i = Integer.parseInt(recipient);
				} catch (NumberFormatException ex) {
					return null;
				}
				String speedDial = getSpeedDialNumber(mContentResolver, i);
				if (speedDial != null && speedDial.length() > 0) {
					recipient = speedDial;

					if (StringUtils.isValidPhoneNumber(recipient)) {
						recipient = StringUtils.removeDesh(recipient);
						if (TextUtils.isEmpty(recipient))return null;	 //	빈패턴으로 들어온 경우 취소
					}
				}
			}

			RecipientsSpan sp = getSpanFromNumber(recipient);
			spanList.add(sp);
		}

		// An empty list here means the input failed isValidPhoneNumber; text containing '@' is
		// then tried as an email address first.
		if (spanList == null || spanList.size() <= 0) {
			if(StringUtils.hasAtSymbol(recipient)){
				spanList = getContactFromEmail(mContext, recipient);
			}
		}
		// Name lookup is the last resort, also reached when the email query matched nothing; it
		// returns null for an empty string.
		if (spanList == null || spanList.size() <= 0) {
			spanList = getContactFromName(mContentResolver, recipient);
		}
		return spanList;
	}

	//전화번호에서 연락처DB를 조회하여 객체를 복원하고 새의 span객체를 리턴함.
	public static RecipientsSpan getSpanFromNumber(String recipient) {
		// contactId and contactName are set only when the lookup resolves to a non-zero person id;
		// displayName is always taken from the Contact, even for an unknown number.
		final Contact contact = Contact.get(recipient, true);

		RecipientsSpan sp = new RecipientsSpan();
		if (contact.getPersonId() != 0) {
			sp.contactId = Long.toString(contact.getPersonId());
			sp.contactName = contact.getName();
		}
		
		sp.displayName = contact.getName();
		sp.isEmail = StringUtils.hasAtSymbol(recipient);
		sp.recipient = recipient;
		return sp;
	}
	
	//동일한 네이건명을 검색한다
	public static ArrayList<RecipientsSpan> getContactFromName(ContentResolver mContentResolver, String name) {
		ArrayList<RecipientsSpan> spanList = null;
		
		// Phone rows come first, then email rows, all matched by exact display name; a contact
		// with two numbers and one address yields three spans. Each name is cut to NAME_DISP_MAX
		// by ellipsisString.
		if (!TextUtils.isEmpty(name)) {
			//전화번호 데이터테이블에서 검색
			Cursor cur = mContentResolver.query(	//전화번호 조회하여
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,	PHONE_PROJECTION, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ?", new String[]{name}, null);

			ArrayList<RecipientsSpan> list = new ArrayList<RecipientsSpan>();

			RecipientsSpan span;
			if (cur != null) {
				while (cur.moveToNext()) {
					span = new RecipientsSpan();
					span.contactId = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
					final String tempName = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

					final String tempName2 = StringUtils.ellipsisString(tempName, NAME_DISP_MAX);
					span.contactName = tempName2;
					span.displayName = tempName2;
					span.recipient = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					span.isEmail = StringUtils.hasAtSymbol(span.recipient);
					list.add(span);
				}
				cur.close();
			}
			
			
			//이매일주소 테이블에서 검색
			cur = mContentResolver.query(	//이메일 조회하여 
					ContactsContract.CommonDataKinds.Email.CONTENT_URI, PHONE_PROJECTION,ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ?",new String[]{name}, null);
			// The Phone column names used here are the same strings as the Email ones, so
			// Phone.NUMBER reads the address and isEmail is set from it.
			if (cur != null) {
				while (cur.moveToNext()) {
					span = new RecipientsSpan();
					span.contactId = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
					
				
					final String tempName = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					final String tempName2 = StringUtils.ellipsisString(tempName, NAME_DISP_MAX);
					span.contactName = tempName2;
					span.displayName = tempName2;
					span.recipient = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					span.isEmail = StringUtils.hasAtSymbol(span.recipient);
					list.add(span);
				}
				cur.close();
			}
	
			
		
			spanList = list;
		}// 이름이 유효한 경우
		
		
		
		return spanList;
	}

	/**
	 * Returns null for an empty id, otherwise a list that is empty when there are no phone rows or
	 * no cursor.
	 */
	public static ArrayList<String> getPhoneNumbers(ContentResolver mContentResolver, String contact_id) {
		if (!TextUtils.isEmpty(contact_id)) { //	맵핑값 유효
			ArrayList<String> phones = new ArrayList<String>();
			Cursor cur = mContentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",    //주소록 Ctable DB에서
					new String[]{contact_id},
					null);

			if (cur != null) {
				while (cur.moveToNext()) {
					final String num = cur.getString(
							cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					phones.add(num);	//전화번호 터플에서
				}
				cur.close();
			}

			return phones;
		}
		return null;
	}

	static public ArrayList<String> getEmailAddresses(ContentResolver mContentResolver,String contact_id){
		if (!TextUtils.isEmpty(contact_id)) { //	맵핑값 유효
			Cursor cur = mContentResolver.query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					null,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",    //주소록 Ctable DB에서
					new String[]{contact_id},
					null);

			if (cur != null) {
				// Unlike getPhoneNumbers, a contact with no email rows yields null rather than an
				// empty list, as does a null cursor.
				if (cur.getCount() <= 0) {
					cur.close();
					return null;
				}
				ArrayList<String> emails = new ArrayList<String>();
				while (cur.moveToNext()) {
					final String emailStr = cur.getString(
							cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));

					emails.add(emailStr);
				}
				cur.close();
				return emails;
			}
		}
		return null;
	}

	//이매일 주소키와 연관된 연락처 정보가 있는지 조회한다.
	public static ArrayList<RecipientsSpan> getContactFromEmail(Context mContext, String address) {
		ArrayList<RecipientsSpan> spanList = null;
		if (address != null) {	//이메일 데이터테이블에서 검색
			Cursor cur = SqliteWrapper.query(mContext, mContext.getContentResolver(),
					ContactsContract.CommonDataKinds.Email.CONTENT_URI, EMAIL_PROJECTION,
					EMAIL_SELECTION, new String[]{address}, null);
			ArrayList<RecipientsSpan> list = new ArrayList<RecipientsSpan>();

			if (cur != null) {
				RecipientsSpan span;
				// One span per matching row. recipient is the address as passed in, not the stored
				// spelling. Returns an empty list when nothing matches and null only for a null
				// address.
				while (cur.moveToNext()) {
					final String contact_id = cur.getString(cur.getColumnIndex(
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

					span = new RecipientsSpan();
					span.contactId= contact_id;

					// column 3 of EMAIL_PROJECTION is display_name
					final String tempName = StringUtils.ellipsisString(cur.getString(3), NAME_DISP_MAX);

					span.contactName = tempName;
					span.displayName = tempName;
					span.recipient = address;
					span.isEmail = StringUtils.hasAtSymbol(address);
					list.add(span);
				}
				cur.close();
			}
			spanList = list;
		}
		return spanList;
	}
}
