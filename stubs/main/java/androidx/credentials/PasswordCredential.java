// Stand-in for androidx.credentials (Credential Manager); not rebuilt. The sign-in sheet is an
// activity that Android starts; its answer comes back through the ResultReceiver in the intent.
package androidx.credentials;

import android.os.Bundle;

public class PasswordCredential extends Credential {
    public static final String TYPE_PASSWORD_CREDENTIAL = "android.credentials.TYPE_PASSWORD_CREDENTIAL";

    public PasswordCredential(String id, String password) {
        super(TYPE_PASSWORD_CREDENTIAL, bundle(id, password));
    }

    private static Bundle bundle(String id, String password) {
        Bundle data = new Bundle();
        data.putString("androidx.credentials.BUNDLE_KEY_ID", id);
        data.putString("androidx.credentials.BUNDLE_KEY_PASSWORD", password);
        return data;
    }

    public String getId() {
        return getData().getString("androidx.credentials.BUNDLE_KEY_ID");
    }

    public String getPassword() {
        return getData().getString("androidx.credentials.BUNDLE_KEY_PASSWORD");
    }
}
