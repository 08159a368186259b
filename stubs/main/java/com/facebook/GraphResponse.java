// Stand-in for the Facebook SDK (com.facebook); not rebuilt. The login screen is an activity that
// Android starts; its activity result (access_token, user_id, name or error) decides the login.
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {
    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
