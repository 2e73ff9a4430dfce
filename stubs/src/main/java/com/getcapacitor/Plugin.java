// Stand-in for Capacitor's Android runtime (not the real library): the base of a plugin, with the
// bridge and context it was created with, and the listeners the web layer added.
package com.getcapacitor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
  private final Map<String, List<PluginCall>> listeners = new HashMap<>();
  Bridge bridge;
  Context context;

  public Context getContext() {
    return context;
  }

  public Bridge getBridge() {
    return bridge;
  }

  /**
   * Runs inline; Capacitor queues it on another thread.
   */
  public void execute(Runnable task) {
    task.run();
  }

  protected void notifyListeners(String eventName, JSObject data) {
    for (PluginCall call : listeners.getOrDefault(eventName, List.of())) {
      call.resolve(data);
    }
  }

  @PluginMethod
  public void addListener(PluginCall call) {
    listeners.computeIfAbsent(call.getString("eventName", ""), name -> new ArrayList<>()).add(call);
  }
}
