/*
 * Exposes native Google sign-in and sign-out to a Capacitor web layer under the plugin name
 * NativeGoogleAuth. signIn first asks the Credential Manager for a Google ID token. On any failure
 * other than a user cancellation, it hands the same call and client ID to the GoogleSignInClient
 * flow, whose activity result comes back through handleLegacyGoogleSignInResult. Both paths meet
 * in handleSuccessfulGoogleSignIn, which also signs the token into Firebase Auth and resolves the
 * call with the token and profile fields. signOut clears the Credential Manager,
 * GoogleSignInClient and Firebase sessions and resolves without waiting for the asynchronous
 * clears.
 */
package com.rentevex.skweladabaw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "NativeGoogleAuth")
public class NativeGoogleAuthPlugin extends Plugin {
    private static final String TAG = "SkwelaGoogleAuth";
    /**
     * Last-resort value returned by getServerClientId when neither the call nor the app's string
     * resources supply a non-blank client ID.
     */
    private static final String DEFAULT_WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    /**
     * Shared by every signIn and signOut request for the life of the process. With a single
     * thread, Credential Manager callbacks run one at a time and off the main thread, which is why
     * UI work inside them is posted back with runOnUiThread.
     */
    private static final ExecutorService CREDENTIAL_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Picks the client ID in a fixed order: the call's serverClientId, then its webClientId, then
     * the default_web_client_id string resource, then the constant. Blank values are skipped and
     * the chosen value is trimmed. For example, serverClientId "  " with webClientId " abc "
     * yields "abc".
     */
    private String getServerClientId(PluginCall call) {
        if (call != null) {
            String id = call.getString("serverClientId");
            if (id != null && !id.trim().isEmpty()) {
                return id.trim();
            }
            id = call.getString("webClientId");
            if (id != null && !id.trim().isEmpty()) {
                return id.trim();
            }
        }
        
        // The resource is looked up by name at runtime, so an app without it still works. Any
        // exception here falls through to the constant rather than failing the sign-in.
        try {
            Context context = getContext();
            if (context != null) {
                int resourceId = context.getResources().getIdentifier("default_web_client_id", "string", context.getPackageName());
                // getIdentifier returns 0 when no string resource with that name exists in the
                // package.
                if (resourceId != 0) {
                    String id = context.getString(resourceId);
                    if (id != null && !id.trim().isEmpty()) {
                        return id.trim();
                    }
                }
            }
        } catch (Exception e) {
            // Ignore and use hardcoded default
        }
        
        return DEFAULT_WEB_CLIENT_ID;
    }

