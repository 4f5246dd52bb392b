/*
 * Home screen. Ten buttons each open one section through AppNavigator, and three unread counters
 * plus the points balance show values held by MeetApp. The counts are redrawn on every resume and
 * again when onLoginFinished is called, so they pick up changes made on other screens or by a new
 * login.
 */
package com.talbevan.meet;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Main extends MeetActivity implements View.OnClickListener {
    /**
     * One field per section button; onClick compares the clicked view against each of them by
     * reference.
     */
    private Button flirtsButton;
    private Button chatsButton;
    private Button notificationsButton;
    private Button flirtBuzzButton;
    private Button moneyButton;
    private Button profileButton;
    private Button favoritesButton;
    private Button lookAtMeButton;
    private Button inviteFriendsButton;
    private Button offerWallButton;

    /**
     * Filled by showCounts from MeetApp values and never edited here.
     */
    private TextView messagesCount;
    private TextView notificationsCount;
    private TextView flirtBuzzCount;
    private TextView pointsView;

    /**
     * The three counts are shown as plain integers, so an unread count of 0 shows "0" rather than
     * being hidden. The balance is passed as the format argument of the account string resource.
     */
    private void showCounts() {
        final MeetApp app = MeetApp.getInstance();
        messagesCount.setText(Integer.toString(app.getUnreadMessageCount()));
        notificationsCount.setText(Integer.toString(app.getUnreadNotificationCount()));
        flirtBuzzCount.setText(Integer.toString(app.getUnreadBuzzCount()));
        pointsView.setText(getResources().getString(R.string.account, app.getPoints()));
    }

    /**
     * Refreshes the counters after a login finishes while this screen is showing.
     */
    public final void onLoginFinished() {
        showCounts();
    }

    @Override
    public void onClick(View v) {
        // A click on any view other than these ten buttons matches no branch and does nothing.
        if (v == flirtsButton) {
            AppNavigator.openFlirtsList(this);
        } else if (v == chatsButton) {
            AppNavigator.openChats(this);
        } else if (v == notificationsButton) {
            AppNavigator.openNotifications(this);
        } else if (v == flirtBuzzButton) {
            AppNavigator.openFlirtBuzz(this);
        } else if (v == moneyButton) {
            AppNavigator.openMoney(this);
        } else if (v == profileButton) {
            AppNavigator.openProfile(this);
        } else if (v == favoritesButton) {
            AppNavigator.openFavorites(this);
        } else if (v == lookAtMeButton) {
            AppNavigator.openLookAtMe(this);
        } else if (v == inviteFriendsButton) {
            AppNavigator.openInviteFriends(this);
        } else if (v == offerWallButton) {
            AppNavigator.openOfferWall(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        // Every button gets this activity as its listener, which is what routes their clicks to
        // onClick above.
        flirtsButton = (Button) findViewAndSetClickListener(R.id.flirts, this);
        chatsButton = (Button) findViewAndSetClickListener(R.id.chats, this);
        notificationsButton = (Button) findViewAndSetClickListener(R.id.notifications_btn, this);
        flirtBuzzButton = (Button) findViewAndSetClickListener(R.id.flirtbuzz_btn, this);
        moneyButton = (Button) findViewAndSetClickListener(R.id.money, this);
        profileButton = (Button) findViewAndSetClickListener(R.id.profile_btn, this);
        favoritesButton = (Button) findViewAndSetClickListener(R.id.favourites_btn, this);
        lookAtMeButton = (Button) findViewAndSetClickListener(R.id.look_at_me_btn, this);
        inviteFriendsButton = (Button) findViewAndSetClickListener(R.id.invite_friends_btn, this);
        offerWallButton = (Button) findViewAndSetClickListener(R.id.offer_wall_btn, this);

        // These views are looked up here in onCreate, which runs before onResume, where showCounts
        // first uses them.
        messagesCount = (TextView) findViewById(R.id.num_messages);
        notificationsCount = (TextView) findViewById(R.id.num_notifications);
        flirtBuzzCount = (TextView) findViewById(R.id.num_flirtbuzz);
        pointsView = (TextView) findViewById(R.id.account);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawn on every resume, since the values can change while other screens are in front.
        showCounts();
    }
}
