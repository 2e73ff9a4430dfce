// Stand-in for Capacitor's Android runtime (not the real library): one call from the web layer, with
// its options, answered once through its listener (a listener's call once per event).
package com.getcapacitor;

public class PluginCall {
  /** Gets what the web layer would: the data on success, or the message and code on an error. */
  public interface Listener {
    void onResponse(boolean success, JSObject data);
  }

  private final JSObject data;
  private final Listener listener;

  public PluginCall(JSObject data, Listener listener) {
    this.data = data;
    this.listener = listener;
  }

  public JSObject getData() {
    return data;
  }

  public String getString(String name, String defaultValue) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : defaultValue;
  }

  public Boolean getBoolean(String name, Boolean defaultValue) {
    Object value = data.opt(name);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public Integer getInt(String name, Integer defaultValue) {
    Object value = data.opt(name);
    return value instanceof Number ? (Integer) ((Number) value).intValue() : defaultValue;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject result) {
    listener.onResponse(true, result);
  }

  public void reject(String message, String code) {
    reject(message, code, null);
  }

  public void reject(String message, String code, Exception exception) {
    listener.onResponse(false, new JSObject().put("message", message).put("code", code));
  }
}
