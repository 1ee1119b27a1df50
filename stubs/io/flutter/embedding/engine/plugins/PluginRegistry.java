// Stand-in for the Flutter embedding's engine PluginRegistry: the plugins added to an engine.
package io.flutter.embedding.engine.plugins;

/**
 * Only add is declared; the Flutter interface also has has, get, remove and removeAll.
 */
public interface PluginRegistry {

    /** Keeps the plugin and attaches it to the engine; a second plugin of the same class is ignored. */
    void add(FlutterPlugin plugin);
}
