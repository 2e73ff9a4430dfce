// Stand-in for Capacitor's Android runtime (not the real library): holds the web content's base
// path and the registered plugins, and hands each web-layer call to its plugin method.
package com.getcapacitor;

import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
  private final Map<String, Plugin> plugins = new HashMap<>();
  private String serverBasePath;

  Bridge(Context context, List<Class<? extends Plugin>> pluginClasses) throws ReflectiveOperationException {
    serverBasePath = context.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
        .getString("serverBasePath", "");
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
      plugin.bridge = this;
      plugin.context = context;
      plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
    }
  }

  public String getServerBasePath() {
    return serverBasePath;
  }

  /**
   * Only stores the path, where Capacitor also serves from it and reloads the web view.
   */
  public void setServerBasePath(String path) {
    serverBasePath = path;
  }

  public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
    Plugin plugin = plugins.get(pluginName);
    Method method = null;
    try {
      method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
    } catch (NoSuchMethodException e) {
      // Answered below as an unknown method.
    }
    if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
      call.reject("Not implemented: " + pluginName + "." + methodName, "UNIMPLEMENTED");
      return;
    }
    try {
      // Runs synchronously, where Capacitor posts calls to a background thread.
      method.invoke(plugin, call);
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new IllegalStateException(e.getCause());
    }
  }
}
