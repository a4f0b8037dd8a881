// Stands in for the Flutter embedding: MethodCall.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
  public final String method;
  /** May be null. */
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    if (method == null) throw new NullPointerException("method");
    this.method = method;
    this.arguments = arguments;
  }

  /** The value under key when the arguments are a map; null when there are no arguments. */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    if (arguments == null) return null;
    if (arguments instanceof Map) return (T) ((Map<?, ?>) arguments).get(key);
    throw new ClassCastException("arguments are not a map: " + arguments.getClass().getName());
  }
}
