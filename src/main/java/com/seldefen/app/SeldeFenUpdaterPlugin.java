/*
 * Downloads, verifies and switches between over-the-air web bundles for a Capacitor app, keeping
 * all state in one private SharedPreferences file that both the static startup code and the plugin
 * instance methods read and write. The usual sequence is checkForUpdate, downloadUpdate (zip
 * fetched over HTTPS, size and SHA-256 checked, extracted into the app files dir and recorded as
 * pending), activateUpdate (pending becomes active, the old active becomes previous, and the new
 * one is marked unhealthy), reload, and finally markCurrentBundleHealthy from the web side.
 * prepareBeforeBridgeLoad runs at startup and rolls back any active bundle that is missing or was
 * never marked healthy. It resets everything to the bundled assets when the installed native
 * version has changed. The active bundle path is also written to a second preferences file under
 * the key serverBasePath, and pushed to the bridge when a reload or rollback happens.
 */
package com.seldefen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

@CapacitorPlugin(name = "SeldeFenUpdater")
public class SeldeFenUpdaterPlugin extends Plugin {
  private static final String PREFS = "SeldeFenUpdaterState";
  /**
   * Version reported as current whenever no downloaded bundle is active, and used as the fallback
   * when no stored version exists.
   */
  private static final String BUNDLED_WEB_VERSION = "1.0.6";
  /**
   * Counts only file entries, not directory entries, across one zip.
   */
  private static final int MAX_ZIP_FILES = 6000;
  /**
   * 200 MiB, which is 209,715,200 bytes, summed over every extracted file rather than checked per
   * entry.
   */
  private static final long MAX_EXPANDED_BYTES = 200L * 1024L * 1024L;
  /**
   * Compared against the lowercased text after the last dot of an entry name, so "lib/x.SO" is
   * rejected as "so".
   */
  private static final Set<String> BLOCKED_EXTENSIONS = new HashSet<>(Arrays.asList(
      "apk", "aab", "dex", "jar", "class", "so", "aar", "gradle", "keystore", "jks"
  ));

  /**
   * Needs only a Context, so it does not depend on a bridge or plugin instance. The first run
   * stores the native version, and because the stored version is then empty, no reset is
   * triggered. Later runs compare the stored and current versions: for example, a stored "2.0"
   * with an installed "2.1" wipes all bundle state back to bundled.
   */
  public static void prepareBeforeBridgeLoad(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    String currentVersion = getNativeVersion(context);
    String lastVersion = prefs.getString("last_native_version", "");
    // A changed native version discards any downloaded web bundle state.
    if (!lastVersion.isEmpty() && !lastVersion.equals(currentVersion)) {
      resetStateToBundled(context, editor);
      editor.putString("last_native_version", currentVersion);
      editor.apply();
      return;
    }

    editor.putString("last_native_version", currentVersion);
    String activePath = prefs.getString("active_bundle_path", "");
    // The default of true and a start time of 0 mean no activation is waiting for confirmation, so
    // a fresh install never rolls back.
    boolean currentHealthy = prefs.getBoolean("current_bundle_healthy", true);
    long activationStartedAt = prefs.getLong("activation_started_at", 0L);
    if (!activePath.isEmpty()) {
      File activeRoot = new File(activePath);
      // Roll back when the bundle is gone or its activation was never marked healthy.
      if (!hasIndexHtml(activeRoot) || (!currentHealthy && activationStartedAt > 0L)) {
        // rollbackState reads the committed preferences, so it sees the previous_* keys as they
        // were before this editor's pending edits.
        rollbackState(context, editor);
      } else {
        // Rewrites the mirrored path so that the second preferences file agrees with the
        // active_bundle_path stored here.
        persistCapacitorServerBasePath(context, activePath);
      }
    } else {
      clearCapacitorServerBasePath(context);
    }
    // One apply commits the native version together with any rollback edits.
    editor.apply();
  }

  @PluginMethod
  public void getState(PluginCall call) {
    call.resolve(buildState());
  }

