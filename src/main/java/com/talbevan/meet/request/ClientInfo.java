/*
 * Holds device and app fields, set one at a time through setters, and turns them into a JSONObject
 * with toJson. The two int fields are always written, as 0 if never set. Every string field left
 * unset stays null, so the server receives only the string fields that were filled in.
 */
package com.talbevan.meet.request;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device fields of an auth request, written under "client". org.json drops a key whose value is null.
 */
public final class ClientInfo implements Serializable {

    /**
     * Primitive ints cannot be null, so these keys are present in every toJson result.
     */
    private int clientVersion;
    private int clientType;
    private String clientName;
    private String clientToken;
    private String clientId;
    private String clientLocale;
    private String clientModel;
    private String clientOs;
    private String clientBuild;
    private String clientDevice;
    private String clientSource;
    private String clientSecret;

    /**
     * Builds a new JSONObject on each call, so later setter calls do not change an object already
     * returned. JSONObject.put declares JSONException, and toJson passes it on to the caller.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        // The keys are exactly the field names, one entry per field, twelve in all.
        jo.put("clientVersion", clientVersion);
        jo.put("clientType", clientType);
        jo.put("clientName", clientName);
        jo.put("clientToken", clientToken);
        jo.put("clientId", clientId);
        jo.put("clientLocale", clientLocale);
        jo.put("clientModel", clientModel);
        jo.put("clientOs", clientOs);
        jo.put("clientBuild", clientBuild);
        jo.put("clientDevice", clientDevice);
        jo.put("clientSource", clientSource);
        jo.put("clientSecret", clientSecret);
        return jo;
    }

    /**
     * The setters only store the value with no checks. An empty string is therefore sent as an
     * empty value, while only null leaves the key out.
     */
    public void setClientVersion(int clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setClientToken(String clientToken) {
        this.clientToken = clientToken;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientLocale(String clientLocale) {
        this.clientLocale = clientLocale;
    }

    public void setClientModel(String clientModel) {
        this.clientModel = clientModel;
    }

    public void setClientOs(String clientOs) {
        this.clientOs = clientOs;
    }

    public void setClientBuild(String clientBuild) {
        this.clientBuild = clientBuild;
    }

    public void setClientDevice(String clientDevice) {
        this.clientDevice = clientDevice;
    }

    public void setClientSource(String clientSource) {
        this.clientSource = clientSource;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
