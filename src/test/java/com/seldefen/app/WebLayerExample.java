package com.seldefen.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the web layer: runs the app under Robolectric and sends it the calls in the file named by
 * -Dcalls, one a line as {@code <method> <JSON options>}, or {@code restart} for a cold start.
 * Every answer and listener event is printed. Started by the README's command, not by mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class WebLayerExample {
  @Test
  public void run() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      line = line.trim();
      // Blank lines and lines starting with # are skipped.
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      System.out.println("> " + line);
      if (line.equals("restart")) {
        // The old activity is finished first, so the new one starts cold and rereads stored state.
        activity.finish();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        continue;
      }
      // Splits at the first space only, so the JSON may hold spaces; no JSON means empty options.
      String[] parts = line.split(" ", 2);
      JSObject options = JSObject.fromJSONObject(new JSONObject(parts.length > 1 ? parts[1] : "{}"));
      activity.getBridge().callPluginMethod("SeldeFenUpdater", parts[0], new PluginCall(options,
          (success, data) -> System.out.println((success ? "  ok " : "  error ") + data)));
    }
  }
}