  @PluginMethod
  public void checkForUpdate(PluginCall call) {
    String manifestUrl = call.getString("manifestUrl", "");
    if (manifestUrl.isEmpty()) {
      call.reject("manifestUrl is required", "INVALID_ARGUMENT");
      return;
    }

    // Network work runs through the plugin's execute helper instead of on the calling thread.
    execute(() -> {
      try {
        String channel = call.getString("channel", "production");
        // When the caller passes no version, the stored current version is sent, or the bundled
        // one if none is stored.
        String currentWebVersion = call.getString("currentWebVersion", getCurrentWebVersion());
        String requestUrl = appendManifestQuery(
            manifestUrl,
            "android",
            channel,
            getNativeVersion(getContext()),
            currentWebVersion
        );
        String response = readHttpText(requestUrl);
        // The response must be a JSON object; parse errors and HTTP failures both end in
        // CHECK_FAILED.
        JSONObject json = new JSONObject(response);
        call.resolve(JSObject.fromJSONObject(json));
      } catch (Exception e) {
        call.reject("Failed to check for update", "CHECK_FAILED", e);
      }
    });
  }

  @PluginMethod
  public void downloadUpdate(PluginCall call) {
    String downloadUrl = call.getString("downloadUrl", "");
    // An invalid version becomes "", which the check below rejects. This also limits the directory
    // name built from it to digits, dots and suffix characters.
    String webVersion = sanitizeVersion(call.getString("webVersion", ""));
    // Lowercased so it compares equal to the lowercase hex produced by toHex.
    String bundleHash = call.getString("bundleHash", "").toLowerCase(Locale.US);
    long bundleSize = call.getData().optLong("bundleSize", 0L);
    boolean mandatory = call.getBoolean("mandatory", false);

    // After lowercasing, the hash must be exactly 64 hex characters, the length of a SHA-256
    // digest.
    if (downloadUrl.isEmpty() || webVersion.isEmpty() || !bundleHash.matches("^[a-f0-9]{64}$") || bundleSize <= 0) {
      call.reject("Invalid update metadata", "INVALID_ARGUMENT");
      return;
    }

    execute(() -> {
      // Declared outside the try block so that the catch block can remove partial files;
      // deleteRecursive ignores null.
      File zipFile = null;
      File extractDir = null;
      try {
        URL url = new URL(downloadUrl);
        if (!isAllowedDownloadUrl(url)) {
          throw new IOException("Download URL is not allowed");
        }

        File root = updatesRoot(getContext());
        File tmpDir = new File(root, "tmp");
        File bundlesDir = new File(root, "bundles");
        ensureDir(tmpDir);
        ensureDir(bundlesDir);

        // The random suffix keeps two downloads of the same version from sharing temporary paths.
        String id = UUID.randomUUID().toString();
        zipFile = new File(tmpDir, webVersion + "-" + id + ".zip");
        extractDir = new File(tmpDir, webVersion + "-" + id);

        // The download aborts as soon as it exceeds bundleSize, so the check below only has to
        // catch a short download.
        DownloadResult result = downloadZip(url, zipFile, bundleSize);
        if (!bundleHash.equals(result.sha256)) {
          throw new IOException("Downloaded bundle hash mismatch");
        }
        if (bundleSize != result.bytes) {
          throw new IOException("Downloaded bundle size mismatch");
        }

        // Extraction goes into the temporary directory first, so a rejected zip never touches the
        // bundles directory.
        validateAndExtractZip(zipFile, extractDir);
        File finalDir = new File(bundlesDir, webVersion);
        // Any existing directory for this version is removed before the move, so the rename has no
        // target in the way.
        deleteRecursive(finalDir);
        moveDirectory(extractDir, finalDir);
        deleteRecursive(zipFile);

        // Pending state is written only after the files are in place, and it replaces any earlier
        // pending update.
        SharedPreferences prefs = getPrefs();
        prefs.edit()
            .putString("pending_web_version", webVersion)
            .putString("pending_bundle_path", finalDir.getAbsolutePath())
            .putBoolean("pending_mandatory", mandatory)
            .putLong("pending_downloaded_at", System.currentTimeMillis())
            .apply();

        JSObject state = buildState();
        state.put("downloaded", true);
        call.resolve(state);
      } catch (Exception e) {
        deleteRecursive(zipFile);
        deleteRecursive(extractDir);
        call.reject("Failed to download update", "DOWNLOAD_FAILED", e);
      }
    });
  }

