// Stand-in for the "record" Flutter plugin's RecordPlugin: audio recording serves the Dart side,
// which does not run here, so the plugin only takes part in the engine's plugin lifecycle.
package com.llfbandit.record;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class RecordPlugin implements FlutterPlugin {

    public RecordPlugin() {
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
