/*
 * Android activity that runs the Flutter UI, adding nothing to FlutterActivity.
 */
package com.belberen.assetworkx

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity() {
}