  @PluginMethod
  public void activateUpdate(PluginCall call) {
    SharedPreferences prefs = getPrefs();
    String pendingPath = prefs.getString("pending_bundle_path", "");
    String pendingVersion = prefs.getString("pending_web_version", "");
    // The pending directory must still contain index.html. Otherwise the pending keys are left as
    // they are and the call is rejected.
    if (pendingPath.isEmpty() || pendingVersion.isEmpty() || !hasIndexHtml(new File(pendingPath))) {
      call.reject("No valid pending update", "NO_PENDING_UPDATE");
      return;
    }

    // An empty previousPath means the bundled assets were active, and a later rollback will then
    // reset to bundled.
    String previousPath = prefs.getString("active_bundle_path", "");
    String previousVersion = prefs.getString("current_web_version", BUNDLED_WEB_VERSION);
    prefs.edit()
        .putString("previous_bundle_path", previousPath)
        .putString("previous_web_version", previousVersion)
        .putString("active_bundle_path", pendingPath)
        .putString("current_web_version", pendingVersion)
        .putBoolean("current_bundle_healthy", false)
        .putLong("activation_started_at", System.currentTimeMillis())
        .remove("pending_bundle_path")
        .remove("pending_web_version")
        .remove("pending_mandatory")
        .apply();
    // Only the stored paths change here; the bridge keeps serving the old files until reload is
    // called.
    persistCapacitorServerBasePath(getContext(), pendingPath);

    call.resolve(buildState());
  }

  @PluginMethod
  public void reload(PluginCall call) {
    String activePath = getPrefs().getString("active_bundle_path", "");
    // An empty stored path is passed through as "", the same value resetToBundledVersion uses for
    // bundled assets.
    getBridge().setServerBasePath(activePath);
    call.resolve();
  }

  @PluginMethod
  public void markCurrentBundleHealthy(PluginCall call) {
    // Removing the start time is what stops the startup rollback check, whatever the health flag
    // says.
    getPrefs().edit()
        .putBoolean("current_bundle_healthy", true)
        .remove("activation_started_at")
        .apply();
    call.resolve(buildState());
  }

  @PluginMethod
  public void rollback(PluginCall call) {
    SharedPreferences.Editor editor = getPrefs().edit();
    // Edits must be applied before reloadBridgeFromState, because that method reads the committed
    // active_bundle_path.
    rollbackState(getContext(), editor);
    editor.apply();
    reloadBridgeFromState();
    call.resolve(buildState());
  }

  @PluginMethod
  public void resetToBundledVersion(PluginCall call) {
    // resetStateToBundled returns the same editor, so its removals are committed by this apply.
    resetStateToBundled(getContext(), getPrefs().edit()).apply();
    getBridge().setServerBasePath("");
    call.resolve(buildState());
  }

  @PluginMethod
  public void deleteOldBundles(PluginCall call) {
    int keep = call.getInt("keep", 2);
    // Values below 1 are raised to 1, so for example keep=0 still leaves one bundle.
    deleteOldBundlesInternal(getContext(), getPrefs(), Math.max(1, keep));
    call.resolve(buildState());
  }

  /**
   * Builds a snapshot of the stored state for the web side. Each call reads the preferences fresh,
   * so it reflects every edit applied before it.
   */
  private JSObject buildState() {
    SharedPreferences prefs = getPrefs();
    JSObject result = new JSObject();
    String currentWebVersion = prefs.getString("current_web_version", BUNDLED_WEB_VERSION);
    String activePath = prefs.getString("active_bundle_path", "");
    String pendingWebVersion = prefs.getString("pending_web_version", "");

    result.put("native", true);
    result.put("platform", "android");
    result.put("nativeVersion", getNativeVersion(getContext()));
    result.put("bundledWebVersion", BUNDLED_WEB_VERSION);
    result.put("currentWebVersion", currentWebVersion);
    result.put("activeBundlePath", activePath);
    result.put("isBundled", activePath.isEmpty());
    result.put("currentBundleHealthy", prefs.getBoolean("current_bundle_healthy", true));
    result.put("pendingWebVersion", pendingWebVersion);
    result.put("pendingMandatory", prefs.getBoolean("pending_mandatory", false));
    result.put("hasPendingUpdate", !pendingWebVersion.isEmpty());
    result.put("previousWebVersion", prefs.getString("previous_web_version", ""));
    // Falls back to the stored active path when no bridge is attached.
    result.put("serverBasePath", getBridge() != null ? getBridge().getServerBasePath() : activePath);
    return result;
  }

  private String getCurrentWebVersion() {
    return getPrefs().getString("current_web_version", BUNDLED_WEB_VERSION);
  }

