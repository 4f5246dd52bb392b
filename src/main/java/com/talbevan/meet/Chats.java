/*
 * Lists the user's chat contacts in pages of 20 and opens a chat when one is tapped. A
 * ViewSwitcher shows either the list or an empty panel. The adapter is built in onResume rather
 * than onCreate, and it is rebuilt whenever the app's chats-changed flag or the intent's "refresh"
 * extra asks for it. Other screens set that flag, and this one clears it after the rebuild.
 * Unread-count notifications update the matching contact's badge and the app-wide unread total.
 */
package com.talbevan.meet;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ViewSwitcher;

import com.talbevan.list.OnPageRequestListener;
import com.talbevan.list.PagedListAdapter;
import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.Notification2;
import com.talbevan.meet.model.UserProfile;
import com.talbevan.meet.response.ContactsResponse;
import com.talbevan.net.ApiRequestTask;

public class Chats extends MeetActivity implements View.OnClickListener, AdapterView.OnItemClickListener, OnPageRequestListener {

    private Button flirtsButton;

    private PagedListAdapter contactsAdapter;
    private ApiRequestTask listRequest;

    /**
     * Converts an item position into a 1-based page of 20. For example, position 40 gives 40 / 20
     * + 1 = 3.
     */
    @Override
    public final void onPageRequested(int position) {
        suppressWaitDialog();
        listRequest = new ApiRequestTask(this, new ContactsResponse());
        listRequest.addIntParam("page", position / 20 + 1);
        listRequest.addIntParam("perPage", 20);
        listRequest.getJson(MeetApp.getTransport(), "https://s0.datingapp.example/app/rest/contacts/getList");
    }

    @Override
    protected final void handleUnreadCount(Notification2 notification) {
        int unreadCount = notification.getUnreadCount();
        long contactId = notification.getContactId();
        // A linear search finds the contact the notification names. Only the first match is
        // updated, and the loop stops there.
        for (int i = 0; i < contactsAdapter.getCount(); i++) {
            UserProfile contact = (UserProfile) contactsAdapter.getItem(i);
            if (contact.getUserId() == contactId) {
                contact.setNewMessagesCount(notification.getContactUnreadCount());
                contactsAdapter.notifyDataSetChanged();
                break;
            }
        }
        // The app-wide unread total is updated even when the contact is not in the loaded pages.
        MeetApp.getInstance().setUnreadMessageCount(unreadCount);
    }

    @Override
    public final void onResponseReceived(ApiRequestTask task, ApiResponse response) {
        if (task == listRequest) {
            ContactsResponse resp = (ContactsResponse) response;
            contactsAdapter.addPage(resp.getTotalCount(), resp.getItems());
            // the list, or the empty panel when there is none
            ((ViewSwitcher) findViewById(R.id.content)).setDisplayedChild(resp.getTotalCount() == 0 ? 1 : 0);
        } else {
            super.onResponseReceived(task, response);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == flirtsButton) {
            AppNavigator.openFlirtsList(this);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chats);
        flirtsButton = (Button) findViewAndSetClickListener(R.id.flirts, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (MeetApp.getInstance().getCurrentUser() != null) {
            getMenuInflater().inflate(R.menu.chats_menu, menu);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        if (contactsAdapter != null) {
            contactsAdapter.release();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();
        final UserProfile contact = (UserProfile) adapter.getItem(position);

        contactsAdapter.notifyDataSetChanged();
        AppNavigator.openChat(this, contact);

        MeetApp app = MeetApp.getInstance();
        // The opened contact's unread messages are removed from the app-wide total before its
        // count is cleared. For example, a total of 7 with 3 for this contact leaves 4.
        app.setUnreadMessageCount(app.getUnreadMessageCount() - contact.getNewMessagesCount());
        contact.clearNewMessages();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Notifications are cancelled each time the list comes to the front.
        cancelNotifications();

        MeetApp app = MeetApp.getInstance();
        Intent intent = getIntent();
        // The adapter is built on the first resume, and rebuilt when another screen flagged chats
        // as changed or the intent asked for a refresh.
        if (contactsAdapter == null || app.isChatsChanged() || intent.getBooleanExtra("refresh", false)) {
            if (contactsAdapter != null) {
                contactsAdapter.release();
            }
            contactsAdapter = new UserListAdapter(this);
            contactsAdapter.init(this, null, R.string.no_chats);
            contactsAdapter.setOnItemClickListener(this);

            app.setChatsChanged(false);
            // The extra is reset on the held intent so later resumes do not refresh again.
            intent.putExtra("refresh", false);
        }
    }
}
