/*
 * Base activity for the app's screens: it acts as the callback for API requests and routes each
 * result to a balance update, a silent bypass after destruction, a shared failure handler or the
 * subclass hook onResponseReceived. A modal wait dialog is shown from onRequestStart and removed
 * in onFinish or onPause. The resumed and destroyed flags, set by the lifecycle methods, decide
 * whether dialogs and overlays may appear and where responses go. When the window gains focus it
 * either re-logs in from saved credentials or resumes polling, then shows any queued overlay
 * popup.
 */
package com.talbevan.meet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Toast;

import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.DialogInfo;
import com.talbevan.meet.model.ErrorCode;
import com.talbevan.meet.model.Notification2;
import com.talbevan.meet.model.PopupInfo;
import com.talbevan.meet.request.AuthRequest;
import com.talbevan.meet.response.BalanceResponse;
import com.talbevan.net.ApiCallback;
import com.talbevan.net.ApiRequestTask;
import com.talbevan.net.UploadTask;

import java.util.Locale;

public class MeetActivity extends Activity  implements ApiCallback {

    /**
     * When false, gaining focus skips the session check and re-login, but queued overlays are
     * still shown.
     */
    private boolean  checkOnFocus = true;
    /**
     * Cleared for a single request by suppressWaitDialog or a balance fetch; onFinish sets it back
     * to true, so the next request shows the dialog again.
     */
    private boolean waitDialogEnabled = true;
    private Dialog waitDialog;
    /**
     * Kept so onSuccess can recognise the balance response by identity rather than by type.
     */
    private ApiRequestTask balanceRequest;
    /**
     * True only between onResume and onPause; confirm dialogs and overlays are dropped while
     * false.
     */
    private boolean resumed;
    /**
     * Set once in onDestroy; later successful responses go to onResponseBypassed instead of
     * touching the torn-down UI.
     */
    private boolean destroyed;

    protected com.garnerix.AnalyticsTracker garnerix;

    public MeetActivity() { }

    public MeetActivity(boolean checkOnFocus) {
        this.checkOnFocus = checkOnFocus;
    }

    private String getImei() {
        final TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tel.getDeviceId();
    }

    public final View findViewAndSetClickListener(int id, View.OnClickListener listener) {
        final View v = findViewById(id);
        v.setOnClickListener(listener);
        return v;
    }

    public final AdapterView findAdapterViewAndSetSelectedListener(int id, AdapterView.OnItemSelectedListener listener) {
        final AdapterView v = (AdapterView) findViewById(id);
        v.setOnItemSelectedListener(listener);
        return v;
    }

    /**
     * Collects device identifiers, the build version, the system and app locales, the stored
     * referrer and the display width and height, and puts them into an AuthRequest together with
     * the given login and password. The registration flag is passed straight to the AuthRequest
     * constructor.
     */
    protected final AuthRequest buildClientInfoRequest(boolean registration, String login, String pwd) {

        final MeetApp app = MeetApp.getInstance();
        final String uid = app.getUid();
        final String imei = getImei();
        final String uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        final String model = System.getProperty("http.agent", "Android");
        final String phoneNumber = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        final String versionName = MeetApp.getVersionName();
        final String lang = Locale.getDefault().toString();
        final String appLang = MeetApp.getLocaleLanguage();
        if (BuildConfig.DEBUG) {
            Log.d(MeetActivity.class.getName(), "Locale: " + lang + " appLocale: " + appLang);
        }
        final String referrer = app.getMarketReferrer();

        AuthRequest request;
        final Display display = getWindowManager().getDefaultDisplay();
        final int displayW = display.getWidth(), displayH = display.getHeight();
        request = new AuthRequest(registration);
        request.setClientId("Android");
        request.setClientLocale(uid);
        request.setClientName(imei);
        request.setClientSecret(uuid);
        request.setClientModel(model);
        request.setClientOs(phoneNumber);
        request.setClientBuild(MeetApp.getVersionName());
        if (BuildConfig.DEBUG) { Log.d(MeetActivity.class.getName(), "VersionName: " + versionName); }
        request.setClientDevice(lang);
        request.setClientSource(appLang);
        request.setClientToken(referrer);
        request.setClientVersion(displayW);
        request.setClientType(displayH);
        request.setLogin(login);
        request.setPassword(pwd);

        return request;
    }

