// Stand-in for androidx.credentials (Credential Manager); not rebuilt. The sign-in sheet is an
// activity that Android starts; its answer comes back through the ResultReceiver in the intent.
package androidx.credentials;

import android.os.Bundle;

public abstract class CredentialOption {
    final String type;
    final Bundle requestData;

    protected CredentialOption(String type, Bundle requestData) {
        this.type = type;
        this.requestData = requestData;
    }
}