  private SharedPreferences getPrefs() {
    return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * The mirrored path is cleared at once through its own apply, while the editor's changes wait
   * for the caller's apply. Bundle files on disk are left in place.
   */
  private static SharedPreferences.Editor resetStateToBundled(Context context, SharedPreferences.Editor editor) {
    clearCapacitorServerBasePath(context);
    editor.putString("current_web_version", BUNDLED_WEB_VERSION)
        .putBoolean("current_bundle_healthy", true)
        .remove("active_bundle_path")
        .remove("previous_bundle_path")
        .remove("previous_web_version")
        .remove("pending_bundle_path")
        .remove("pending_web_version")
        .remove("pending_mandatory")
        .remove("activation_started_at");
    return editor;
  }

  /**
   * Restores the previous bundle only if its index.html still exists, and otherwise resets to
   * bundled. The previous_* keys are left as they are, and an empty previous version falls back to
   * the bundled one.
   */
  private static void rollbackState(Context context, SharedPreferences.Editor editor) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String previousPath = prefs.getString("previous_bundle_path", "");
    String previousVersion = prefs.getString("previous_web_version", "");
    if (!previousPath.isEmpty() && hasIndexHtml(new File(previousPath))) {
      editor.putString("active_bundle_path", previousPath)
          .putString("current_web_version", previousVersion.isEmpty() ? BUNDLED_WEB_VERSION : previousVersion)
          .putBoolean("current_bundle_healthy", true)
          .remove("activation_started_at");
      persistCapacitorServerBasePath(context, previousPath);
    } else {
      resetStateToBundled(context, editor);
    }
  }

  private void reloadBridgeFromState() {
    String activePath = getPrefs().getString("active_bundle_path", "");
    getBridge().setServerBasePath(activePath);
  }

  /**
   * Writes the path to a separate preferences file under the key serverBasePath, apart from this
   * plugin's own state file.
   */
  private static void persistCapacitorServerBasePath(Context context, String path) {
    context.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
        .edit()
        .putString("serverBasePath", path)
        .apply();
  }

  private static void clearCapacitorServerBasePath(Context context) {
    context.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
        .edit()
        .remove("serverBasePath")
        .apply();
  }

  /**
   * Lives under the app's internal files dir and holds the tmp and bundles subdirectories.
   */
  private static File updatesRoot(Context context) {
    return new File(context.getFilesDir(), "seldefen_updates");
  }

  /**
   * Throws only when the path does not exist and mkdirs fails.
   */
  private static void ensureDir(File dir) throws IOException {
    if (!dir.exists() && !dir.mkdirs()) {
      throw new IOException("Unable to create directory: " + dir.getAbsolutePath());
    }
  }

  private static boolean hasIndexHtml(File dir) {
    return dir != null && new File(dir, "index.html").isFile();
  }

  /**
   * Accepts 2 to 4 numeric parts with an optional suffix starting with - or +. For example "1.0.6"
   * and "1.0.6+build.7" pass, while "v1.0" and "1" become "".
   */
  private static String sanitizeVersion(String value) {
    return value != null && value.matches("^\\d+(\\.\\d+){1,3}([-+][A-Za-z0-9.-]+)?$") ? value : "";
  }

  /**
   * Requires the https scheme and one of two exact hosts, compared in lowercase; the port and path
   * are not checked.
   */
  private static boolean isAllowedDownloadUrl(URL url) {
    String protocol = url.getProtocol() == null ? "" : url.getProtocol().toLowerCase(Locale.US);
    String host = url.getHost() == null ? "" : url.getHost().toLowerCase(Locale.US);
    return "https".equals(protocol) && ("app-host.example".equals(host) || "www.app-host.example".equals(host));
  }

