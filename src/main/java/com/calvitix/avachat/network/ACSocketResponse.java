/*
 * Models a socket reply. It is parsed from a decoded incoming map, with any data.error turned into
 * a GDError, or created from a callId for an outgoing reply that payload() serializes.
 */
package com.calvitix.avachat.network;

import com.calvitix.avachat.components.subclasses.GDError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.AbstractMap;
import java.util.HashMap;

public class ACSocketResponse {
    public String callId;
    public AbstractMap<String, Object> data;

    // custom added field
    public GDError error;

    public ACSocketResponse(AbstractMap<String, Object> data) {
        // Expects both callId and a data map in the input. A non-null data.error becomes error.
        this.callId = data.get("callId").toString();
        this.data = (AbstractMap<String, Object>) data.get("data");
        if (this.data.get("error")!=null) {
            this.error = new GDError(this.data.get("error").toString());
        }
    }

    public ACSocketResponse(String callId) {
        this.callId = callId;
    }

    public String payload() {
        AbstractMap<String, Object> payloadDict = new HashMap<String, Object>();
        payloadDict.put("callId", this.callId);
        payloadDict.put("data", this.data);

        Gson gson = new Gson();
        return gson.toJson(payloadDict, new TypeToken<AbstractMap<String, Object>>(){}.getType());
    }
}
