/*
 * Robolectric tests for the NativeGoogleAuth plugin as the page would call it.
 * DeviceCredentialManager stands in for the credential service, with a canned answer or error set
 * per test. send posts a bridge message, and answer polls for the JavaScript the bridge evaluates
 * back for that callback id. picker polls for the legacy sign-in activity opened for a result. jwt
 * builds unsigned-looking tokens whose claims the plugin and Firebase read.
 */
package com.rentevex.skweladabaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.credentials.Credential;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialResponse;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.getcapacitor.MessageHandler;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCredentialManager.class)
public class NativeGoogleAuthPluginTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private int callbackId;

    @Before
    public void setUp() {
        TestSupport.installWebView();
        // The shadow's statics survive between tests, so they are cleared before the activity
        // starts.
        DeviceCredentialManager.reset();
        // setup() runs onCreate, where MainActivity registers the plugin before the bridge starts.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.close();
    }

    /** Calls NativeGoogleAuth.method as the page does, through the bridge's message handler; returns the call's id. */
    private String send(String method, String options) {
        // Pre-increment gives each call a fresh id starting at 1, so answers can be matched to
        // their call.
        String id = String.valueOf(++callbackId);
        // androidBridge is the JavaScript interface the bridge installs; posting to it is how page
        // calls arrive natively.
        MessageHandler page = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        page.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"NativeGoogleAuth\",\"methodName\":\"" + method
                + "\",\"options\":" + options + ",\"type\":\"message\"}");
        return id;
    }

    private JSONObject call(String method, String options) throws Exception {
        return answer(send(method, options));
    }

    /** What the bridge sends back to the page for that call. */
    private JSONObject answer(String id) throws Exception {
        // Up to 500 rounds with 10 ms sleeps, about 5 seconds, because the plugin answers from
        // other threads; each round drains main-thread work first.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                // The evaluated script wraps the result in a call; the JSON payload lies between
                // the first '(' and the last ')'.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        // Returns null on timeout, so the caller fails with a null result rather than hanging.
        return null;
    }

    /** Waits for the plugin to open an activity for its result (the legacy account picker). */
    private ShadowActivity.IntentForResult picker() throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Polled the same way, because the fallback picker is started asynchronously after the
            // credential error arrives.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) return started;
            Thread.sleep(10);
        }
        return null;
    }

    private static String jwt(String claims) {
        // Matches the JWT encoding: URL-safe base64 without padding or line breaks, segments
        // joined by dots, and a fixed third segment.
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        return Base64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), flags) + ".c2ln";
    }

    @Test
    public void signInResolvesWithTheGoogleAccountAndTheFirebaseUid() throws Exception {
        String token = jwt("{\"sub\":\"uid-42\",\"email\":\"juan@school.edu.ph\",\"name\":\"Juan Cruz\"}");
        Bundle data = new GoogleIdTokenCredential.Builder().setId("juan@school.edu.ph").setIdToken(token)
                .setDisplayName("Juan Cruz").setProfilePictureUri(Uri.parse("https://photos.test/juan.png")).build().getData();
        DeviceCredentialManager.response = new GetCredentialResponse(
                new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data));

        JSONObject result = call("signIn", "{\"serverClientId\":\" \",\"webClientId\":\" web-123.apps \"}");
        assertTrue(result.toString(), result.getBoolean("success"));
        JSONObject user = result.getJSONObject("data");
        // uid comes from the token's sub claim, and the same uid must appear as Firebase's current
        // user.
        assertEquals("uid-42", user.getString("uid"));
        assertEquals(token, user.getString("idToken"));
        assertEquals("juan@school.edu.ph", user.getString("email"));
        assertEquals("Juan Cruz", user.getString("displayName"));
        assertEquals("https://photos.test/juan.png", user.getString("photoUrl"));
        assertEquals("web-123.apps", GetSignInWithGoogleOption.createFrom(
                DeviceCredentialManager.lastRequest.getCredentialOptions().get(0).getCredentialRetrievalData()).getServerClientId());
        assertEquals("uid-42", FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    @Test
    public void cancellingThePickerRejectsWithoutTheLegacyPicker() throws Exception {
        DeviceCredentialManager.error = new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "closed");
        JSONObject result = call("signIn", "{}");
        assertFalse(result.getBoolean("success"));
        assertEquals("Google Sign-In was cancelled or dismissed.", result.getJSONObject("error").getString("message"));
        // Cancelling ends the call; no legacy picker may be started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void otherCredentialErrorsFallBackToTheLegacyPicker() throws Exception {
        // Makes Robolectric reject starting activities that the manifest cannot resolve, so the
        // picker intent must be real.
        shadowOf(activity.getApplication()).checkActivities(true);
        DeviceCredentialManager.error = new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "none");

        String id = send("signIn", "{}");
        ShadowActivity.IntentForResult started = picker();
        assertTrue(started.intent.getComponent().getClassName().endsWith("SignInHubActivity"));
        // A result carrying status code 10 must be reported with the configuration-error message
        // that quotes the code.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInStatus", new Status(10)));
        assertTrue(answer(id).getJSONObject("error").getString("message").startsWith("Google Sign-In configuration error (Code 10"));

        // An error type string the plugin does not special-case must also fall back to the picker.
        DeviceCredentialManager.error = new GetCredentialException("android.credentials.GetCredentialException.TYPE_UNKNOWN", "?");
        id = send("signIn", "{}");
        started = picker();
        // A cancelled picker with no data maps to the same cancelled message as a cancelled
        // credential request.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Google Sign-In was cancelled or dismissed.", answer(id).getJSONObject("error").getString("message"));
    }

    @Test
    public void signOutResolvesAndSignsFirebaseOut() throws Exception {
        // Signs Firebase in first so that signOut has a user to clear.
        FirebaseAuth.getInstance().signInWithCredential(com.google.firebase.auth.GoogleAuthProvider.getCredential(jwt("{\"sub\":\"u1\"}"), null));
        JSONObject result = call("signOut", "{}");
        assertTrue(result.getJSONObject("data").getBoolean("success"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
