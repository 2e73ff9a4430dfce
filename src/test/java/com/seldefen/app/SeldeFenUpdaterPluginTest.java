/*
 * Drives the updater plugin end to end under Robolectric: each test starts MainActivity, sends
 * calls through its bridge by plugin name and reads the answers they produce, as the web layer
 * would. A local HTTPS server on a loopback port serves bytes from the files map and records each
 * request's query string, so tests can check both what was fetched and what was sent. Bundles are
 * built in memory as zips, with their SHA-256 and size computed here, then installed through
 * downloadUpdate followed by activateUpdate. restart rebuilds the activity over the same app
 * storage, which acts as a cold start and shows what survives one.
 */
package com.seldefen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeldeFenUpdaterPluginTest {
  /**
   * Served at /manifest.json in every test; checkForUpdate is expected to hand these fields back
   * to the caller.
   */
  private static final String MANIFEST = "{\"webVersion\":\"1.1.0\",\"mandatory\":true}";

  /**
   * Raw query of each request in arrival order, null for a URL without one; the manifest test
   * reads index 0, so it relies on its check being the first request of that test.
   */
  private final List<String> queries = new ArrayList<>();
  /**
   * Response bodies by request path; any path missing here gets a 404 with no body.
   */
  private final Map<String, byte[]> files = new HashMap<>();
  private HttpsServer server;
  /**
   * Replaced by restart, so the helpers always talk to the newest activity and its bridge.
   */
  private MainActivity activity;

  @Before
  public void setUp() throws Exception {
    // Loads the server's key and certificate from the test resources for the TLS context below.
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream("src/test/resources/app-host.p12")) {
      keyStore.load(input, "changeit".toCharArray());
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, "changeit".toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    // One handler for every path: it records the query, then looks up only the path in files, so
    // /manifest.json?app=seldefen still finds the manifest.
    server.createContext("/", exchange -> {
      queries.add(exchange.getRequestURI().getRawQuery());
      byte[] body = files.get(exchange.getRequestURI().getPath());
      exchange.getResponseHeaders().set("Content-Type", "application/zip");
      // A length of -1 sends the 404 with no body at all; a 200 declares the exact byte count.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) {
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();
    files.put("/manifest.json", MANIFEST.getBytes(StandardCharsets.UTF_8));
    // Runs only after the server is up and the manifest is stored, because creating the first
    // activity already runs the updater's preparation in MainActivity.onCreate.
    restart();
  }

  @After
  public void tearDown() {
    // Stops at once, without waiting for open exchanges to finish.
    server.stop(0);
  }

  private void restart() {
    // setup() runs the whole create, start and resume sequence, so the updater prepares again and
    // a new bridge reads serverBasePath from preferences, as on a cold start.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private String url(String path) {
    // Download URLs carry this host name rather than the loopback address; one failure case below
    // swaps only the host part.
    return "https://app-host.example:" + server.getAddress().getPort() + path;
  }

  /**
   * Collects every answer the call produces; the bridge here invokes methods synchronously, so the
   * list is filled on return, and a listener call's list keeps growing with each later event.
   */
  private List<JSObject> send(String method, JSObject options) {
    List<JSObject> answers = new ArrayList<>();
    activity.getBridge().callPluginMethod("SeldeFenUpdater", method, new PluginCall(options, (ok, data) -> answers.add(data)));
    return answers;
  }

  /**
   * Requires exactly one answer, which catches a method that answers twice or never; a rejection
   * also arrives here as data carrying code and message.
   */
  private JSObject call(String method, JSObject options) {
    List<JSObject> answers = send(method, options);
    assertEquals(1, answers.size());
    return answers.get(0);
  }

  private JSObject call(String method) {
    return call(method, new JSObject());
  }

  /**
   * Each entry's content is its own name in UTF-8, so a test can compare an extracted file's bytes
   * with its path.
   */
  private static byte[] zip(String... names) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (String name : names) {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(name.getBytes(StandardCharsets.UTF_8));
      }
    }
    return bytes.toByteArray();
  }

  /** Serves the zip under a path of its own and returns downloadUpdate's options for it. */
  private JSObject update(String version, byte[] zip) throws Exception {
    // The path comes from the map's size, so each call gets a new one: with only the manifest
    // stored the first is /1.zip, the next /2.zip.
    String path = "/" + files.size() + ".zip";
    files.put(path, zip);
    StringBuilder hash = new StringBuilder();
    // Upper-case hex, two digits a byte, so the hash is 64 characters; bundleSize is the zip's
    // length as a long.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(zip)) {
      hash.append(String.format("%02X", b));
    }
    return new JSObject().put("downloadUrl", url(path)).put("webVersion", version)
        .put("bundleHash", hash.toString()).put("bundleSize", (long) zip.length).put("mandatory", true);
  }

  /**
   * Downloads a one-file bundle and activates it, returning activateUpdate's answer; the bundle is
   * left unmarked as healthy.
   */
  private JSObject install(String version) throws Exception {
    assertTrue(call("downloadUpdate", update(version, zip("index.html"))).getBoolean("downloaded"));
    return call("activateUpdate");
  }

  /**
   * The updater's storage under the app's files directory; tests inspect its tmp and
   * bundles/<version> subdirectories.
   */
  private File updates(String dir) {
    return new File(activity.getFilesDir(), "seldefen_updates/" + dir);
  }

  /**
   * The key the bridge reads when it is built; null once the key has been removed.
   */
  private String serverBasePathPref() {
    return activity.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE).getString("serverBasePath", null);
  }

  @Test
  public void getStateReportsBundledVersionAndNativeVersion() throws Exception {
    // With no update installed, the current web version is the bundled one and nothing is pending.
    JSObject state = call("getState");
    assertEquals("1.0.6", state.getString("currentWebVersion"));
    assertEquals("1.0.6", state.getString("bundledWebVersion"));
    assertEquals("1.0.0", state.getString("nativeVersion"));
    assertTrue(state.getBoolean("isBundled"));
    assertFalse(state.getBoolean("hasPendingUpdate"));
  }

  @Test
  public void coldStartRollsBackUnhealthyKeepsHealthyAndResetsOnNativeUpgrade() throws Exception {
    // First round: a bundle activated but never marked healthy is dropped on the next cold start,
    // back to the bundled version and an empty base path.
    install("1.1.0");
    restart();
    JSObject state = call("getState");
    assertEquals("1.0.6", state.getString("currentWebVersion"));
    assertEquals("", activity.getBridge().getServerBasePath());

    // Second round: once marked healthy, the same version survives the restart and the bridge
    // starts from its directory.
    String path = install("1.1.0").getString("activeBundlePath");
    call("markCurrentBundleHealthy");
    restart();
    assertEquals("1.1.0", call("getState").getString("currentWebVersion"));
    assertEquals(path, activity.getBridge().getServerBasePath());

    // Third round: raising versionName through Robolectric's package manager shadow makes the next
    // start see a new native version, and it falls back to the bundled web version even though the
    // bundle was healthy.
    PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
    info.versionName = "1.1.0";
    shadowOf(activity.getPackageManager()).installPackage(info);
    restart();
    state = call("getState");
    assertEquals("1.0.6", state.getString("currentWebVersion"));
    assertEquals("1.1.0", state.getString("nativeVersion"));
    assertEquals("", activity.getBridge().getServerBasePath());
  }

  @Test
  public void checkForUpdateReturnsManifestAndSendsVersions() throws Exception {
    // Options in the URL's own query stay first and the plugin appends its parameters after them,
    // in the order asserted below.
    JSObject manifest = call("checkForUpdate", new JSObject()
        .put("manifestUrl", url("/manifest.json?app=seldefen")).put("channel", "beta"));
    assertEquals("1.1.0", manifest.getString("webVersion"));
    assertTrue(manifest.getBoolean("mandatory"));
    assertEquals("app=seldefen&platform=android&channel=beta&native_version=1.0.0&current_web_version=1.0.6",
        queries.get(0));
  }

  @Test
  public void checkForUpdateRejectsMissingUrlAndFailedRequest() {
    // An empty manifestUrl gives INVALID_ARGUMENT, while a 404 from the server gives CHECK_FAILED.
    assertEquals("INVALID_ARGUMENT", call("checkForUpdate", new JSObject().put("manifestUrl", "")).optString("code"));
    assertEquals("CHECK_FAILED", call("checkForUpdate", new JSObject().put("manifestUrl", url("/missing"))).optString("code"));
  }

  @Test
  public void downloadUpdateStoresPendingBundleAndReportsProgress() throws Exception {
    // The listener call stays open, so events gains one answer per progress event; the last must
    // report 100 percent.
    List<JSObject> events = send("addListener", new JSObject().put("eventName", "downloadProgress"));
    JSObject state = call("downloadUpdate", update("1.1.0", zip("index.html", "assets/app.js")));
    assertTrue(state.getBoolean("hasPendingUpdate"));
    assertEquals("1.1.0", state.getString("pendingWebVersion"));
    assertTrue(state.getBoolean("pendingMandatory"));
    // An entry in a subdirectory must be unpacked under bundles/<version> with its bytes
    // unchanged.
    assertArrayEquals("assets/app.js".getBytes(StandardCharsets.UTF_8),
        java.nio.file.Files.readAllBytes(updates("bundles/1.1.0/assets/app.js").toPath()));
    assertFalse(events.isEmpty());
    assertEquals(100, events.get(events.size() - 1).getInt("percent"));
  }

  @Test
  public void downloadUpdateRejectsBadMetadata() throws Exception {
    // A version holding a slash and dots, a three-character hash and a zero size are each refused
    // as INVALID_ARGUMENT.
    JSObject[] cases = {
        update("1.1/../x", zip("index.html")),
        update("1.1.0", zip("index.html")).put("bundleHash", "abc"),
        update("1.1.0", zip("index.html")).put("bundleSize", 0L),
    };
    for (JSObject options : cases) {
      assertEquals(options.toString(), "INVALID_ARGUMENT", call("downloadUpdate", options).optString("code"));
    }
  }

  @Test
  public void downloadUpdateFailsAndLeavesNothingBehind() throws Exception {
    // Each case changes one thing from a valid download: plain http, the same server under another
    // host name, another zip's hash, a size one byte too large, an entry leaving the bundle
    // directory, a backslash in a name, a native library file, and index.html only inside a
    // subfolder.
    byte[] good = zip("index.html");
    String goodUrl = update("1.1.0", good).getString("downloadUrl");
    JSObject[] cases = {
        update("1.1.0", good).put("downloadUrl", goodUrl.replace("https:", "http:")),
        update("1.1.0", good).put("downloadUrl", goodUrl.replace("app-host.example", "localhost")),
        update("1.1.0", good).put("bundleHash", update("1.1.0", zip("other.html")).getString("bundleHash")),
        update("1.1.0", good).put("bundleSize", good.length + 1L),
        update("1.1.0", zip("index.html", "../escape.js")),
        update("1.1.0", zip("index.html", "js\\app.js")),
        update("1.1.0", zip("index.html", "lib/native.so")),
        update("1.1.0", zip("app/index.html")),
    };
    for (JSObject options : cases) {
      assertEquals(options.toString(), "DOWNLOAD_FAILED", call("downloadUpdate", options).optString("code"));
      // After each failure nothing is pending and tmp and bundles are empty or absent; list()
      // gives null for a missing directory, hence the empty-array default.
      assertFalse(call("getState").getBoolean("hasPendingUpdate"));
      assertEquals(0, Objects.requireNonNullElse(updates("tmp").list(), new String[0]).length);
      assertEquals(0, Objects.requireNonNullElse(updates("bundles").list(), new String[0]).length);
    }
  }

  @Test
  public void activateUpdateAndReloadSwitchToPendingBundle() throws Exception {
    // Before any download there is nothing to activate.
    assertEquals("NO_PENDING_UPDATE", call("activateUpdate").optString("code"));

    JSObject state = install("1.1.0");
    String path = updates("bundles/1.1.0").getAbsolutePath();
    assertEquals(path, state.getString("activeBundlePath"));
    assertFalse(state.getBoolean("hasPendingUpdate"));
    assertFalse(state.getBoolean("currentBundleHealthy"));
    // Activation writes the new path to preferences at once, but the running bridge stays on the
    // bundled content, an empty path, until reload.
    assertEquals(path, serverBasePathPref());
    assertEquals("", activity.getBridge().getServerBasePath());

    // reload moves the bridge onto the activated directory, and the version it replaced becomes
    // previousWebVersion.
    call("reload");
    state = call("getState");
    assertEquals(path, activity.getBridge().getServerBasePath());
    assertEquals(path, state.getString("serverBasePath"));
    assertEquals("1.1.0", state.getString("currentWebVersion"));
    assertEquals("1.0.6", state.getString("previousWebVersion"));
  }

  @Test
  public void rollbackAndResetReturnToEarlierVersions() throws Exception {
    // 1.1.0 is marked healthy and 1.2.0 installed over it; rollback returns to 1.1.0 and updates
    // both the live bridge and the stored path.
    String first = install("1.1.0").getString("activeBundlePath");
    assertTrue(call("markCurrentBundleHealthy").getBoolean("currentBundleHealthy"));
    install("1.2.0");
    JSObject state = call("rollback");
    assertEquals("1.1.0", state.getString("currentWebVersion"));
    assertEquals(first, activity.getBridge().getServerBasePath());
    assertEquals(first, serverBasePathPref());

    // Reset clears the previous version, the bridge path and the stored key, and leaves none of
    // the listed keys in the updater's preferences.
    state = call("resetToBundledVersion");
    assertEquals("1.0.6", state.getString("currentWebVersion"));
    assertEquals("", state.getString("previousWebVersion"));
    assertEquals("", activity.getBridge().getServerBasePath());
    assertEquals(null, serverBasePathPref());
    assertTrue(Collections.disjoint(activity.getSharedPreferences("SeldeFenUpdaterState", Context.MODE_PRIVATE).getAll().keySet(),
        List.of("active_bundle_path", "previous_bundle_path", "previous_web_version", "pending_bundle_path",
            "pending_web_version", "pending_mandatory", "activation_started_at")));

    // After a reset the previous version is the bundled one, so rolling back from 1.3.0 lands on
    // bundled content with an empty path.
    install("1.3.0");
    state = call("rollback");
    assertEquals("1.0.6", state.getString("currentWebVersion"));
    assertTrue(state.getBoolean("isBundled"));
    assertEquals("", activity.getBridge().getServerBasePath());
  }

  @Test
  public void deleteOldBundlesKeepsNewestAndActive() throws Exception {
    // The active 1.1.0 is made the oldest, at 1000 ms, while 2.0.0 to 4.0.0 get 2000 to 4000 ms.
    install("1.1.0");
    updates("bundles/1.1.0").setLastModified(1000L);
    for (int version = 2; version <= 4; version++) {
      File bundle = updates("bundles/" + version + ".0.0");
      assertTrue(bundle.mkdirs() && bundle.setLastModified(version * 1000L));
    }
    // keep 2 leaves the two newest, 4.0.0 and 3.0.0, and also the active 1.1.0, which is not
    // counted among them.
    call("deleteOldBundles", new JSObject().put("keep", 2L));
    assertEquals(Set.of("1.1.0", "3.0.0", "4.0.0"), Set.of(updates("bundles").list()));
    // keep 0 here still leaves the newest, 4.0.0, besides the active bundle.
    call("deleteOldBundles", new JSObject().put("keep", 0L));
    assertEquals(Set.of("1.1.0", "4.0.0"), Set.of(updates("bundles").list()));
  }
}
