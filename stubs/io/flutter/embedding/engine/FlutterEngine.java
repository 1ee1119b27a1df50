// Stand-in for the Flutter embedding's FlutterEngine: a host that is not rebuilt here. It owns an
// in-process DartExecutor (the messenger), the plugins added to it and a NavigationChannel.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.systemchannels.NavigationChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FlutterEngine {

    private final Context applicationContext;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final NavigationChannel navigationChannel = new NavigationChannel();
    private final Plugins plugins;

    public FlutterEngine(Context context) {
        this.applicationContext = context == null ? null : context.getApplicationContext();
        this.plugins = new Plugins();
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public NavigationChannel getNavigationChannel() {
        return navigationChannel;
    }

    /** Detaches every plugin. */
    public void destroy() {
        // Only the plugins are detached here. The Flutter engine's destroy also stops its Dart
        // executor and releases its native side.
        plugins.removeAll();
    }

    private final class Plugins implements PluginRegistry {
        private final Map<Class<?>, FlutterPlugin> added = new LinkedHashMap<>();
        private final FlutterPlugin.FlutterPluginBinding binding =
                new FlutterPlugin.FlutterPluginBinding(applicationContext, dartExecutor);

        @Override
        public void add(FlutterPlugin plugin) {
            synchronized (added) {
                if (added.containsKey(plugin.getClass())) {
                    return;
                }
                added.put(plugin.getClass(), plugin);
            }
            plugin.onAttachedToEngine(binding);
        }

        void removeAll() {
            List<FlutterPlugin> toDetach;
            synchronized (added) {
                toDetach = new ArrayList<>(added.values());
                added.clear();
            }
            for (FlutterPlugin plugin : toDetach) {
                plugin.onDetachedFromEngine(binding);
            }
        }
    }
}
