/*
 * Exercises ApiClient and AuthManager against the stub ApiServer, which records each request with
 * the token it carried and the status it answered. Each test starts a fresh server whose base URL
 * goes into the api.base.url system property, with Okta credentials taken from Firebase Remote
 * Config defaults. Tests then seed client or user tokens, call through the authenticated or plain
 * service, and read back what the server saw through seen. startServer is static and public so
 * other test classes can build the same environment.
 */
package com.selbetra.mediafin.data.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.selbetra.mediafin.data.model.Token;
import com.selbetra.mediafin.managers.AuthManager;
import com.selbetra.mediafin.stub.AndroidKeyStoreProvider;
import com.selbetra.mediafin.stub.ApiServer;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    ApiServer server;
    Context context;
    ApiClient client;
    AuthManager auth;

    /** Set up as the app's JS side would: remote-config credentials; the server on a free port. */
    public static ApiServer startServer() throws Exception {
        // Installed first, ahead of any MasterKey the tests build for the encrypted preferences.
        AndroidKeyStoreProvider.install();
        ApiServer server = new ApiServer();
        // Port 0 lets the server pick a free port; the client reads its base URL from this
        // property, so each test talks to its own server.
        System.setProperty("api.base.url", server.start(0));
        setClientSecret("local-client-secret");
        return server;
    }

    static void setClientSecret(String secret) throws Exception {
        // The defaults hold the client id and secret the token call sends; the loop waits for the
        // task, then the main looper is idled so its completion work runs before the next call.
        Task<Void> task = FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of(
                "client_id_okta", "mediafin-app-client", "client_secret_okta", secret));
        while (!task.isComplete()) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
        context = RuntimeEnvironment.getApplication();
        client = new ApiClient(context);
        auth = new AuthManager(context, client);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Tokens the server saw on the given path, in order, with the status it answered. */
    private List<String> seen(String path) {
        // Keeps the requests whose text contains the path and cuts each after its second space;
        // what is left is compared with strings such as "revoked 401".
        return server.requests.stream().filter(r -> r.contains(path)).map(r -> r.substring(r.indexOf(' ', r.indexOf(' ') + 1) + 1))
                .collect(Collectors.toList());
    }

    /** The user token as the JS side stores it after a login (an Auth0 one with auth0 set). */
    public static void storeUserToken(Context context, String token, boolean auth0) throws Exception {
        MasterKey key = new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        // Written under the file name and key the app reads; commit is synchronous, so the next
        // call sees the token, which expires 600 s from now in milliseconds.
        EncryptedSharedPreferences.create(context, "RN_ENCRYPTED_STORAGE_SHARED_PREF", key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
                .edit().putString("userToken_prod", "{\"accessToken\":\"" + token + "\",\"expires\":" + (System.currentTimeMillis() + 600_000) + ",\"isAuth0UserToken\":" + auth0 + "}").commit();
    }

    @Test
    public void callCarriesFetchedClientTokenValidForItsLifetime() throws Exception {
        // No token is stored yet, so the call first fetches a client token; exactly one /playlists
        // request reaches the server, already carrying it.
        Response<?> response = client.getAuthApiService().getPlaylists("mediafin").execute();
        assertEquals(200, response.code());
        Token token = auth.getClientToken();
        assertEquals(List.of(token.getAccessToken() + " 200"), seen("/playlists"));
        // The fetched token lasts about an hour: its expiry must be within 60 s of now plus
        // 3,600,000 ms.
        assertTrue("expires " + token.getExpires(), Math.abs(token.getExpires() - (System.currentTimeMillis() + 3_600_000)) < 60_000);
    }

    @Test
    public void expiredClientTokenIsReplacedBeforeTheCall() throws Exception {
        // An expiry of 1 ms after the epoch is long past, so the token is swapped before the
        // request and "old" never reaches /clips.
        auth.storeClientToken(new Token("old", null, 1L, "client", false));
        assertEquals(10, client.getAuthApiService().getRecentClips("mediafin").execute().body().getClips().length);
        String fresh = auth.getClientToken().getAccessToken();
        assertNotEquals("old", fresh);
        assertEquals(List.of(fresh + " 200"), seen("/clips"));
    }

    @Test
    public void unauthorisedClientTokenIsRefetchedOnce() throws Exception {
        long later = System.currentTimeMillis() + 600_000;
        // Not expired, so it is sent; the server answers 401, a new token is fetched and the call
        // retried, giving two /clips requests but a single token request.
        auth.storeClientToken(new Token("revoked", null, later, "client", false));
        assertEquals(200, client.getAuthApiService().getRecentClips("mediafin").execute().code());
        assertEquals(List.of("revoked 401", auth.getClientToken().getAccessToken() + " 200"), seen("/clips"));
        assertEquals(1, seen("/oauth/token").size());
    }

    @Test
    public void userTokenIsPreferredAndARejectedOneLogsOut() throws Exception {
        // A stored user token wins over the client token for the subscription call.
        storeUserToken(context, "user-token-subscriber", false);
        assertEquals(1, client.getAuthApiService().getSubscription().execute().body().getSubscriptions().length);
        assertEquals(List.of("user-token-subscriber 200"), seen("/subscription"));

        storeUserToken(context, "user-token-unknown", false);
        auth.storeUserId("user-1001");
        auth.storeHasSubscriptions(true);
        // A non-Auth0 user token gets one 401 and is not retried; the rejection logs out, clearing
        // the token, the user id and the subscriptions flag.
        assertEquals(401, client.getAuthApiService().getSubscription().execute().code());
        assertNull(auth.getToken());
        assertNull(auth.getUserId());
        assertFalse(auth.getHasSubscriptions());

        // an Auth0 token is retried once, then logged out
        storeUserToken(context, "user-token-auth0-unknown", true);
        assertEquals(401, client.getAuthApiService().getSubscription().execute().code());
        List<String> seen = seen("/subscription");
        // The first two entries are the earlier subscriber 200 and unknown 401, so the rest must
        // hold exactly two 401s for the Auth0 token.
        assertEquals(List.of("user-token-auth0-unknown 401", "user-token-auth0-unknown 401"), seen.subList(2, seen.size()));
        assertNull(auth.getToken());
    }

    @Test
    public void failedCallIsLoggedWithFingerprintsAndNoSecret() throws Exception {
        // The failure log fingerprints the stored client token, so a known value is put there
        // first.
        auth.storeClientToken(new Token("client-abc", null, System.currentTimeMillis() + 600_000, "client", false));
        ShadowLog.clear();
        client.getAuthApiService().clientToken("mediafin-app-client", "wrong", "client_credentials", "aud").execute();
        String log = ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg;
        // Recomputes the expected fingerprint: SHA-256 of the token's UTF-8 bytes, written as
        // lower-case two-digit hex.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("client-abc".getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02x", b));
        assertTrue(log, log.startsWith("failed_api_call") && log.contains("client_token=" + hex) && log.contains("status_code=401"));
        // No user token is stored, the client id appears in clear, and the secret's field name
        // must not appear at all.
        assertTrue(log, log.contains("user_token=null") && log.contains("client_id=mediafin-app-client") && !log.contains("client_secret"));
        // the token call itself goes through the plain service, which logs too
        ShadowLog.clear();
        client.getApiService().clientToken("mediafin-app-client", "wrong", "client_credentials", "aud").execute();
        log = ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg;
        // The plain service's log shows the request URL with its query string, still without the
        // client_secret name.
        assertTrue(log, log.contains("status_code=401") && log.contains("/oauth/token?client_id=") && !log.contains("client_secret"));
    }

    @Test
    public void accountStateIsStoredAndLogoutClearsOnlyUserState() throws Exception {
        // a refused token call stores nothing
        setClientSecret("wrong");
        // With the wrong secret the token call is refused and nothing is stored.
        auth.checkClientToken();
        assertNull(auth.getClientToken());
        setClientSecret("local-client-secret");

        auth.checkClientToken();
        Token fetched = auth.getClientToken();
        assertNotNull(fetched);
        auth.storeClientToken(new Token("expired", null, 1L, "client", false));
        // checkClientToken leaves an already stored token in place even after it has expired.
        auth.checkClientToken();
        assertEquals("expired", auth.getClientToken().getAccessToken());

        storeUserToken(context, "user-token-free", false);
        auth.storeUserId("user-1002");
        auth.storeHasSubscriptions(true);
        auth.storeClientId("id-1");
        auth.storeClientSecret("secret-1");
        assertTrue(auth.isLoggedIn());
        assertEquals("user-1002", auth.getUserId());
        assertTrue(auth.getHasSubscriptions());

        // Logout removes only user state: the client id, secret and client token all survive.
        auth.logout();
        assertFalse(auth.isLoggedIn());
        assertNull(auth.getUserId());
        assertFalse(auth.getHasSubscriptions());
        assertEquals("id-1", auth.getClientId());
        assertEquals("secret-1", auth.getClientSecret());
        assertEquals("expired", auth.getClientToken().getAccessToken());
    }
}
