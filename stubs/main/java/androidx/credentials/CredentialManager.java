// Stand-in for androidx.credentials (Credential Manager); not rebuilt. The sign-in sheet is an
// activity that Android starts; its answer comes back through the ResultReceiver in the intent.
package androidx.credentials;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.credentials.exceptions.GetCredentialException;

import java.util.concurrent.Executor;

public final class CredentialManager {
    /** The action of the provider's sign-in sheet. */
    public static final String ACTION_GET_CREDENTIAL = "androidx.credentials.GET_CREDENTIAL";
    /** Extras of the sheet's intent and answer. */
    public static final String EXTRA_RESULT_RECEIVER = "androidx.credentials.RESULT_RECEIVER";
    public static final String EXTRA_OPTION_TYPES = "androidx.credentials.OPTION_TYPES";
    public static final String EXTRA_CREDENTIAL_TYPE = "androidx.credentials.CREDENTIAL_TYPE";
    public static final String EXTRA_CREDENTIAL_DATA = "androidx.credentials.CREDENTIAL_DATA";
    public static final String EXTRA_ERROR_TYPE = "androidx.credentials.ERROR_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = "androidx.credentials.ERROR_MESSAGE";

    private CredentialManager() {
    }

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    /**
     * Opens the sign-in sheet. A RESULT_OK answer with a credential type and data gives onResult;
     * any other answer gives onError.
     */
    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle answer) {
                String type = answer == null ? null : answer.getString(EXTRA_CREDENTIAL_TYPE);
                if (resultCode == Activity.RESULT_OK && type != null) {
                    Bundle data = answer.getBundle(EXTRA_CREDENTIAL_DATA);
                    Credential credential = PasswordCredential.TYPE_PASSWORD_CREDENTIAL.equals(type)
                            ? new PasswordCredential(data.getString("androidx.credentials.BUNDLE_KEY_ID"), data.getString("androidx.credentials.BUNDLE_KEY_PASSWORD"))
                            : new CustomCredential(type, data);
                    executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
                    return;
                }
                String errorType = answer == null ? null : answer.getString(EXTRA_ERROR_TYPE);
                String message = answer == null ? null : answer.getString(EXTRA_ERROR_MESSAGE);
                GetCredentialException error = new GetCredentialException(
                        errorType != null ? errorType : GetCredentialException.TYPE_USER_CANCELED,
                        message != null ? message : "The sign-in sheet was closed");
                executor.execute(() -> callback.onError(error));
            }
        };
        String[] types = new String[request.options.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = request.options.get(i).type;
        }
        Intent intent = new Intent(ACTION_GET_CREDENTIAL);
        intent.putExtra(EXTRA_RESULT_RECEIVER, receiver);
        intent.putExtra(EXTRA_OPTION_TYPES, types);
        // Every option's type is sent, but only the first option's request data goes into the
        // intent; cancellationSignal is ignored, so a request cannot be cancelled here.
        if (request.options.size() > 0) {
            intent.putExtras(request.options.get(0).requestData);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credential provider")));
        }
    }
}
