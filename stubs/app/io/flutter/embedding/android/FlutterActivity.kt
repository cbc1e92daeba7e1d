// Stand-in for Flutter's FlutterActivity: the Flutter engine is a host program that can't be had here,
// so this is a plain Activity that lets MainActivity start.
package io.flutter.embedding.android

import android.app.Activity

/**
 * An empty Activity, unlike Flutter's, which starts a Flutter engine and view.
 */
open class FlutterActivity : Activity()
