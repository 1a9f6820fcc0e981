/*
 * Models a socket request in JSON form. It is either built empty and filled in for an outgoing
 * call, or built from a decoded incoming map, and payload() turns it into JSON.
 */
package com.calvitix.avachat.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.AbstractMap;
import java.util.HashMap;

public class ACSocketRequest {
    /**
     * Read only from incoming requests; payload() does not serialize it.
     */
    public boolean requiredCallback;
    public String method;
    public String callId;
    public AbstractMap<String, Object> data;

    // custom added field.
    public ACSocketConnection.MapErrorBlock block;
    public String payload;

    public ACSocketRequest() {}

    public ACSocketRequest(HashMap<String, Object> data) {
        // callId and requiredCallback are optional. toString accepts any type Gson decoded, and
        // requiredCallback is true only when its value prints as "true".
        if (data.get("callId") != null) {
            this.callId = data.get("callId").toString();
        }

        if (data.get("requiredCallback") != null) {
            this.requiredCallback = data.get("requiredCallback").toString().equals("true");
        }

        this.method = data.get("method").toString();
        this.data = (AbstractMap<String, Object>) data.get("data");
    }

    /**
     * Serializes method, callId and data only. requiredCallback, block and the payload field are
     * left out.
     */
    public String payload() {
        AbstractMap<String, Object> payloadDict = new HashMap<String, Object>();
        payloadDict.put("method", this.method);
        payloadDict.put("callId", this.callId);
        payloadDict.put("data", this.data);

        Gson gson = new Gson();
        return gson.toJson(payloadDict, new TypeToken<AbstractMap<String, Object>>(){}.getType());
    }
}
