// Stand-in for the Facebook SDK (a sign-in service that cannot be had here): only what Avachat calls.
// It answers "me/invitable_friends" from the friend ids that the host or a test hands it (none by default),
// a page of "limit" ids at a time from the "after" cursor, on the main thread as the real request does.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public static List<String> invitableFriends = new ArrayList<>();

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final GraphResponse response = execute();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(response);
            }
        });
    }

    private GraphResponse execute() {
        if (accessToken == null || !accessToken.getPermissions().contains("user_friends")) {
            return new GraphResponse(null, new FacebookException("(#200) user_friends permission required"));
        }
        if (!"me/invitable_friends".equals(graphPath)) {
            return new GraphResponse(null, new FacebookException("Unknown path components: /" + graphPath));
        }
        try {
            int from = parameters.getString("after") == null ? 0 : Integer.parseInt(parameters.getString("after"));
            int to = Math.min(invitableFriends.size(), from + Integer.parseInt(parameters.getString("limit", "25")));
            JSONArray data = new JSONArray();
            for (String id : invitableFriends.subList(Math.min(from, to), to)) {
                data.put(new JSONObject().put("id", id));
            }
            JSONObject json = new JSONObject().put("data", data);
            if (to < invitableFriends.size()) {
                JSONObject cursors = new JSONObject().put("after", String.valueOf(to));
                json.put("paging", new JSONObject().put("cursors", cursors).put("next", graphPath + "?after=" + to));
            }
            return new GraphResponse(json, null);
        } catch (JSONException | NumberFormatException e) {
            return new GraphResponse(null, new FacebookException(e.toString()));
        }
    }
}
