// Stands in for the Flutter embedding: MethodCodec. The stand-in does not encode; values pass
// as Java objects (of the kinds Flutter's standard codec carries).
package io.flutter.plugin.common;

public interface MethodCodec {}