    @Override
    public final void onError(final int code, final String httpErr) {
        if (BuildConfig.DEBUG) { Log.d(MeetActivity.class.getName(), "HTTP ERROR: " + code + "/" + httpErr); }
    }

    @Override
    public void onRequestStart(final ApiRequestTask request) {
        if (waitDialogEnabled) {
            waitDialog = new Dialog(this, R.style.wait_dialog);
            waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            waitDialog.setContentView(R.layout.cancelable_dialog);
            waitDialog.setCancelable(false);
            new DialogTimeoutHelper(waitDialog, request).show();
        }
    }

    @Override
    public void onProgress(final ApiRequestTask request, final int count, final int total) {
    }

    @Override
    public final void onSuccess(final ApiRequestTask request, final ApiResponse response) {
        if (BuildConfig.DEBUG) { Log.d(MeetActivity.class.getName(), "Response: " + response.toString()); }
        if (balanceRequest == request && !response.isError()) {
            final MeetApp app = MeetApp.getInstance();
            final BalanceResponse balanceResponse = (BalanceResponse) response;
            app.updatePoints(balanceResponse);
        } else if (destroyed) {
            onResponseBypassed(request, response);
        } else if (response.isError()) {
            handleFailure(request, response);
        } else {
            final MeetApp app = MeetApp.getInstance();
            app.setLastLoginTime(System.currentTimeMillis());
            onResponseReceived(request, response);
        }
    }

    protected void onResponseReceived(ApiRequestTask request, ApiResponse response) {
    }

    public final void sendPhotoUpload(final UploadTask uploadTask, final Uri photoUri, final String uploadUrl) {
        // Asks the content resolver for the file path and MIME type behind the URI. If there is no
        // cursor or it has no rows, the raw URI path is used and the type is assumed to be
        // image/jpeg.
        final Cursor c = getContentResolver().query(photoUri, new String[] { MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE }, null, null, null);
        String photoPath, mimeType;
        if (c == null) {
            photoPath = photoUri.getPath();
            mimeType = "image/jpeg";
            if (BuildConfig.DEBUG) { Log.d(MeetActivity.class.getName(), "sendPhotoUploadCommand null photoPath: " + photoPath); }
        } else {
            if (c.moveToFirst()) {
                photoPath = c.getString(0);
                mimeType = c.getString(1);
                if (BuildConfig.DEBUG) { Log.d(MeetActivity.class.getName(), "sendPhotoUploadCommand first photoPath: " + photoPath); }
            } else {
                photoPath = photoUri.getPath();
                mimeType = "image/jpeg";
                if (BuildConfig.DEBUG) { Log.d(MeetActivity.class.getName(), "sendPhotoUploadCommand other photoPath: " + photoPath); }
            }
            // Closed only on the non-null branch; the cursor is not reused after its two columns
            // are read.
            c.close();
        }
        if (BuildConfig.DEBUG) { Log.d(MeetActivity.class.getName(), "sendPhotoUploadCommand photoPath: " + photoPath); }
        uploadTask.startUpload(uploadUrl, photoPath, mimeType, "application/json");
    }

    protected void handleUnreadCount(final Notification2 notification) {
        final int count = notification.getUnreadCount();
        // Zero or negative counts are ignored, so neither the system notification nor the stored
        // unread count is touched.
        if (count > 0) {
            showUnreadNotification(count);
            final MeetApp app = MeetApp.getInstance();
            app.setUnreadMessageCount(count);
        }
    }

