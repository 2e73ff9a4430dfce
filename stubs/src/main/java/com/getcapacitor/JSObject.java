// Stand-in for Capacitor's Android runtime (not the real library): a JSONObject whose put chains and
// throws no checked exception.
package com.getcapacitor;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
  public static JSObject fromJSONObject(JSONObject json) throws JSONException {
    JSObject result = new JSObject();
    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      String key = keys.next();
      result.put(key, json.get(key));
    }
    return result;
  }

  @Override
  public JSObject put(String name, boolean value) {
    return put(name, (Object) value);
  }

  @Override
  public JSObject put(String name, long value) {
    return put(name, (Object) value);
  }

  @Override
  public JSObject put(String name, Object value) {
    try {
      super.put(name, value);
      return this;
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
