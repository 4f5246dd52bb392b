/*
 * Loads phone contacts on a worker thread and hands the finished list back to the
 * InviteFriendsList on the thread that called start. start creates a Handler bound to that
 * thread's Looper and launches the worker. run queries every contact and each one's phone numbers,
 * and its final empty message makes handleMessage pass the list to onContactsLoaded.
 */
package com.talbevan.meet;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

final class ContactsLoader implements Handler.Callback, Runnable {

    private InviteFriendsList list;
    private Handler handler;
    private ContentResolver resolver;
    private List contacts;

    public ContactsLoader(InviteFriendsList list) {
        this.list = list;
    }

    /**
     * Must be called on a thread with a Looper, since the Handler attaches to it; each call starts
     * a new thread with a fresh list.
     */
    public final void start(ContentResolver resolver) {
        this.resolver = resolver;
        handler = new Handler(this);
        contacts = new ArrayList();
        Thread thread = new Thread(this, this.getClass().getSimpleName());
        thread.start();
    }

    @Override
    public final boolean handleMessage(Message message) {
        list.onContactsLoaded(contacts);
        return true;
    }

    @Override
    public final void run() {
        Cursor cursor = resolver.query(
            ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        // With no rows the loop is skipped, and an empty list is still reported through the
        // message below.
        if (cursor.getCount() > 0) {

            int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
            int nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            int hasPhoneColumn = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);

            while (cursor.moveToNext()) {
                String id = cursor.getString(idColumn);
                String name = cursor.getString(nameColumn);
                int hasPhone = cursor.getInt(hasPhoneColumn);
                if (hasPhone > 0) {
                    // A contact with several numbers yields one Contact per non-empty number, all
                    // sharing the same name.
                    Cursor phones = resolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        "contact_id = ?", new String[] {id}, null);

                    int numberColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    while (phones.moveToNext()) {
                        String number = phones.getString(numberColumn);
                        if (number != null && number.length() > 0) {
                            contacts.add(new Contact(name, number));
                        }
                    }
                    phones.close();
                }
            }
        }
        cursor.close();
        // Sent only after the list is complete, so handleMessage reads it after the worker has
        // finished adding to it.
        handler.sendEmptyMessage(0);
    }
}