  private DownloadResult downloadZip(URL url, File target, long expectedBytes) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      // With redirects off, a 3xx response falls into the non-2xx branch and fails.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(45000);
      int code = connection.getResponseCode();
      if (code < 200 || code >= 300) {
        throw new IOException("HTTP " + code);
      }
      String contentType = connection.getContentType();
      // A missing content type is accepted; any other type must contain application/zip.
      if (contentType != null && !contentType.toLowerCase(Locale.US).contains("application/zip")) {
        throw new IOException("Unexpected content type: " + contentType);
      }

      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long total = 0;
      byte[] buffer = new byte[128 * 1024];
      try (InputStream input = connection.getInputStream();
           FileOutputStream output = new FileOutputStream(target)) {
        int read;
        while ((read = input.read(buffer)) != -1) {
          total += read;
          // Checked before writing, so at most one buffer past the expected size is ever read.
          if (total > expectedBytes) {
            throw new IOException("Downloaded more bytes than expected");
          }
          digest.update(buffer, 0, read);
          output.write(buffer, 0, read);
          JSObject progress = new JSObject();
          progress.put("bytes", total);
          progress.put("totalBytes", expectedBytes);
          // Sends one progress event per chunk. For example, 50 of 200 bytes gives 25, and the
          // value is capped at 100.
          progress.put("percent", Math.min(100, Math.round((total * 100.0) / expectedBytes)));
          notifyListeners("downloadProgress", progress);
        }
      }
      return new DownloadResult(total, toHex(digest.digest()));
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Streams every entry into destination while enforcing name rules, path containment, the file
   * count and the total size. Any failure throws, leaving partial output for the caller to delete.
   */
  private static void validateAndExtractZip(File zipFile, File destination) throws IOException {
    ensureDir(destination);
    int fileCount = 0;
    long totalExpanded = 0;
    boolean hasIndex = false;
    // The trailing separator stops a sibling such as "/x/abc-evil" from passing as a prefix of
    // "/x/abc".
    String canonicalDestination = destination.getCanonicalPath() + File.separator;

    try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
      ZipEntry entry;
      byte[] buffer = new byte[128 * 1024];
      while ((entry = zip.getNextEntry()) != null) {
        String name = entry.getName();
        if (!isAllowedZipEntry(name)) {
          throw new IOException("Unsafe ZIP entry: " + name);
        }

        // Reject entries that resolve outside the destination directory.
        File output = new File(destination, name);
        String canonicalOutput = output.getCanonicalPath();
        if (!canonicalOutput.startsWith(canonicalDestination)) {
          throw new IOException("ZIP entry escapes destination: " + name);
        }

        if (entry.isDirectory()) {
          ensureDir(output);
          continue;
        }

        fileCount += 1;
        if (fileCount > MAX_ZIP_FILES) {
          throw new IOException("Too many files in ZIP");
        }

        File parent = output.getParentFile();
        if (parent != null) {
          ensureDir(parent);
        }

        try (FileOutputStream fileOutput = new FileOutputStream(output)) {
          int read;
          while ((read = zip.read(buffer)) != -1) {
            totalExpanded += read;
            if (totalExpanded > MAX_EXPANDED_BYTES) {
              throw new IOException("Expanded ZIP is too large");
            }
            fileOutput.write(buffer, 0, read);
          }
        }

        // Only an entry named exactly "index.html" counts; for example "assets/index.html" does
        // not set hasIndex.
        if ("index.html".equals(name)) {
          hasIndex = true;
        }
      }
    }

