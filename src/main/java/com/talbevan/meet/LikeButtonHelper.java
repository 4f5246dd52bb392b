/*
 * Shows a Facebook Like plugin in a WebView inside a dialog, and runs Facebook authorization first
 * when there is no valid session. The activity passed to showLikeDialog is kept in a field so that
 * onComplete, which runs after a successful login, can call showLikeDialog again with it. Cancel
 * and both error callbacks clear that field instead.
 */
package com.talbevan.meet;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.net.URLEncoder;

final class LikeButtonHelper extends WebViewClient implements Facebook.DialogListener
{
    private Activity activity;
    private AlertDialog.Builder dialog;

    private LikeButtonHelper()
    {
        super();
    }

    /**
     * The byte argument is ignored; it only gives package code a way to reach the private
     * constructor.
     */
    LikeButtonHelper(byte ignored)
    {
        this();
    }

    @Override
    public final void onCancel()
    {
        activity = null;
    }

    public final void showLikeDialog(Activity activity)
    {
        this.activity = activity;

        Facebook facebook = MeetApp.getFacebook();
        // Both a valid session and a non-null token are needed because the token is placed in the
        // plugin URL's access_token parameter.
        if (facebook.isSessionValid() && (facebook.getAccessToken() != null))
        {
            WebView webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(this);

            String fbPage = "https://www.facebook.com/pages/Sample-Page/100000000000000";
            String src = "https://www.facebook.com/plugins/like.php?href=" +
                    URLEncoder.encode(fbPage) +
                    "&layout=standard&show_faces=false&action=like&colorscheme=light&access_token=" +
                    URLEncoder.encode(MeetApp.getFacebook().getAccessToken());

            dialog = new AlertDialog.Builder(activity);
            dialog.setIcon(R.drawable.fb_like);
            dialog.setTitle(R.string.fb_like);
            dialog.setView(webView);
            dialog.setNeutralButton(android.R.string.ok, null);
            dialog.show();

            webView.loadUrl(src);
        }
        else
        {
            facebook.authorize(activity, LoginManager.facebookPermissions, this);
        }
    }

    @Override
    public final void onComplete(Bundle bundle)
    {
        showLikeDialog(this.activity);
    }

    @Override
    public final void onError(DialogError dialogError)
    {
        this.activity = null;
    }

    @Override
    public final void onFacebookError(FacebookError facebookError)
    {
        this.activity = null;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // Returning false lets the WebView load every navigation itself instead of handing it to
        // another app.
        return false;
    }
}
