/*
 * Lets the user tick contacts and send each ticked one the same SMS. The adapter asks for data
 * through onPageRequested, which starts a ContactsLoader, and the loaded contacts come back
 * through onContactsLoaded as a single page. Tapping a row flips its checked flag and redraws the
 * list. The send button texts every checked contact and then closes the screen.
 */
package com.talbevan.meet;

import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.talbevan.list.OnPageRequestListener;

import java.util.List;

public class InviteFriendsList extends MeetActivity implements View.OnClickListener, AdapterView.OnItemClickListener, OnPageRequestListener {
    private Button sendButton;
    private InviteFriendsAdapter adapter;

    public final void onContactsLoaded(List contacts) {
        // The page size is the size of the loaded list itself, so all contacts arrive as one page.
        adapter.addPage(contacts.size(), contacts);
    }

    @Override
    public final void onPageRequested(int position) {
        new ContactsLoader(this).start(getContentResolver());
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Contact contact = (Contact) parent.getAdapter().getItem(position);
        // The flag lives on the Contact object, so notifyDataSetChanged is needed to redraw its
        // row.
        contact.toggleChecked();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            // the invite text comes with the login answer
            final String text = MeetApp.getInstance().getSmsText();
            final SmsManager smsManager = SmsManager.getDefault();
            // Only contacts the adapter holds are checked, so contacts not yet loaded get no
            // message.
            for (int i = 0; i < adapter.getCount(); i++) {
                Contact contact = (Contact) adapter.getItem(i);
                if (contact.isChecked()) {
                    smsManager.sendTextMessage(contact.getPhoneNumber(), null, text, null, null);
                }
            }
            // Closes right after the messages are handed to SmsManager, without waiting for any
            // delivery result.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.invite_friends_list);
        sendButton = (Button) findViewAndSetClickListener(R.id.send_btn, this);
        adapter = new InviteFriendsAdapter(this);
        adapter.init(this, null, R.string.invite_no_contacts);
        adapter.setOnItemClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Releases the adapter before the superclass tears the activity down.
        adapter.release();
        super.onDestroy();
    }
}
