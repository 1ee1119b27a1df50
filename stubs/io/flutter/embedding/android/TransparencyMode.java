// Stand-in for the Flutter embedding's TransparencyMode: whether the Flutter view is drawn
// opaque or see-through.
package io.flutter.embedding.android;

public enum TransparencyMode {
    opaque,
    transparent
}
