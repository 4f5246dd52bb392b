/*
 * Collects login details and client device details into two nested holders and turns them into the
 * JSON body for either a sign-in or a registration. The constructor flag fixes which key the login
 * details go under. toJson serializes the Credentials held in clientInfo and the ClientInfo held
 * in clientInfo2, then adds an optional fbCode. Each setter only forwards to one holder, so
 * setters can be called in any order before toJson.
 */
package com.talbevan.meet.request;

import com.talbevan.meet.model.Gender;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthRequest implements Serializable {

    /**
     * Set once at construction. When true, toJson writes the Credentials under "reg"; when false,
     * under "user".
     */
    private final boolean registration;
    private final Credentials clientInfo = new Credentials();
    private final ClientInfo clientInfo2 = new ClientInfo();
    /**
     * Stays null unless setFbCode is called; only then does toJson add it as a top-level "fbCode"
     * field.
     */
    private String fbCode;

    public AuthRequest(boolean registration) {
        this.registration = registration;
    }

    public String getLogin() {
        return clientInfo.getLogin();
    }

    public void setClientVersion(int clientVersion) {
        clientInfo2.setClientVersion(clientVersion);
    }

    public void setGender(Gender gender) {
        clientInfo.setGender(gender);
    }

    public void setClientName(String clientName) {
        clientInfo2.setClientName(clientName);
    }

    public void setBirthday(Date birthday) {
        clientInfo.setBirthday(birthday);
    }

    public String getPassword() {
        return clientInfo.getPassword();
    }

    public void setClientType(int clientType) {
        clientInfo2.setClientType(clientType);
    }

    public void setClientToken(String clientToken) {
        clientInfo2.setClientToken(clientToken);
    }

    /**
     * Builds a new object on each call, so setter calls made after one toJson show up in the next.
     * With registration false and no fbCode, the result holds only the "user" and "client" keys.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jo  = new JSONObject();
        if (registration) {
            jo.put("reg", clientInfo.toJson());
        } else {
            jo.put("user", clientInfo.toJson());
        }
        jo.put("client", clientInfo2.toJson());
        if (fbCode != null)
            jo.put("fbCode", fbCode);
        return jo;
    }

    public void setClientId(String clientId) {
        clientInfo2.setClientId(clientId);
    }

    public void setClientLocale(String clientLocale) {
        clientInfo2.setClientLocale(clientLocale);
    }

    public void setClientModel(String clientModel) {
        clientInfo2.setClientModel(clientModel);
    }

    public void setClientOs(String clientOs) {
        clientInfo2.setClientOs(clientOs);
    }

    public void setClientBuild(String clientBuild) {
        clientInfo2.setClientBuild(clientBuild);
    }

    public void setClientDevice(String clientDevice) {
        clientInfo2.setClientDevice(clientDevice);
    }

    public void setClientSource(String clientSource) {
        clientInfo2.setClientSource(clientSource);
    }

    public void setClientSecret(String clientSecret) {
        clientInfo2.setClientSecret(clientSecret);
    }

    public void setLogin(String login) {
        clientInfo.setLogin(login);
    }

    public void setPassword(String password) {
        clientInfo.setPassword(password);
    }

    public void setName(String name) {
        clientInfo.setName(name);
    }

    public void setFbCode(String fbCode) {
        this.fbCode = fbCode;
    }
}
