/*
 * Shows the LOOK_AT_ME rating grid and a button to buy a place in it. The grid adapter is built in
 * onResume rather than onCreate, so it can be rebuilt when MeetApp flags a change. The adapter
 * asks for data through onPageRequested, which fetches the rating list from the server, and
 * onResponseReceived hands the items back to the adapter.
 */
package com.talbevan.meet;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;

import com.talbevan.list.OnPageRequestListener;
import com.talbevan.list.PagedListAdapter;
import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.UserProfile;
import com.talbevan.meet.response.RatingListResponse;
import com.talbevan.net.ApiRequestTask;

public class LookAtMe extends MeetActivity implements View.OnClickListener, AdapterView.OnItemClickListener, OnPageRequestListener {
    private Button buyButton;
    private PagedListAdapter listController;
    /**
     * Kept so onResponseReceived can tell the rating answer apart from other requests by
     * reference.
     */
    private ApiRequestTask ratingRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.look_at_me);
        buyButton = (Button) findViewAndSetClickListener(R.id.buy_btn, this);
    }

    @Override
    protected void onDestroy() {
        // Still null if the activity is destroyed before onResume ever ran.
        if (listController != null) {
            listController.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        final MeetApp app = MeetApp.getInstance();
        // a purchase of LOOK_AT_ME (Payments sets lookAtMeChanged) makes the list stale
        if (listController == null || app.isLookAtMeChanged()) {
            // The old adapter is released before it is replaced, as in onDestroy.
            if (listController != null) {
                listController.release();
            }
            listController = new UserGridAdapter2(this, app.getCurrentUser());
            listController.init(this, null, R.string.no_results);
            listController.setOnItemClickListener(this);
            // The flag is cleared only after the new adapter exists, so later resumes reuse that
            // adapter until another purchase sets the flag again.
            app.setLookAtMeChanged(false);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The parent's adapter is a HeaderViewListAdapter, so the item is read from the adapter it
        // wraps, at the clicked position.
        UserProfile user = (UserProfile) ((HeaderViewListAdapter) parent.getAdapter()).getWrappedAdapter().getItem(position);
        AppNavigator.openUserProfile(this, user);
    }

    @Override
    public void onClick(View v) {
        if (v == buyButton) {
            AppNavigator.openPayments(this, PromoType.LOOK_AT_ME);
        }
    }

    @Override
    public final void onPageRequested(int position) {
        // The request is made with the wait dialog suppressed, as Profile does for its own
        // request.
        suppressWaitDialog();
        ratingRequest = new ApiRequestTask(this, new RatingListResponse());
        // Each call creates a new task and overwrites ratingRequest, so only the latest task's
        // answer matches in onResponseReceived.
        ratingRequest.getJson(MeetApp.getTransport(), "https://s0.service.example/app/rest/rating/getList");
    }

    @Override
    public final void onResponseReceived(ApiRequestTask request, ApiResponse response) {
        if (request == ratingRequest) {
            RatingListResponse r = (RatingListResponse) response;
            // the list comes whole, in one page
            listController.addPage(r.getItems().size(), r.getItems());
        } else {
            // Answers to any other request go to MeetActivity's handling.
            super.onResponseReceived(request, response);
        }
    }
}
