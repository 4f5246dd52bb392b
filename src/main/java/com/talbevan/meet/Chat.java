/*
 * Shows one conversation with the contact taken from the app object, pages its messages from the
 * server 20 at a time, and sends text and photo messages. A photo goes through the picker, a
 * yes/no dialog, an upload, and then a send that carries the uploaded file's id. pendingMessage
 * links the upload's response back to the message already shown in the list. Each request is kept
 * in a field so the response callbacks can tell tasks apart by identity. One dialog click handler
 * serves three dialogs, chosen by pendingAction, which is set just before each dialog is shown.
 */
package com.talbevan.meet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.RecyclableBitmapDrawable;
import com.talbevan.list.OnPageRequestListener;
import com.talbevan.meet.model.Message2;
import com.talbevan.meet.model.Notification2;
import com.talbevan.meet.model.Photo;
import com.talbevan.meet.model.UserProfile;
import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.response.MessageResponse;
import com.talbevan.meet.response.MessagesResponse;
import com.talbevan.meet.response.PhotoResponse;
import com.talbevan.net.ApiRequestTask;
import com.talbevan.net.UploadTask;

import java.io.IOException;

public class Chat extends MeetActivity implements DialogInterface.OnClickListener,
        View.OnClickListener, TextView.OnEditorActionListener, OnPageRequestListener {
    /**
     * The three values of pendingAction. They tell onClick(DialogInterface, int) which dialog
     * produced the click.
     */
    private static final int DLG_CHOOSE_PHOTO_SOURCE = 1;
    private static final int DLG_SEND_PHOTO_NOW = 2;
    private static final int DLG_CHANGE_BLACKLIST = 3;

    private ImageButton takePhotoButton;
    private ImageButton sendButton;
    private EditText messageInput;
    private Button blockButton;

    private MessageAdapter messageAdapter;
    private ApiRequestTask messagesRequest;
    private ApiRequestTask sendRequest;
    private UploadTask uploadRequest;
    private ApiRequestTask deleteRequest;
    private ApiRequestTask blacklistRequest;
    private UserProfile contact;
    /**
     * The picked or captured photo. It is kept between the confirmation dialog and the upload.
     */
    private Uri photoUri;

    /**
     * The message shown while its photo uploads. The upload response sends it with the new file
     * id.
     */
    private Message2 pendingMessage;
    private int pendingAction;

    /**
     * A photoId of -1 means no attachment: fileId is only added for values above -1. For example,
     * a text send passes -1 and posts just contactId and message.
     */
    private void sendMessage(Message2 msg, long photoId) {
        suppressWaitDialog();
        sendRequest = new ApiRequestTask(this, new MessageResponse(msg));
        sendRequest.addLongParam("contactId", contact.getUserId());
        sendRequest.addParam("message", msg.getText());
        if (photoId > -1) {
            sendRequest.addLongParam("fileId", photoId);
        }
        sendRequest.getJson(MeetApp.getTransport(), "https://s0.datingapp.example/app/rest/contacts/sendMessage");
    }

    private void updateBlockButton(boolean inBlackList) {
        int caption;
        Drawable drawable;
        if (inBlackList) {
            drawable = getResources().getDrawable(R.drawable.unban_icon);
            caption = R.string.unblock_lbl;
        } else {
            drawable = getResources().getDrawable(R.drawable.ban_icon);
            caption = R.string.block_lbl;
        }
        blockButton.setText(caption);
        blockButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    /**
     * Asks for 20 messages starting at fromIndex. The page is added to the adapter in
     * onResponseReceived.
     */
    @Override
    public final void onPageRequested(int fromIndex) {
        suppressWaitDialog();
        messagesRequest = new ApiRequestTask(this, new MessagesResponse());
        messagesRequest.addLongParam("contactId", contact.getUserId());
        messagesRequest.addIntParam("fromIndex", fromIndex);
        messagesRequest.addIntParam("count", 20);
        messagesRequest.getJson(MeetApp.getTransport(), "https://s0.datingapp.example/app/rest/contacts/getMessagesDesc");
    }

    @Override
    protected final void handleUnreadCount(Notification2 notification) {
        // For the open conversation, the message is appended right away and the server is told the
        // chat was read, so the contact's new-message count is cleared.
        if (notification.getContactId() == contact.getUserId()) {
            messageAdapter.addMessage(notification.getMessage());
            contact.clearNewMessages();

            suppressWaitDialog();
            ApiRequestTask markReadRequest = new ApiRequestTask(this, new ApiResponse());
            markReadRequest.addLongParam("contactId", contact.getUserId());
            markReadRequest.getJson(MeetApp.getTransport(), "https://s0.datingapp.example/app/rest/contacts/onReadChat");
        } else {
            // A message for another contact goes to the shared handling, and the chat list is
            // flagged so it rebuilds on its next resume.
            super.handleUnreadCount(notification);
            MeetApp.getInstance().setChatsChanged(true);
        }
    }

    @Override
    public final void onResponseReceived(ApiRequestTask task, ApiResponse response) {
        if (task == sendRequest) {
            messageAdapter.notifyDataSetChanged();
        } else if (task == messagesRequest) {
            MessagesResponse resp = (MessagesResponse) response;
            messageAdapter.addPage(resp.getTotalCount(), resp.getItems());
        } else if (task == uploadRequest) {
            PhotoResponse resp = (PhotoResponse) response;
            long photoId = resp.getPhoto().getId();
            sendMessage(pendingMessage, photoId);
            pendingMessage = null;
        } else if (task == deleteRequest) {
            messageAdapter.release();
            MeetApp.getInstance().setChatsChanged(true);
        } else if (task != blacklistRequest) {
            super.onResponseReceived(task, response);
        }
    }

    @Override
    protected final void handleFailure(ApiRequestTask task, ApiResponse response) {
        // A failure that needs a captcha opens the captcha screen instead of the usual failure
        // handling.
        if (!AppNavigator.startCaptchaIfNeeded(this, response)) {
            super.handleFailure(task, response);
        }
    }

    @Override
    protected final void onResponseBypassed(ApiRequestTask task, ApiResponse response) {
        // Errors take the same route as failures, which includes the captcha check. Of the
        // successes, only an upload needs follow-up here.
        if (response.isError()) {
            handleFailure(task, response);
        } else if (task == uploadRequest) {
            PhotoResponse resp = (PhotoResponse) response;
            long photoId = resp.getPhoto().getId();
            sendMessage(pendingMessage, photoId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // The picker turns the result into a photo URI. A null URI means no usable photo, and
            // no dialog is shown.
            photoUri = MeetApp.getPhotoPicker().handleResult(this, requestCode, data);
            if (photoUri != null) {
                // Set before the dialog so the shared click handler treats its buttons as a
                // send-now answer.
                pendingAction = DLG_SEND_PHOTO_NOW;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.send_photo_now);
                builder.setPositiveButton(android.R.string.yes, this);
                builder.setNegativeButton(android.R.string.no, this);
                builder.show();
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (pendingAction == DLG_SEND_PHOTO_NOW) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Message2 msg = new Message2("");
                RecyclableBitmapDrawable thumbnail = null;
                try {
                    // The thumbnail is decoded at about 60 dp. If decoding fails, the message is
                    // still shown and sent, just without a preview.
                    thumbnail = RecyclableBitmapDrawable.decodeSampled(this, photoUri, dpToPx(60));
                } catch (IOException e) {
                    Log.e(getClass().getSimpleName(), e.getMessage(), e);
                }
                if (thumbnail != null) {
                    Photo photo = new Photo(thumbnail);
                    msg.setAttachedFile(photo);
                }
                messageAdapter.addMessage(msg);
                pendingMessage = msg;

                suppressWaitDialog();
                uploadRequest = new UploadTask(this, new PhotoResponse());
                // The upload's response, in onResponseReceived or onResponseBypassed, sends
                // pendingMessage with the file id.
                sendPhotoUpload(uploadRequest, photoUri, "https://s0.datingapp.example/app/upload/attached");
            } else { // cancelled sending
                photoUri = null;
            }
        } else if (pendingAction == DLG_CHOOSE_PHOTO_SOURCE) {
            // For the source chooser, the clicked item index is passed straight to the picker as
            // the chosen source.
            MeetApp.getPhotoPicker().startSource(this, which);
        } else if (pendingAction == DLG_CHANGE_BLACKLIST) {
            // Only a positive click reaches this branch, since the block dialog's negative button
            // has no listener. The new state is the opposite of the current one.
            boolean add = !contact.isInBlackList();

            suppressWaitDialog();
            blacklistRequest = new ApiRequestTask(this, new ApiResponse());
            blacklistRequest.addLongParam("userId", contact.getUserId());
            String url;
            if (add) {
                url = "https://s0.datingapp.example/app/rest/blacklist/add";
            } else {
                url = "https://s0.datingapp.example/app/rest/blacklist/remove";
            }
            blacklistRequest.getJson(MeetApp.getTransport(), url);

            // The local state and the button flip right after the request is sent, without waiting
            // for its response.
            contact.toggleBlackList();
            updateBlockButton(contact.isInBlackList());
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch sets pendingAction before showing a dialog, so the shared dialog handler
        // knows which case it is in.
        if (v == takePhotoButton) {
            pendingAction = DLG_CHOOSE_PHOTO_SOURCE;
            AppNavigator.hideKeyboard(messageInput);
            PhotoPicker picker = MeetApp.getPhotoPicker();
            picker.showChooser(this, this);
        } else if (v == sendButton) {
            // Text that is empty after trimming is not sent, but the input is cleared in both
            // cases.
            String text = messageInput.getText().toString().trim();
            if (text.length() > 0) {
                Message2 msg = new Message2(text);
                // The message is shown at once. The send response then only refreshes the list.
                messageAdapter.addMessage(msg);
                sendMessage(msg, -1);
            }
            messageInput.setText("");
        } else if (v == blockButton) {
            pendingAction = DLG_CHANGE_BLACKLIST;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (!contact.isInBlackList()) {
                builder.setTitle(R.string.block_lbl);
                builder.setMessage(R.string.block_msg);
            } else {
                builder.setTitle(R.string.unblock_lbl);
                builder.setMessage(R.string.unblock_msg);
            }

            builder.setPositiveButton(android.R.string.yes, this);
            builder.setNegativeButton(android.R.string.no, null);
            builder.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chat);
        takePhotoButton = (ImageButton) findViewAndSetClickListener(R.id.take_photo, this);
        messageInput = (EditText) findViewById(R.id.message);
        messageInput.setOnEditorActionListener(this);
        sendButton = (ImageButton) findViewAndSetClickListener(R.id.send, this);
        blockButton = (Button) findViewAndSetClickListener(R.id.block_btn, this);

        // The contact comes from the app object, so it has to be set there before this screen
        // opens.
        contact = MeetApp.getInstance().getContact();

        messageAdapter = new MessageAdapter(this);
        messageAdapter.init(this, null, R.string.no_messages);

        ImageView imageView = (ImageView) findViewById(R.id.avatar);
        String avatarUrl = contact.getAvatarUrl();
        // With no avatar URL, a gender-based placeholder is shown. Otherwise the small and then
        // the large avatar are loaded into the same view.
        if (avatarUrl == null || avatarUrl.length() == 0) {
            contact.getGender().applyBigAvatar(imageView);
        } else {
            AppNavigator.loadImageUrl(imageView, contact.getAvatarUrl());
            AppNavigator.loadImageUrl(imageView, contact.getBigAvatarUrl());
        }

        updateBlockButton(contact.isInBlackList());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu only appears when a user is signed in. Returning false shows no menu.
        if (MeetApp.getInstance().getCurrentUser() != null) {
            getMenuInflater().inflate(R.menu.chat_menu, menu);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        if (messageAdapter != null) {
            messageAdapter.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        boolean result = false;
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            result = true;
            sendButton.performClick();
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        // Clear deletes the whole contact on the server. The response releases the adapter and
        // flags the chat list for a rebuild.
        if (itemId == R.id.clear) {
            handled = true;
            suppressWaitDialog();

            deleteRequest = new ApiRequestTask(this, new ApiResponse());
            deleteRequest.addLongParam("contactId", contact.getUserId());
            deleteRequest.getJson(MeetApp.getTransport(), "https://s0.datingapp.example/app/rest/contacts/deleteContact");
        } else if (itemId == R.id.user_profile) {
            AppNavigator.openUserProfile(this, contact);
        } else if (itemId == R.id.send_gift) {
            AppNavigator.openGiveGift(this, contact);
        }
        // Only the clear item marks the event as handled here. The profile and gift items still
        // reach the superclass handler.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the captured photo URI into the picker, so a camera result still resolves after
        // the activity is recreated.
        String photoUriStr = savedInstanceState.getString("photoUri");
        if (photoUriStr != null) {
            Uri uri = Uri.parse(photoUriStr);
            MeetApp.getPhotoPicker().setCapturedUri(uri);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // After a captcha is solved, the message list is rebuilt from scratch so the pages load
        // again.
        if (MeetApp.getInstance().isCaptchaSolved()) {
            messageAdapter.release();
            messageAdapter.init(this, null, R.string.no_messages);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the picker's pending capture URI. onRestoreInstanceState gives it back.
        Uri uri = MeetApp.getPhotoPicker().getCapturedUri();
        if (uri != null) {
            String photoUriStr = uri.toString();
            outState.putString("photoUri", photoUriStr);
        }
    }
}
