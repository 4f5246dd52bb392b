/*
 * Reads everything that comes back together in one status response: the session, the user profile,
 * the balance, unread counters, server time, invite and download rewards, and config flags.
 * parseNode treats each part as an optional top-level object. A part missing from the response
 * leaves its fields at their defaults: 0, false or null. Only the user profile is always replaced,
 * with a new UserProfile on every call.
 */
package com.talbevan.meet.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet.MeetApp;
import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.UserProfile;

import java.util.Date;

import org.json.JSONObject;

public final class StatusResponse extends ApiResponse {

    private String sessionId;
    private long sessionDurationMillis;
    private UserProfile user;
    /**
     * Defaults to false when there is no "balance" object, unlike BalanceResponse.isAvailable,
     * which defaults to true.
     */
    private boolean balanceAvailable;
    private int points;
    private int unreadMessagesCount;
    private int unreadNotificationsCount;
    private int unreadFlirtBuzzCount;
    private Date serverTime;
    private int defaultContactsCount;
    private String smsText;
    private int pointsPerInvite;
    private int pointsPerInstall;
    private boolean showEthnicity;
    private String productsVersion;
    private String priceListVersion;

    public void parseNode(JSONObject jo) {
        super.parseNode(jo);
        JSONObject sessionNode = jo.optJSONObject("session");
        if (sessionNode != null) {
            sessionId = sessionNode.optString("@id");
            sessionDurationMillis = sessionNode.optLong("@durationMillis");
        }
        // Created before parseObject, so getUser is non-null even when the response has no "user"
        // object.
        user = new UserProfile();
        JsonUtils.parseObject(jo, "user", user);
        JSONObject balanceNode = jo.optJSONObject("balance");
        if (balanceNode != null) {
            balanceAvailable = !balanceNode.optBoolean("@unavailable");
            points = balanceNode.optInt("@points");
        }
        // The same variable is reused for the three counter objects, and each reads its own
        // "@count". For example, {"unreadMessages":{"@count":3}} sets only unreadMessagesCount to
        // 3 and leaves the other two counters at their earlier values.
        JSONObject unreadNode = jo.optJSONObject("unreadMessages");
        if (unreadNode != null) {
            unreadMessagesCount = unreadNode.optInt("@count");
        }
        unreadNode = jo.optJSONObject("unreadNotifications");
        if (unreadNode != null) {
            unreadNotificationsCount = unreadNode.optInt("@count");
        }
        unreadNode = jo.optJSONObject("unreadFlirtBuzz");
        if (unreadNode != null) {
            unreadFlirtBuzzCount = unreadNode.optInt("@count");
        }
        // The "serverTime" object holds the time in its "@time" attribute.
        JSONObject serverTimeNode = jo.optJSONObject("serverTime");
        if (serverTimeNode != null) {
            serverTime = JsonUtils.optDate(serverTimeNode, "@time", MeetApp.DATE_TIME_FORMAT);
        }
        // "inviteFriends" carries defaultContactsCount, smsText and pointsPerInvite. The variable
        // is then reused for "downloadApps", which carries only pointsPerInstall.
        JSONObject freeContactsNode = jo.optJSONObject("inviteFriends");
        if (freeContactsNode != null) {
            defaultContactsCount = freeContactsNode.optInt("@defaultContactsCount");
            smsText = freeContactsNode.optString("@smsText");
            pointsPerInvite = freeContactsNode.optInt("@pointsPerInvite");
        }
        freeContactsNode = jo.optJSONObject("downloadApps");
        if (freeContactsNode != null) {
            pointsPerInstall = freeContactsNode.optInt("@pointsPerInstall");
        }
        // The two version strings become empty strings when their keys are missing inside
        // "config", but stay null when "config" itself is absent.
        JSONObject configNode = jo.optJSONObject("config");
        if (configNode != null) {
            showEthnicity = configNode.optBoolean("@showEthnicity");
            productsVersion = configNode.optString("@productsVersion");
            priceListVersion = configNode.optString("@priceListVersion");
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    public UserProfile getUser() {
        return user;
    }

    public boolean isBalanceAvailable() {
        return balanceAvailable;
    }

    public int getPoints() {
        return points;
    }

    public int getUnreadMessagesCount() {
        return unreadMessagesCount;
    }

    public int getUnreadNotificationsCount() {
        return unreadNotificationsCount;
    }

    public int getUnreadFlirtBuzzCount() {
        return unreadFlirtBuzzCount;
    }

    public Date getServerTime() {
        return serverTime;
    }

    public long getSessionDurationMillis() {
        return sessionDurationMillis;
    }

    public int getPointsPerInvite() {
        return pointsPerInvite;
    }

    public String getSmsText() {
        return smsText;
    }

    public int getDefaultContactsCount() {
        return defaultContactsCount;
    }

    public int getPointsPerInstall() {
        return pointsPerInstall;
    }

    public boolean isShowEthnicity() {
        return showEthnicity;
    }

    public String getProductsVersion() {
        return productsVersion;
    }

    public String getPriceListVersion() {
        return priceListVersion;
    }
}