    public final void showConfirmDialog(final DialogInfo confirmDialogInfo) {
        if (resumed) {
            // The same listener handles the positive button and the dismiss event. The negative
            // button has no listener, so it only closes the dialog.
            final ConfirmDialogListener listener = new ConfirmDialogListener(this, confirmDialogInfo);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(confirmDialogInfo.getMessage());
            builder.setPositiveButton(confirmDialogInfo.getPositiveText(), listener);
            final String negativeText = confirmDialogInfo.getNegativeText();
            // A null negative text yields a dialog with a single button.
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, null);
            }
            final AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(listener);
            dialog.show();
        }
    }

    public final void showOverlay(final PopupInfo overlayNotification) {
        if (resumed) {
            // The overlay is anchored to the first child of the content frame. Nothing is shown if
            // setContentView has not been called yet.
            final View contentView = findViewById(android.R.id.content);
            if (contentView != null) {
                final ViewGroup contentGroup = (ViewGroup) contentView;
                if (contentGroup.getChildCount() > 0) {
                    final View rootView = contentGroup.getChildAt(0);
                    MeetApp.getNotificationPopup().show(overlayNotification, rootView);
                }
            }
        }
    }

    protected final void logError(String errType, Exception e) {
        final MeetApp app = MeetApp.getInstance();
        final String uid = app.getUid();
        final String imei = getImei();
        final String versionName = MeetApp.getVersionName();
        final String model = System.getProperty("http.agent", "Android");
        // The response is an empty ApiResponse and this activity is the callback, so the result
        // reaches onSuccess like any other request.
        ApiRequestTask task = new ApiRequestTask(this, new ApiResponse());
        task.addParam("platform", "Android");
        task.addParam("buildId", versionName);
        task.addParam("userAgent", model);
        task.addParam("imei", imei);
        task.addParam("uid", uid);
        task.addParam("errType", errType);
        // Only the exception message is sent, with no stack trace; a message-less exception sends
        // null.
        task.addParam("errMessage", e.getMessage());
        task.getJson(MeetApp.getTransport(), "https://s0.service.example/app/rest/misc/logError");
    }

    protected void addUnreadBuzzCount(final int badgeCount) {
        final MeetApp app = MeetApp.getInstance();
        app.addUnreadBuzzCount(badgeCount);
    }

    protected final boolean isNetworkConnected() {
        final ConnectivityManager conMngr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = conMngr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as not
        // connected.
        return netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    public final int dpToPx(final int dp) {
        final Resources res = getResources();
        final DisplayMetrics metr = res.getDisplayMetrics();
        // Adding 0.5 before truncating rounds to the nearest pixel: at density 1.5, 3 dp gives 4.5
        // + 0.5 = 5 px.
        return (int) ((metr.density * dp) + 0.5f);
    }

    public final void cancelNotifications() {
        final NotificationManager notManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notManager.cancelAll();
    }

    protected final void shareApp() {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text));
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_title)));
    }

    public final void suppressWaitDialog() {
        waitDialogEnabled = false;
    }

    protected void onResponseBypassed(ApiRequestTask request, ApiResponse response) {
    }


    protected final void showLikeDialog() {
        // The helper is built fresh for each call and receives this activity only through
        // showLikeDialog.
        final LikeButtonHelper likeHelper = new LikeButtonHelper((byte) 0);
        likeHelper.showLikeDialog(this);
    }


    @Override
    public void onFinish(final ApiRequestTask request) {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
        waitDialogEnabled = true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only results with request code 5555 are forwarded to the handler from
        // MeetApp.getFacebook(). Subclasses that override this must call super to keep that
        // forwarding.
        if (requestCode == 5555) {
            MeetApp.getFacebook().handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the tracker fails, the error is only logged; the garnerix field may then stay null.
        try {
            garnerix = new com.garnerix.AnalyticsTracker(getApplicationContext());
            garnerix.startSession();
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                Log.d(MeetActivity.class.getName(), "Garnerix error: " + e.getMessage());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MeetApp app = MeetApp.getInstance();
        // With no current user the menu is not inflated, and returning false keeps the options
        // menu from showing.
        if (app.getCurrentUser() != null) {
            final MenuInflater infl = getMenuInflater();
            infl.inflate(R.menu.general_menu, menu);
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // The content view is passed to AppNavigator.recycleView while the activity still holds
        // its views, before super.onDestroy.
        AppNavigator.recycleView(findViewById(android.R.id.content));
        super.onDestroy();
        destroyed = true;
        try {
            // If onCreate left garnerix null, the NullPointerException is caught here along with
            // any tracker error.
            garnerix.endSession();
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                Log.d(MeetActivity.class.getName(), "Garnerix error: " + e.getMessage());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.chats) {
            AppNavigator.openChats(this);
        } else if (item.getItemId() == R.id.main_menu) {
            AppNavigator.openMain(this);
        } else if (item.getItemId() == R.id.logoff) {
            AppNavigator.openLogReg(this, true);
        }
        // Returns true for every item, including ones not matched above, so unmatched items are
        // reported as handled.
        return true;
    }

    @Override
    protected void onPause() {
        resumed = false;
        // A wait dialog left open on a paused activity would outlive its window, so it is dropped
        // here. onFinish then finds null and only re-enables the flag.
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
        final MeetApp app = MeetApp.getInstance();
        // Clears the app's current-activity reference so app-wide code does not target a screen
        // that is no longer in front.
        app.setActivity(null);
        final NotificationPopup popup = MeetApp.getNotificationPopup();
        if (popup.getNotification() != null) {
            popup.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        final MeetApp app = MeetApp.getInstance();
        app.setActivity(this);
        resumed = true;
    }

    protected void onNotificationReceived(final Notification2 notification) {
        final MeetApp app = MeetApp.getInstance();
        app.incrementUnreadNotificationCount();
        // Only purchase-points notifications trigger a balance fetch, and that fetch runs without
        // the wait dialog.
        if (notification.isPurchasePoints()) {
            waitDialogEnabled = false;
            // Replacing the field means only the latest balance request is recognised in
            // onSuccess; an earlier one still in flight is treated as an ordinary response.
            balanceRequest = new ApiRequestTask(this, new BalanceResponse());
            balanceRequest.getJson(MeetApp.getTransport(), "https://s0.service.example/app/rest/money/getBalance");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        com.flurry.android.FlurryAgent.enableAppCircle();
        com.flurry.android.FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        com.flurry.android.FlurryAgent.onEndSession(this);
    }

    public final void showUnreadNotification(final int badgeCount) {
        final NotificationManager notManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final String title = getResources().getString(R.string.app_name);
        // The plural form is chosen by badgeCount and the count is also the format argument, for
        // example "3" with a plurals entry for many.
        final String text = getResources().getQuantityString(R.plurals.unread, badgeCount, badgeCount);
        final Notification notification = new Notification(R.drawable.unread_icon, text, System.currentTimeMillis());
        notification.defaults |= Notification.DEFAULT_ALL;
        final Intent intent = new Intent(this, Chats.class);
        intent.putExtra("refresh", true);
        // Tapping the notification opens Chats with refresh set to true.
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0 /* request code */, intent, 0);
        notification.setLatestEventInfo(getApplicationContext(), title, text, contentIntent);
        // The fixed id 1 makes each call replace the previous unread notification instead of
        // stacking a new one.
        notManager.notify(1, notification);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        final MeetApp app = MeetApp.getInstance();
        if (hasFocus) {
            if (checkOnFocus) {
                // With an invalid session and a network, the user is logged in again with the
                // saved method, either that login flow or the saved login and password. With no
                // network the login/registration screen opens instead.
                if (!app.isSessionValid()) {
                    if (isNetworkConnected()) {
                        final boolean fbLogin = app.isFbLogin();
                        final String login = app.getSavedLogin();
                        final String pwd = app.getSavedPassword();
                        if (fbLogin) {
                            AppNavigator.loginWithFacebook(this, true, false, true);
                        } else {
                            AppNavigator.login(this, login, pwd, true, false, true);
                        }
                    } else {
                        AppNavigator.openLogReg(this, false);
                    }
                } else {
                    // A valid session only resumes background work: polling and flushing whatever
                    // MeetApp has pending.
                    app.pollIfOnline();
                    app.flushPending();
                }
            }
            // takeQueued hands over a popup that arrived while no overlay could be shown;
            // showOverlay still drops it unless the activity is resumed.
            final PopupInfo notification = MeetApp.getNotificationPopup().takeQueued();
            if (notification != null) {
                showOverlay(notification);
            }
        }
    }

    protected void handleFailure(final ApiRequestTask request, final ApiResponse response) {
        // Maintenance and missing-session errors navigate away. A captcha error is left silent for
        // subclasses that override this, and every other code shows the server message as a long
        // toast.
        final ErrorCode ec = ErrorCode.fromCode(response.getCode());
        if (BuildConfig.DEBUG) { Log.d(MeetActivity.class.getName(), "command: " + request + " failed: " + ec); }
        if (ec == ErrorCode.UNDER_MAINTENANCE) {
            AppNavigator.openMaintenance(this);
        } else if (ec == ErrorCode.NO_SESSION) {
            AppNavigator.openLogReg(this, false);
        } else if (ec != ErrorCode.CAPTCHA_NEED) {
            Toast.makeText(this, response.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
