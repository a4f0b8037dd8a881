// Stands in for the Flutter embedding: StandardMethodCodec (INSTANCE only).
package io.flutter.plugin.common;

public final class StandardMethodCodec implements MethodCodec {
  public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

  private StandardMethodCodec() {}
}
