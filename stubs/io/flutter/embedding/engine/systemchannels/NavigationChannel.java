// Stand-in for the Flutter embedding's NavigationChannel: no Dart router runs here, so the
// initial route is only recorded.
package io.flutter.embedding.engine.systemchannels;

public class NavigationChannel {

    private volatile String initialRoute;

    public void setInitialRoute(String initialRoute) {
        // The route is only stored, never sent; the Flutter channel sends it to Dart as a
        // setInitialRoute method call.
        this.initialRoute = initialRoute;
    }
}
