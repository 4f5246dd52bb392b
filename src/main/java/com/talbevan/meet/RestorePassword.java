/*
 * Lets a user ask for a password-recovery email. onCreate fills the field with the saved login.
 * The button click checks the address and sends it to the recovery endpoint. When that response
 * arrives, a dialog that cannot be cancelled asks the user to check their mail, and its OK button
 * tries to open the Gmail conversation list.
 */
package com.talbevan.meet;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talbevan.meet.model.ApiResponse;
import com.talbevan.net.ApiRequestTask;

public class RestorePassword extends MeetActivity
    implements DialogInterface.OnClickListener, View.OnClickListener {
    private EditText emailEdit;
    private Button restoreButton;

    private ApiRequestTask recoveryRequest;

    public RestorePassword() {
        super(false);
    }

    @Override
    protected final void onResponseReceived(ApiRequestTask pRequest, ApiResponse pResponse) {
        // Only the response to the request started by this screen's button is handled, matched by
        // identity; any other response passed here is ignored.
        if (pRequest == recoveryRequest) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Back cannot close the dialog, so the OK button and its onClick handler are the only
            // way out.
            builder.setCancelable(false);
            builder.setMessage(R.string.check_email_passw);
            builder.setPositiveButton(android.R.string.ok, this);
            builder.show();
        }
    }

    @Override
    public void onClick(DialogInterface pDialog, int pWhich) {
        final Intent gmailIntent = new Intent(Intent.ACTION_VIEW);
        gmailIntent.setClassName("com.google.android.gm", "com.google.android.gm.ConversationListActivity");
        gmailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // When Gmail is not installed, the ActivityNotFoundException is swallowed and the dialog
        // just closes.
        try {
            startActivity(gmailIntent);
        }
        catch (ActivityNotFoundException ex) {
        }
    }

    @Override
    public void onClick(View pView) {
        if (pView == restoreButton) {
            final String toEmail = emailEdit.getText().toString();
            if (!toEmail.matches("[^@]+@[^\\.]+\\..+")) {
                Toast.makeText(this, R.string.not_email, Toast.LENGTH_SHORT).show();
                return;
            }
            suppressWaitDialog();
            // The task is kept in a field so onResponseReceived can recognise its response by
            // reference.
            recoveryRequest = new ApiRequestTask(this, new ApiResponse());
            recoveryRequest.addParam("login", toEmail);
            recoveryRequest.getJson(MeetApp.getTransport(),  "https://api.dating.example/app/rest/users/recoveryPassword");
        }
    }

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        setContentView(R.layout.restore_password);

        emailEdit = (EditText) findViewById(R.id.email_edit);
        restoreButton = (Button) findViewAndSetClickListener(R.id.restore_btn, this);

        final MeetApp app = MeetApp.getInstance();
        final String lastUser = app.getSavedLogin();

        // With no saved login the field is left as the layout defines it.
        if (lastUser != null) {
            emailEdit.append(lastUser);
        }
    }
}
