// Stand-in for the Facebook SDK (com.facebook); not rebuilt. The login screen is an activity that
// Android starts; its activity result (access_token, user_id, name or error) decides the login.
package com.facebook.appevents;

public final class AppEventsConstants {
    public static final String EVENT_PARAM_CONTENT_TYPE = "fb_content_type";

    private AppEventsConstants() {
    }
}
