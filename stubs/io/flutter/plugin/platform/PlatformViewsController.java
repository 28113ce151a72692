/* Stand-in for Flutter's PlatformViewsController (the engine is not in this repo); a headless engine needs no views. */
package io.flutter.plugin.platform;

public class PlatformViewsController {
}
