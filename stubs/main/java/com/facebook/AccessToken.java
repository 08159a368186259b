// Stand-in for the Facebook SDK (com.facebook); not rebuilt. The login screen is an activity that
// Android starts; its activity result (access_token, user_id, name or error) decides the login.
package com.facebook;

public final class AccessToken {
    private final String token;
    private final String userId;
    final String name;

    public AccessToken(String token, String userId, String name) {
        this.token = token;
        this.userId = userId;
        this.name = name;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
