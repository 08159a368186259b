// Stand-in for androidx.credentials (Credential Manager); not rebuilt. The sign-in sheet is an
// activity that Android starts; its answer comes back through the ResultReceiver in the intent.
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);

    void onError(E e);
}