    @PluginMethod
    public void signIn(PluginCall call) {
        Activity activity = getActivity();
        // Rejects at once, because both the Credential Manager picker and the fallback intent need
        // a live activity to show UI.
        if (activity == null || activity.isFinishing()) {
            Log.e(TAG, "Cannot initiate Google Sign-In: Activity is null or finishing.");
            call.reject("Activity context is not available.");
            return;
        }

        String serverClientId = getServerClientId(call);
        Log.i(TAG, "Starting Google Sign-In with serverClientId: " + serverClientId);

        // The request is built and started on the main thread. The callback below is delivered on
        // CREDENTIAL_EXECUTOR instead.
        activity.runOnUiThread(() -> {
            try {
                // First: Try modern Credential Manager with the Sign in with Google option
                GetSignInWithGoogleOption signInOption = new GetSignInWithGoogleOption.Builder(serverClientId)
                        .build();

                GetCredentialRequest request = new GetCredentialRequest.Builder()
                        .addCredentialOption(signInOption)
                        .build();

                CredentialManager credentialManager = CredentialManager.create(activity);
                // Passing null as the cancellation signal means this request cannot be cancelled
                // from code. It ends only through onResult or onError.
                credentialManager.getCredentialAsync(
                        activity,
                        request,
                        null,
                        CREDENTIAL_EXECUTOR,
                        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                            @Override
                            public void onResult(GetCredentialResponse response) {
                                Credential credential = response.getCredential();
                                // Only a CustomCredential of the Google ID token type can be
                                // parsed into a GoogleIdTokenCredential. Any other credential is
                                // treated as unusable and sent to the fallback flow.
                                if (credential instanceof CustomCredential &&
                                        credential.getType().equals(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)) {
                                    try {
                                        GoogleIdTokenCredential googleIdTokenCredential =
                                                GoogleIdTokenCredential.createFrom(credential.getData());
                                        String idToken = googleIdTokenCredential.getIdToken();
                                        // getId supplies the account identifier, which is reported
                                        // to the caller as the email.
                                        String email = googleIdTokenCredential.getId();
                                        String displayName = googleIdTokenCredential.getDisplayName();
                                        String photoUrl = googleIdTokenCredential.getProfilePictureUri() != null
                                                ? googleIdTokenCredential.getProfilePictureUri().toString() : null;

                                        Log.i(TAG, "CredentialManager succeeded with GetSignInWithGoogleOption for user: " + email);
                                        // This still runs on the executor thread. The Firebase
                                        // step that follows attaches its own activity-bound
                                        // listener for the final resolve.
                                        handleSuccessfulGoogleSignIn(call, idToken, email, displayName, photoUrl);
                                    } catch (Exception e) {
                                        Log.e(TAG, "Failed to parse GoogleIdTokenCredential: " + e.getMessage(), e);
                                        // Fallback to legacy if parsing fails
                                        activity.runOnUiThread(() -> launchLegacyGoogleSignIn(call, serverClientId));
                                    }
                                } else {
                                    // The fallback is posted to the UI thread because this
                                    // callback runs on the executor and the fallback starts an
                                    // activity.
                                    Log.w(TAG, "Unexpected credential type: " + credential.getType() + ". Falling back to legacy Google Sign-In.");
                                    activity.runOnUiThread(() -> launchLegacyGoogleSignIn(call, serverClientId));
                                }
                            }

                            @Override
                            public void onError(GetCredentialException e) {
                                // Cancellation is the one error that ends the call without a
                                // fallback, so dismissing the picker rejects immediately rather
                                // than opening a second account chooser.
                                if (e instanceof GetCredentialCancellationException) {
                                    // User explicitly cancelled the picker (do not launch fallback)
                                    Log.w(TAG, "User cancelled Google Sign-In dialog (GetCredentialCancellationException).");
                                    call.reject("Google Sign-In was cancelled or dismissed.");
                                } else if (e instanceof NoCredentialException) {
                                    // No credential available: fall back to legacy GoogleSignInClient
                                    Log.w(TAG, "NoCredentialException received: " + e.getMessage() + ". Launching legacy GoogleSignInClient fallback for Xiaomi / MIUI / HyperOS.");
                                    activity.runOnUiThread(() -> launchLegacyGoogleSignIn(call, serverClientId));
                                } else {
                                    // Any other error also falls back to legacy sign-in
                                    Log.e(TAG, "GetCredentialException (" + e.getClass().getSimpleName() + "): " + e.getMessage() + ". Launching legacy GoogleSignInClient fallback.", e);
                                    activity.runOnUiThread(() -> launchLegacyGoogleSignIn(call, serverClientId));
                                }
                            }
                        }
                );
            } catch (Exception e) {
                // Covers failures thrown while building or starting the request, such as a missing
                // Credential Manager provider. These go to the same fallback as asynchronous
                // errors.
                Log.e(TAG, "Exception during CredentialManager initialization: " + e.getMessage() + ". Launching legacy fallback.", e);
                activity.runOnUiThread(() -> launchLegacyGoogleSignIn(call, serverClientId));
            }
        });
    }

    private void launchLegacyGoogleSignIn(PluginCall call, String serverClientId) {
        // The activity is read again because the fallback can run well after signIn's check, once
        // the Credential Manager round trip has finished.
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            Log.e(TAG, "Cannot launch legacy Google Sign-In: Activity is null or finishing.");
            call.reject("Activity context is not available.");
            return;
        }

        try {
            Log.i(TAG, "Configuring legacy GoogleSignInClient fallback with client ID: " + serverClientId);
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(serverClientId)
                    .requestEmail()
                    .requestProfile()
                    .build();

            // The client is configured to return an ID token for the same serverClientId, so a
            // token from either path is issued for one audience.
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(activity, gso);

            // Sign out first to clear cached accounts so the account picker shows up
            googleSignInClient.signOut().addOnCompleteListener(activity, task -> {
                try {
                    Intent signInIntent = googleSignInClient.getSignInIntent();
                    // The string must match the name of the @ActivityCallback method below.
                    // Capacitor keeps the call and passes it back with the activity result.
                    startActivityForResult(call, signInIntent, "handleLegacyGoogleSignInResult");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to launch legacy Google Sign-In intent", e);
                    call.reject("Failed to open Google account picker: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error configuring legacy GoogleSignInClient", e);
            call.reject("Google Sign-In configuration error: " + e.getMessage());
        }
    }

    @ActivityCallback
    public void handleLegacyGoogleSignInResult(PluginCall call, ActivityResult result) {
        // Without a call there is nothing to resolve or reject, so the result is dropped.
        if (call == null) {
            return;
        }

        int resultCode = result.getResultCode();
        Intent data = result.getData();

        // A failed sign-in comes back with a non-OK result code and its status in the data, so
        // the data is read whatever the code. A result with no data is handled as a dismissal.
        if (data != null) {
            // The intent carries either the account or a failure status. getResult with
            // ApiException.class rethrows that status as an ApiException, which the first catch
            // below handles.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account == null) {
                    Log.e(TAG, "GoogleSignInAccount is null from intent result");
                    call.reject("Google Sign-In returned empty account data.");
                    return;
                }

                String idToken = account.getIdToken();
                // An account without an ID token is rejected, because both the Firebase credential
                // and the returned result are built from the token.
                if (idToken == null || idToken.isEmpty()) {
                    Log.e(TAG, "GoogleSignInAccount returned null or empty idToken. Verify default_web_client_id matches Firebase Console.");
                    call.reject("Google Sign-In returned null ID token. Check Web Client ID configuration.");
                    return;
                }

                Log.i(TAG, "Legacy Google Sign-In succeeded for user: " + account.getEmail());
                String email = account.getEmail();
                String displayName = account.getDisplayName();
                String photoUrl = account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : null;

                handleSuccessfulGoogleSignIn(call, idToken, email, displayName, photoUrl);
            } catch (ApiException e) {
                int statusCode = e.getStatusCode();
                String statusString = GoogleSignInStatusCodes.getStatusCodeString(statusCode);
                Log.e(TAG, "Legacy Google Sign-In failed with ApiException status code: " + statusCode + " (" + statusString + ")", e);

                // Only these codes get dedicated messages, and both cancellation codes produce the
                // same cancellation text as the picker path. Any other code is reported with its number
                // and the exception message.
                if (statusCode == GoogleSignInStatusCodes.DEVELOPER_ERROR) {
                    Log.e(TAG, "CRITICAL: Developer Error (status code 10). The app signing SHA-1 fingerprint must be registered in the Firebase Console under Project Settings -> Android Apps!");
                    call.reject("Google Sign-In configuration error (Code 10: Developer Error). Please verify SHA-1 fingerprint in Firebase Console.");
                } else if (statusCode == GoogleSignInStatusCodes.SIGN_IN_FAILED) {
                    Log.e(TAG, "CRITICAL: Sign-In Failed (status code 12500). Verify Google Play Services, device clock, and Firebase SHA-1 / SHA-256 fingerprints.");
                    call.reject("Google Sign-In failed (Code 12500). Please check network and Google Play Services.");
                } else if (statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED || statusCode == GoogleSignInStatusCodes.CANCELED) {
                    call.reject("Google Sign-In was cancelled or dismissed.");
                } else if (statusCode == GoogleSignInStatusCodes.NETWORK_ERROR) {
                    call.reject("Network error during Google Sign-In. Please check your internet connection.");
                } else {
                    call.reject("Google Sign-In error (Code " + statusCode + "): " + e.getMessage());
                }
            } catch (Exception e) {
                Log.e(TAG, "Unexpected error in legacy Google Sign-In result handling", e);
                call.reject("Google Sign-In unexpected error: " + e.getMessage());
            }
        } else {
            // The result code is only logged here. With no intent data there is no status to read,
            // so every such case gets the cancellation message.
            Log.w(TAG, "Legacy Google Sign-In was cancelled or dismissed by user (resultCode=" + resultCode + ")");
            call.reject("Google Sign-In was cancelled or dismissed.");
        }
    }

    /**
     * Builds the result object for both sign-in paths. Every branch resolves, never rejects, so a
     * Firebase failure still hands the ID token back to the web layer. Missing email, displayName
     * or photoUrl values become empty strings.
     */
    private void handleSuccessfulGoogleSignIn(PluginCall call, String idToken, String email, String displayName, String photoUrl) {
        Activity activity = getActivity();
        // Optional: Set it as the credential for Firebase Auth natively
        try {
            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            // The access token is null, so Firebase is signed in using the Google ID token alone.
            AuthCredential firebaseCredential = GoogleAuthProvider.getCredential(idToken, null);
            
            if (activity != null) {
                // The call is resolved inside the completion listener, so the web layer waits
                // until the Firebase attempt has finished, whether or not it succeeded.
                firebaseAuth.signInWithCredential(firebaseCredential).addOnCompleteListener(activity, task -> {
                    JSObject ret = new JSObject();
                    ret.put("idToken", idToken);
                    ret.put("email", email != null ? email : "");
                    ret.put("displayName", displayName != null ? displayName : "");
                    ret.put("photoUrl", photoUrl != null ? photoUrl : "");
                    
                    // On success, uid is added and the Firebase user's values replace the token's,
                    // but only when present. For example, a token email "a@x" and a Firebase email
                    // "" keep "a@x". A null Firebase photo URL keeps the token's photoUrl.
                    if (task.isSuccessful() && firebaseAuth.getCurrentUser() != null) {
                        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
                        ret.put("uid", firebaseUser.getUid());
                        if (firebaseUser.getEmail() != null && !firebaseUser.getEmail().isEmpty()) {
                            ret.put("email", firebaseUser.getEmail());
                        }
                        if (firebaseUser.getDisplayName() != null && !firebaseUser.getDisplayName().isEmpty()) {
                            ret.put("displayName", firebaseUser.getDisplayName());
                        }
                        if (firebaseUser.getPhotoUrl() != null) {
                            ret.put("photoUrl", firebaseUser.getPhotoUrl().toString());
                        }
                        Log.i(TAG, "Native Firebase Auth sign-in successful. UID: " + firebaseUser.getUid());
                    } else {
                        // A failed Firebase sign-in is only logged. The call still resolves with
                        // the Google token fields and no uid.
                        Exception ex = task.getException();
                        String msg = ex != null ? ex.getMessage() : "unknown";
                        Log.w(TAG, "Native Firebase signInWithCredential note (ID token valid for JS SDK): " + msg);
                    }
                    
                    call.resolve(ret);
                });
            } else {
                // Without an activity, Firebase is skipped entirely, so the result has no uid.
                JSObject ret = new JSObject();
                ret.put("idToken", idToken);
                ret.put("email", email != null ? email : "");
                ret.put("displayName", displayName != null ? displayName : "");
                ret.put("photoUrl", photoUrl != null ? photoUrl : "");
                call.resolve(ret);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in handleSuccessfulGoogleSignIn", e);
            // If creating the Firebase credential or starting the sign-in throws, the same
            // token-only result is resolved.
            JSObject ret = new JSObject();
            ret.put("idToken", idToken);
            ret.put("email", email != null ? email : "");
            ret.put("displayName", displayName != null ? displayName : "");
            ret.put("photoUrl", photoUrl != null ? photoUrl : "");
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void signOut(PluginCall call) {
        Activity activity = getActivity();
        if (activity != null) {
            try {
                ClearCredentialStateRequest clearRequest = new ClearCredentialStateRequest();
                CredentialManager credentialManager = CredentialManager.create(activity);
                // The clear runs asynchronously on CREDENTIAL_EXECUTOR, and its outcome is
                // ignored. The call resolves without waiting for it.
                credentialManager.clearCredentialStateAsync(
                        clearRequest,
                        null,
                        CREDENTIAL_EXECUTOR,
                        new CredentialManagerCallback<Void, ClearCredentialException>() {
                            @Override
                            public void onResult(Void result) {
                            }

                            @Override
                            public void onError(ClearCredentialException e) {
                            }
                        }
                );
            } catch (Exception e) {
            }
        }

        // Clear legacy Google Sign-In session
        if (activity != null) {
            try {
                // Uses the same client ID selection as sign-in, so the client built here matches
                // the one used to sign in.
                String serverClientId = getServerClientId(call);
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(serverClientId)
                        .requestEmail()
                        .build();
                GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(activity, gso);
                // The returned Task is not awaited, so this sign-out may still be in progress when
                // the call resolves.
                googleSignInClient.signOut();
            } catch (Exception e) {
            }
        }

        // Also clear Firebase auth session
        try {
            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            // This clears the Firebase user at once, so getCurrentUser returns null after this
            // line.
            firebaseAuth.signOut();
        } catch (Exception e) {
        }

        // success is true whenever resolve itself succeeds, regardless of whether any of the
        // clears above failed, because their exceptions are discarded.
        try {
            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            Log.w(TAG, "Native Google signOut note: " + e.getMessage());
            JSObject ret = new JSObject();
            ret.put("success", false);
            call.resolve(ret);
        }
    }
}