    // Both the root entry and the file on disk must be present.
    if (!hasIndex || !hasIndexHtml(destination)) {
      throw new IOException("Bundle is missing root index.html");
    }
  }

  /**
   * Rejects empty names, names with backslashes (detected because normalizing changes them),
   * absolute paths, parent references such as "a/../b", and blocked extensions.
   */
  private static boolean isAllowedZipEntry(String name) {
    if (name == null || name.trim().isEmpty()) return false;
    String normalized = name.replace('\\', '/');
    if (!normalized.equals(name)) return false;
    if (normalized.startsWith("/") || normalized.contains("../") || normalized.contains("/..")) {
      return false;
    }

    String lower = normalized.toLowerCase(Locale.US);
    int dotIndex = lower.lastIndexOf('.');
    if (dotIndex > -1) {
      String extension = lower.substring(dotIndex + 1);
      if (BLOCKED_EXTENSIONS.contains(extension)) {
        return false;
      }
    }
    return true;
  }

  private static String appendManifestQuery(
      String manifestUrl,
      String platform,
      String channel,
      String nativeVersion,
      String currentWebVersion
  ) throws Exception {
    String separator = manifestUrl.contains("?") ? "&" : "?";
    return manifestUrl +
        separator + "platform=" + urlEncode(platform) +
        "&channel=" + urlEncode(channel) +
        "&native_version=" + urlEncode(nativeVersion) +
        "&current_web_version=" + urlEncode(currentWebVersion);
  }

  /**
   * Buffers the whole body in memory and decodes it as UTF-8; redirects are not followed, so a 3xx
   * response throws.
   */
  private static String readHttpText(String url) throws Exception {
    URL parsed = new URL(url);
    HttpURLConnection connection = (HttpURLConnection) parsed.openConnection();
    connection.setConnectTimeout(12000);
    connection.setReadTimeout(20000);
    connection.setInstanceFollowRedirects(false);
    try {
      int code = connection.getResponseCode();
      if (code < 200 || code >= 300) {
        throw new IOException("HTTP " + code);
      }
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      try (InputStream input = connection.getInputStream()) {
        int read;
        while ((read = input.read(buffer)) != -1) {
          output.write(buffer, 0, read);
        }
      }
      return output.toString("UTF-8");
    } finally {
      connection.disconnect();
    }
  }

  private static String urlEncode(String value) throws Exception {
    return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
  }

  private static String getNativeVersion(Context context) {
    try {
      PackageManager pm = context.getPackageManager();
      PackageInfo info;
      // API 33 and later use the PackageInfoFlags overload. Any failure yields "0.0.0", which
      // prepareBeforeBridgeLoad compares like any other version.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        info = pm.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0));
      } else {
        info = pm.getPackageInfo(context.getPackageName(), 0);
      }
      return info.versionName != null ? info.versionName : "0.0.0";
    } catch (Exception e) {
      return "0.0.0";
    }
  }

  /**
   * Produces two lowercase hex digits per byte, so a 32-byte SHA-256 digest gives the 64
   * characters that downloadUpdate expects.
   */
  private static String toHex(byte[] bytes) {
    StringBuilder result = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      result.append(String.format(Locale.US, "%02x", b));
    }
    return result.toString();
  }

  /**
   * Bundles in use are matched by absolute path and count against keep. For example, with keep 2,
   * an active newest A, a previous B and an older C, both A and B are kept and C is deleted.
   */
  private static void deleteOldBundlesInternal(Context context, SharedPreferences prefs, int keep) {
    File bundlesDir = new File(updatesRoot(context), "bundles");
    File[] bundles = bundlesDir.listFiles(File::isDirectory);
    // Does nothing when the directory is missing or holds no more directories than keep.
    if (bundles == null || bundles.length <= keep) return;

    String activePath = prefs.getString("active_bundle_path", "");
    String pendingPath = prefs.getString("pending_bundle_path", "");
    String previousPath = prefs.getString("previous_bundle_path", "");
    // Newest first; bundles in use always count towards the kept ones.
    Arrays.sort(bundles, (left, right) -> Long.compare(right.lastModified(), left.lastModified()));
    int kept = 0;
    for (File bundle : bundles) {
      String path = bundle.getAbsolutePath();
      boolean protectedPath = path.equals(activePath) || path.equals(pendingPath) || path.equals(previousPath);
      if (protectedPath || kept < keep) {
        kept += 1;
        continue;
      }
      deleteRecursive(bundle);
    }
  }

  /**
   * Deletes children before their parent; a failed delete is silently ignored.
   */
  private static void deleteRecursive(File fileOrDirectory) {
    if (fileOrDirectory == null || !fileOrDirectory.exists()) return;
    if (fileOrDirectory.isDirectory()) {
      File[] children = fileOrDirectory.listFiles();
      if (children != null) {
        for (File child : children) {
          deleteRecursive(child);
        }
      }
    }
    fileOrDirectory.delete();
  }

  /**
   * Rename is tried first. If it fails, the tree is copied and the source removed, and a failed
   * copy throws with the source left in place.
   */
  private static void moveDirectory(File source, File target) throws IOException {
    if (source.renameTo(target)) return;
    copyDirectory(source, target);
    deleteRecursive(source);
  }

  /**
   * Recurses through directories, creating each target directory, and copies files in 128 KiB
   * chunks.
   */
  private static void copyDirectory(File source, File target) throws IOException {
    if (source.isDirectory()) {
      ensureDir(target);
      File[] children = source.listFiles();
      if (children == null) return;
      for (File child : children) {
        copyDirectory(child, new File(target, child.getName()));
      }
      return;
    }

    File parent = target.getParentFile();
    if (parent != null) ensureDir(parent);
    byte[] buffer = new byte[128 * 1024];
    try (FileInputStream input = new FileInputStream(source);
         FileOutputStream output = new FileOutputStream(target)) {
      int read;
      while ((read = input.read(buffer)) != -1) {
        output.write(buffer, 0, read);
      }
    }
  }

  /**
   * Holds the byte count and lowercase hex SHA-256 of one download, compared by downloadUpdate
   * against the expected metadata.
   */
  private static class DownloadResult {
    final long bytes;
    final String sha256;

    DownloadResult(long bytes, String sha256) {
      this.bytes = bytes;
      this.sha256 = sha256;
    }
  }
}
