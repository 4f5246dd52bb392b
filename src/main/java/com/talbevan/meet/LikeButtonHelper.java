package com.talbevan.meet;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.a.a.a;

import java.net.URLEncoder;

final class LikeButtonHelper extends WebViewClient implements com.a.a.d
{
    private Activity activity;
    private AlertDialog.Builder dialog;

    private LikeButtonHelper()
    {
        super();
    }

    LikeButtonHelper(byte ignored)
    {
        this();
    }

    @Override
    public final void a()
    {
        activity = null;
    }

    public final void showLikeDialog(Activity activity)
    {
        this.activity = activity;

        com.a.a.b facebook = MeetApp.getFacebook();
        if (facebook.a() && (facebook.b() != null))
        {
            WebView w = new WebView(activity);
            w.getSettings().setJavaScriptEnabled(true);
            w.setWebViewClient(this);

            String fbPage = "https://www.facebook.com/pages/Sample-Page/100000000000000";
            String src = "https://www.facebook.com/plugins/like.php?href=" +
                    URLEncoder.encode(fbPage) +
                    "&layout=standard&show_faces=false&action=like&colorscheme=light&access_token=" +
                    URLEncoder.encode(MeetApp.getFacebook().b());

            dialog = new AlertDialog.Builder(activity);
            dialog.setIcon(R.drawable.fb_like);
            dialog.setTitle(R.string.fb_like);
            dialog.setView(w);
            dialog.setNeutralButton(android.R.string.ok, null);
            dialog.show();

            w.loadUrl(src);
        }
        else
        {
            facebook.a(activity, LoginManager.facebookPermissions, this);
        }
    }

    @Override
    public final void a(Bundle bundle)
    {
        showLikeDialog(this.activity);
    }

    @Override
    public final void a(a authError)
    {
        this.activity = null;
    }

    @Override
    public final void a(com.a.a.e dialogError)
    {
        this.activity = null;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        return false;
    }
}
