package com.almero.app.mms.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The recipients of a message or thread: a list of Contact built from a thread's recipient ids (the
 * canonical address ids, through RecipientIdCache) or from ';'- or ','-separated addresses (a
 * message to several numbers keeps them ','-joined in its address), with the forms
 * the lists show (names joined, where an address in no contact shows as itself).
 */
public class ContactList extends ArrayList<Contact> {
    private static final long serialVersionUID = 1L;

    /**
     * The contacts of space-separated canonical address ids (a thread's recipient_ids). An id whose
     * address is unknown is left out.
     */
    public static ContactList getByIds(String spaceSepIds, boolean canBlock) {
        ContactList list = new ContactList();
        List<RecipientIdCache.Entry> entries = RecipientIdCache.getAddresses(spaceSepIds);
        if (entries != null) {
            for (RecipientIdCache.Entry entry : entries) {
                if (entry != null && !TextUtils.isEmpty(entry.number)) {
                    list.add(Contact.get(entry.number, canBlock));
                }
            }
        }
        return list;
    }

    /**
     * The contacts of ';'- or ','-separated addresses. With replaceNumber each contact keeps the
     * address as written here rather than as first cached.
     */
    public static ContactList getByNumbers(String semiSepNumbers, boolean canBlock,
            boolean replaceNumber) {
        ContactList list = new ContactList();
        if (TextUtils.isEmpty(semiSepNumbers)) {
            return list;
        }
        for (String number : semiSepNumbers.split("[;,]")) {
            number = number.trim();
            if (!TextUtils.isEmpty(number)) {
                Contact contact = Contact.get(number, canBlock);
                if (replaceNumber) {
                    contact.setNumber(number);
                }
                list.add(contact);
            }
        }
        return list;
    }

    public static ContactList getByNumbers(String semiSepNumbers, boolean canBlock) {
        return getByNumbers(semiSepNumbers, canBlock, true);
    }

    /**
     * The names joined by separator; an address in no contact shows as itself.
     */
    public String formatNames(String separator) {
        String[] names = new String[size()];
        int i = 0;
        for (Contact c : this) {
            names[i++] = c.getName();
        }
        return TextUtils.join(separator, names);
    }

    public String formatNumbers(String separator) {
        return TextUtils.join(separator, getNumbers());
    }

    public String[] getNumbers() {
        return getNumberList().toArray(new String[size()]);
    }

    public ArrayList<String> getNumberList() {
        ArrayList<String> numbers = new ArrayList<String>(size());
        for (Contact c : this) {
            numbers.add(c.getNumber());
        }
        return numbers;
    }

    public boolean containsEmail() {
        for (Contact c : this) {
            if (c.isEmail()) {
                return true;
            }
        }
        return false;
    }

    public boolean containsKPASAddress() {
        for (Contact c : this) {
            if (c.isKPASAddress()) {
                return true;
            }
        }
        return false;
    }
}
