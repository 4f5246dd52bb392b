/*
 * Invite screen whose text is the invite_friends_text string, formatted with the points MeetApp
 * grants per invite. Its button opens the contact list, where invites are actually sent.
 */
package com.talbevan.meet;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class InviteFriends extends MeetActivity implements View.OnClickListener {
    private Button inviteButton;

    @Override
    public void onClick(View v) {
        // Clicks are matched by reference against the one button this screen listens to.
        if (v == inviteButton) {
            AppNavigator.openInviteFriendsList(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.invite_friends);
        final TextView text = (TextView) findViewById(R.id.text);
        text.setText(getResources().getString(R.string.invite_friends_text, MeetApp.getInstance().getPointsPerInvite()));
        inviteButton = (Button) findViewAndSetClickListener(R.id.invite_btn, this);
    }
}
