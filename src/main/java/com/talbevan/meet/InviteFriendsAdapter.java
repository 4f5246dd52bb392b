/*
 * Renders Contact rows for the paged invite list: name, phone number and a checkbox mirroring the
 * contact's checked flag, on alternating backgrounds.
 */
package com.talbevan.meet;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talbevan.list.OnPageRequestListener;
import com.talbevan.list.PagedListAdapter;

public final class InviteFriendsAdapter extends PagedListAdapter {

    public InviteFriendsAdapter(OnPageRequestListener pageRequestListener) {
        super(pageRequestListener);
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        Contact contact = (Contact) getItem(position);
        // A recycled row is reused when given, so every field below is reset on each call.
        if (view == null) {
            view = inflater.inflate(R.layout.invite_friends_item, parent, false);
        }
        // Even positions get the plain background and odd ones the alternate; for example, rows 0,
        // 2 and 4 are plain and rows 1 and 3 are odd.
        if (position % 2 == 0) {
            view.setBackgroundResource(R.drawable.list_item_back);
        } else {
            view.setBackgroundResource(R.drawable.list_item_back_odd);
        }

        TextView nameTextView = (TextView)view.findViewById(R.id.name);
        nameTextView.setText(contact.getName());
        TextView phoneNumberTextView = (TextView)view.findViewById(R.id.phone_number);
        phoneNumberTextView.setText(contact.getPhoneNumber());
        CheckBox checkBox = (CheckBox)view.findViewById(R.id.check_box);
        checkBox.setChecked(contact.isChecked());
        return view;
    }
}
