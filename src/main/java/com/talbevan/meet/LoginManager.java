/*
 * Runs the two login routes, password and Facebook, and the work that follows a successful login.
 * login stores the AuthRequest in MeetApp and posts it with loginMode 1. startFacebookLogin opens
 * the Facebook dialog with loginMode 2, and onComplete posts the returned code. Both keep the
 * login task in request, and the callbacks tell it apart by identity from the two CachedRequest
 * price fetches and the untracked follow-up calls. A successful login fills MeetApp with session
 * data, starts polling, launches follow-ups, optionally navigates and notifies the activity.
 */
package com.talbevan.meet;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.ErrorCode;
import com.talbevan.meet.model.UserProfile;
import com.talbevan.meet.request.AuthRequest;
import com.talbevan.meet.response.BuyPointsResponse;
import com.talbevan.meet.response.PriceListResponse;
import com.talbevan.meet.response.StatusResponse;
import com.talbevan.net.ApiCallback;
import com.talbevan.net.ApiRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginManager implements Facebook.DialogListener, ApiCallback {

    /**
     * Scopes passed on each Facebook authorize call, including the retry in onComplete.
     */
    public static final String[] facebookPermissions = {"user_about_me",
        "user_birthday", "user_hometown", "user_location", "user_status", "email"};

    private MeetActivity activity;
    /**
     * Gates only the forwarding of onRequestStart; onFinish reaches the activity regardless.
     */
    private boolean reportResults;
    private boolean navigateOnLogin;
    private boolean reloginOnError;
    private Facebook facebook;
    /**
     * 1 for password login and 2 for Facebook; onSuccess reads it to decide whether credentials
     * are saved.
     */
    private int loginMode;
    /**
     * The current login task; identity checks against it separate login results from follow-up
     * requests.
     */
    private ApiRequestTask request;
    private CachedRequest paymentsRequest;
    private CachedRequest pointPricesRequest;

    public LoginManager(MeetActivity activity, boolean reportResults, boolean navigateOnLogin,
            boolean reloginOnError) {

        this.activity = activity;
        this.reportResults = reportResults;
        this.navigateOnLogin = navigateOnLogin;
        this.reloginOnError = reloginOnError;
    }

    /**
     * Only Logo and Main receive onLoginFinished; any other activity gets no callback.
     */
    private void refreshActivity() {
        if (activity instanceof Logo) {
            ((Logo)activity).onLoginFinished();
        } else if (activity instanceof Main) {
            ((Main)activity).onLoginFinished();
        }
    }

    @Override
    public final void onCancel() {
        refreshActivity();
        // Avoids opening LogReg on top of itself.
        if (!(activity instanceof LogReg)) {
            AppNavigator.openLogReg(activity, false);
        }
    }

    @Override
    public final void onError(int code, String message) {
        // Reached on a transport error from any request using this callback, follow-ups included,
        // not only the login.
        AppNavigator.openMaintenance(activity);
    }

    @Override
    public final void onComplete(Bundle bundle) {
        String code = bundle.getString("code");
        String response = bundle.getString("response");
        boolean error = false;
        if (response != null) {
            try {
                // A response that is not valid JSON counts as having no error.
                error = new JSONObject(response).optJSONObject("error") != null;
            } catch (JSONException ex) {
                // ignore
            }
        }

        // an error in the Facebook response restarts the Facebook login
        if (error) {
            facebook.authorize(activity, LoginManager.facebookPermissions, this);
        } else {
            // The dialog's code rides in the same client-info request used for password login.
            AuthRequest authRequest = activity.buildClientInfoRequest(false, null, null);
            authRequest.setFbCode(code);
            try {
                JSONObject json = authRequest.toJson();
                request = new ApiRequestTask(this, new StatusResponse());
                request.postJson(MeetApp.getTransport(),
                    "https://s0.service.example/app/rest/users/loginWithFacebook",
                    json.toString());
            } catch (JSONException ex) {
                activity.logError("FB_ERROR", ex);
            }
        }
    }

    @Override
    public final void onError(DialogError dialogError) {
        refreshActivity();
    }

    public final void startFacebookLogin(Facebook facebook) {
        loginMode = 2;
        this.facebook = facebook;
        facebook.authorize(activity, facebookPermissions, this);
    }

    @Override
    public final void onFacebookError(FacebookError facebookError) {
        if (reloginOnError) {
            AppNavigator.openLogReg(activity, false);
        }
        refreshActivity();
    }

    @Override
    public final void onRequestStart(ApiRequestTask request) {
        if (reportResults && request == this.request) {
            activity.onRequestStart(request);
        }
    }

    @Override
    public final void onProgress(ApiRequestTask request, int count, int total) {

    }

    @Override
    public final void onFinish(ApiRequestTask request) {
        // Follow-up requests finish silently; only the login task is reported.
        if (request == this.request) {
            activity.onFinish(request);
        }
    }

    @Override
    public final void onSuccess(ApiRequestTask request, ApiResponse result) {
        if (result.isError()) {
            // an error of a request sent after the login leaves the login as it is
            if (request != this.request) {
                return;
            }
            // Checked in order: maintenance, then no session, then captcha, with a toast only when
            // no captcha was started. reloginOnError can open LogReg in addition to any of these.
            ErrorCode errorCode = ErrorCode.fromCode(result.getCode());
            if (errorCode == ErrorCode.UNDER_MAINTENANCE) {
                AppNavigator.openMaintenance(activity);
            } else if (errorCode == ErrorCode.NO_SESSION) {
                AppNavigator.openLogReg(activity, false);
            } else if (!AppNavigator.startCaptchaIfNeeded(activity, result)) {
                Toast.makeText(activity, result.getMessage(), Toast.LENGTH_LONG).show();
            }
            if (reloginOnError) {
                AppNavigator.openLogReg(activity, false);
            }
            refreshActivity();
        } else {
            // Runs for every successful response, follow-ups included, so the time moves with each
            // of them.
            MeetApp.getInstance().setLastLoginTime(System.currentTimeMillis());
            if (request == this.pointPricesRequest) {
                // The casts match the response objects each CachedRequest was created with below.
                MeetApp.getInstance().setPointPrices(((BuyPointsResponse)result).getBuyPoints());
                Log.d("LoginManager", "response pointsPriceVersion: " + result.getVersion());
            } else if (request == this.paymentsRequest) {
                MeetApp.getInstance().setPrices(((PriceListResponse)result).getPrices());
                Log.d("LoginManager", "response paymentsVersion: " + result.getVersion());
            } else if (request == this.request) {
                MeetApp.getInstance().clearFiles();
                StatusResponse response = (StatusResponse)result;
                MeetApp meetApp = MeetApp.getInstance();
                UserProfile user = response.getUser();
                meetApp.setUser(user);
                // Points are stored only when the response marks the balance as available.
                if (response.isBalanceAvailable()) {
                    meetApp.markPointsKnown();
                    meetApp.setPoints(response.getPoints());
                }
                meetApp.setUnreadMessageCount(response.getUnreadMessagesCount());
                meetApp.setUnreadNotificationCount(response.getUnreadNotificationsCount());
                meetApp.setUnreadBuzzCount(response.getUnreadFlirtBuzzCount());
                meetApp.setServerTime(response.getServerTime());
                meetApp.setSessionTimeout(response.getSessionDurationMillis());
                meetApp.setSessionId(response.getSessionId());
                meetApp.setSmsText(response.getSmsText());
                meetApp.setDefaultContactsCount(response.getDefaultContactsCount());
                meetApp.setPointsPerInvite(response.getPointsPerInvite());
                meetApp.setPointsPerInstall(response.getPointsPerInstall());
                meetApp.setShowEthnicity(response.isShowEthnicity());
                if (loginMode == 1) {
                    // Relies on login having stored the AuthRequest before posting it; a Facebook
                    // login has no credentials to save.
                    AuthRequest lastRequest = meetApp.getLoginRequest();
                    meetApp.saveLogin(lastRequest.getLogin());
                    meetApp.savePassword(lastRequest.getPassword());
                    meetApp.setFbLogin(false);
                } else if (loginMode == 2) {
                    meetApp.setFbLogin(true);
                }
                // Polling and push registration start only after the session id and timeout above
                // are stored.
                meetApp.startPoll();
                meetApp.registerGcm();
                // The versions from the login response serve as etags: a cached price file whose
                // parsed version equals one is used without a fetch.
                String pricesVersion = response.getPriceListVersion();
                paymentsRequest = new CachedRequest(this, new PriceListResponse());
                paymentsRequest.setEtag(pricesVersion);
                paymentsRequest.setFileName("json_servicePrices");
                paymentsRequest.getJson(MeetApp.getTransport(),
                        "https://s0.service.example/app/rest/money/getPriceList");
                String pointsVersion = response.getProductsVersion();
                pointPricesRequest = new CachedRequest(this, new BuyPointsResponse());
                pointPricesRequest.setEtag(pointsVersion);
                pointPricesRequest.setFileName("json_pointPrices");
                pointPricesRequest.getJson(MeetApp.getTransport(),
                        "https://s0.service.example/app/rest/money/getAndroidProducts");
                PurchaseReporter.sendPendingOrders();
                // With a known location, it is reported with force and navigation goes straight to
                // the flirts list. Without one, a user whose location is hidden is sent to choose
                // a location first.
                Location location = meetApp.getLocation();
                if (location != null) {
                    double longitude = location.getLongitude();
                    double latitude = location.getLatitude();
                    ApiRequestTask task = new ApiRequestTask(this, new ApiResponse());
                    task.addDoubleParam("latitude", latitude);
                    task.addDoubleParam("longitude", longitude);
                    task.addParam("force");
                    task.getJson(MeetApp.getTransport(),
                            "https://s0.service.example/app/rest/location/updateLocation");
                    if (navigateOnLogin) {
                        AppNavigator.openFlirtsList(activity);
                    }
                } else if (navigateOnLogin) {
                    if (user.isLocationHidden()) {
                        AppNavigator.openSelectLocation(activity);
                    } else {
                        AppNavigator.openFlirtsList(activity);
                    }
                }

                // This task matches no tracked field, so its success only updates the last-login
                // time.
                int offerCount = FlurryOfferWall.getOfferCount();
                ApiRequestTask task = new ApiRequestTask(this, new ApiResponse());
                task.addIntParam("count", offerCount);
                task.getJson(MeetApp.getTransport(),
                        "https://s0.service.example/app/rest/misc/flurryOffers");
                // Called last, after every follow-up request has been started.
                refreshActivity();
            }
        }
    }

    public final void login(String login, String password) {
        // Builds the client-info request from the typed credentials and hands it to the
        // AuthRequest overload.
        login(activity.buildClientInfoRequest(false, login, password));
    }

    public final void login(AuthRequest authRequest) {
        loginMode = 1;
        MeetApp meetApp = MeetApp.getInstance();
        // Stored before posting, so onSuccess can read the credentials back and save them.
        meetApp.setLoginRequest(authRequest);
        try {
            JSONObject json = authRequest.toJson();
            request = new ApiRequestTask(this, new StatusResponse());
            request.postJson(MeetApp.getTransport(),
                    "https://s0.service.example/app/rest/users/login",
                    json.toString());
        } catch (JSONException e) {
            activity.logError("LOGIN", e);
        }
    }

}
