/*
 * Robolectric shadow of CredentialManager from API 34. A test stores a canned response or error in
 * static fields before the code under test asks for a credential. getCredential records the
 * request and then answers through the caller's executor. An error takes precedence over a
 * response. reset clears all three fields between tests.
 */
package com.rentevex.skweladabaw;

import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.concurrent.Executor;

/** The device's credential service, which answers nothing under Robolectric: it gives the answer a test sets. */
@Implements(value = android.credentials.CredentialManager.class, minSdk = 34)
public class DeviceCredentialManager {
    /**
     * Static so tests can set them without reaching the shadow instance; they outlive each test
     * until reset runs.
     */
    static GetCredentialResponse response;
    static GetCredentialException error;
    /**
     * Lets a test inspect the options the code built, such as the server client id.
     */
    static GetCredentialRequest lastRequest;

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal, Executor executor,
            OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        lastRequest = request;
        // Answering on the given executor keeps the callback on the thread the caller chose, as
        // the real service would. If both are null, onResult receives null.
        executor.execute(() -> {
            if (error != null) callback.onError(error);
            else callback.onResult(response);
        });
    }

    @Implementation
    protected void clearCredentialState(ClearCredentialStateRequest request, CancellationSignal signal, Executor executor,
            OutcomeReceiver<Void, ClearCredentialStateException> callback) {
        // Sign-out always succeeds here; there is no hook for a failure.
        executor.execute(() -> callback.onResult(null));
    }

    /**
     * Robolectric calls this between tests so one test's canned answer cannot leak into the next.
     */
    @Resetter
    public static void reset() {
        response = null;
        error = null;
        lastRequest = null;
    }
}
