/*
 * Screen that shows a captcha image from the "captchaUrl" intent extra and posts the typed answer
 * to the server. A successful submit marks the captcha as solved on the app object and closes the
 * screen. A wrong-answer error instead evicts the image from the cache and reloads it, so a fresh
 * challenge appears. The keyboard's send action is routed through the submit button, so both paths
 * share one code path.
 */
package com.talbevan.meet;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.ErrorCode;
import com.talbevan.net.ApiRequestTask;

public class Captcha extends MeetActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    private ImageView captchaImage;
    private EditText codeInput;
    private Button submitButton;

    private String captchaUrl;
    
    /**
     * The submit request, kept so the callbacks can tell it apart from other tasks by identity.
     */
    private ApiRequestTask request;

    public Captcha() {
        super(false);
    }

    @Override
    protected final void onResponseReceived(ApiRequestTask task, ApiResponse response) {
        // Only the submit request counts as solving the captcha. Other tasks fall through to the
        // shared handling.
        if (task == request) {
            MeetApp.getInstance().markCaptchaSolved();
            finish();
        } else {
            super.onResponseReceived(task, response);
        }
    }

    @Override
    protected final void handleFailure(ApiRequestTask task, ApiResponse response) {
        // WRONG_PARAMS is treated as a wrong answer. Clearing the drawable and dropping the cached
        // copy forces loadImageUrl to fetch a new image rather than show the old one.
        if (ErrorCode.fromCode(response.getCode()) == ErrorCode.WRONG_PARAMS) {
            captchaImage.setImageDrawable(null);
            MeetApp.getImageCache().remove(captchaUrl);
            AppNavigator.loadImageUrl(captchaImage, captchaUrl);
        } else {
            super.handleFailure(task, response);
        }
    }

    @Override
    protected final void onResponseBypassed(ApiRequestTask task, ApiResponse response) {
        // The image cache is cleared on error and the solved flag is set on success, but the
        // screen is left open either way.
        if (task == request) {
            if (response.isError()) {
                MeetApp.getImageCache().remove(captchaUrl);
            } else {
                MeetApp.getInstance().markCaptchaSolved();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == submitButton) {
            String code = codeInput.getText().toString();
            // An empty answer sends nothing. Each tap creates a new task and replaces the previous
            // one in request.
            if (code.length() > 0) {
                request = new ApiRequestTask(this, new ApiResponse());
                request.addParam("text", code);
                request.getJson(MeetApp.getTransport(), "https://s0.datingapp.example/app/rest/captcha/submit");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        captchaUrl = getIntent().getStringExtra("captchaUrl");

        setContentView(R.layout.captcha);
        captchaImage = (ImageView) findViewById(R.id.captcha);
        codeInput = (EditText) findViewById(R.id.text);
        codeInput.setOnEditorActionListener(this);

        submitButton = (Button) findViewAndSetClickListener(R.id.send_btn, this);

        // The cached image is evicted before loading, so each time the screen opens it shows a new
        // captcha rather than a stale one.
        MeetApp.getImageCache().remove(captchaUrl);
        AppNavigator.loadImageUrl(captchaImage, captchaUrl);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        boolean result = false;
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            result = true;
            // The send action reuses the button's click handler. Returning true tells the editor
            // the action was consumed.
            submitButton.performClick();
        }
        return result;
    }
}
