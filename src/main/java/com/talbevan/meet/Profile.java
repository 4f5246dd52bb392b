/*
 * Shows the current contact's profile. onCreate binds the avatar at once from the user held in
 * MeetApp, then fetches the full profile from the server by userId. When the answer arrives, it
 * replaces the user, stores it back in MeetApp as the contact and binds the details. The buttons
 * open editing, the photo gallery and gifts for whichever user is current at the moment of the
 * click.
 */
package com.talbevan.meet;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.response.UserResponse;
import com.talbevan.net.ApiRequestTask;

public class Profile extends MeetActivity implements View.OnClickListener {
    private UserProfileHolder views;
    private com.talbevan.meet.model.UserProfile user;

    private Button editButton;
    private Button photoButton;
    private Button giftsButton;

    private ApiRequestTask profileRequest;

    @Override
    public final void onResponseReceived(ApiRequestTask task, ApiResponse response) {
        // The task is matched by reference; answers to any other task go to MeetActivity.
        if (task == profileRequest) {
            user = ((UserResponse) response).getUser();
            MeetApp.getInstance().setContact(user);
            views.bindDetails(user);
        } else {
            super.onResponseReceived(task, response);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == editButton) {
            AppNavigator.openEdit(this, false);
        } else if (v == photoButton && user.getPhotos().size() > 0) {
            AppNavigator.openPhotoGallery(this, user);
        } else if (v == giftsButton) {
            AppNavigator.openViewGifts(this, user);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.profile, null);
        setContentView(layout);

        views = new UserProfileHolder(layout);
        // The contact must already be set in MeetApp when this screen starts, because its userId
        // is read for the request below.
        user = MeetApp.getInstance().getContact();

        // The views are found before anything is bound to them.
        views.findViews();
        views.bindAvatar(user);
        views.setButtonListener(this);

        photoButton = views.getPhotosButton();
        giftsButton = views.getGiftsButton();
        editButton = (Button) findViewAndSetClickListener(R.id.edit_btn, this);

        // The wait dialog is suppressed for this request, as LookAtMe does for its own.
        suppressWaitDialog();
        profileRequest = new ApiRequestTask(this, new UserResponse());
        profileRequest.addLongParam("userId", user.getUserId());
        profileRequest.getJson(MeetApp.getTransport(), "https://s0.service.example/app/rest/users/getProfile");
    }
}
