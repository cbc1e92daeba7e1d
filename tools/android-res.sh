#!/usr/bin/env bash
# Explodes every AAR listed in target/aar-classpath.txt, puts their
# classes.jar (and libs/*.jar) into target/classes, compiles app + AAR resources with
# aapt v1 into target/app.ap_ plus R.java for the app and each AAR package, and writes
# Robolectric's com/android/tools/test_config.properties into target/test-classes.
set -euo pipefail
BASEDIR=$1; BUILD=$2; APP_PKG=$3; shift 3
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "android-res.sh: aapt not found (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing (apt-get install -y android-framework-res)" >&2; exit 1; }

# unzip is much faster than one JVM per `jar xf`; fall back to jar when unzip is absent
if command -v unzip >/dev/null; then x() { unzip -qo "$1" -d "$2"; }; else x() { (cd "$2" && jar xf "$1"); }; fi
AAR_LIST=$BUILD/aar-classpath.txt; EXPLODED=$BUILD/aar-exploded; CLASSES=$BUILD/classes
GEN=$BUILD/generated-sources/r; APK=$BUILD/app.ap_
# target/classes is wiped too: stale library classes from an earlier dependency set must not linger
rm -rf "$EXPLODED" "$GEN" "$APK" "$CLASSES"; mkdir -p "$EXPLODED" "$GEN" "$CLASSES" "$BUILD/test-classes/com/android/tools"

# further arguments: packages of the project's own code that import an R of their own
RES_ARGS=(); PKGS=("$@")
shopt -s nullglob
# aar-classpath.txt: written by dependency:build-classpath (includeTypes=aar), in Maven's
# dependency order, so resources of nearer (higher-level) libraries take precedence.
IFS=: read -r -a AARS < "$AAR_LIST" || true   # file has no trailing newline
i=0
for aar in "${AARS[@]}"; do
  i=$((i+1))
  name=$(basename "$aar" .aar); d=$EXPLODED/$i-$name
  mkdir -p "$d"; x "$aar" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] || continue; x "$j" "$CLASSES"; done
  rm -rf "$CLASSES/META-INF/MANIFEST.MF"
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && PKGS+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt2-only syntax that aapt v1 rejects: <id name="x"/>  ->  <item name="x" type="id"/>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    # androidx.core >= 1.7 declares android:lStar (API 31) in styleable ColorStateListItem; the API-29
    # framework-res lacks it ("unable to find attribute android:lStar"): drop it here, alias its R field below.
    # (No-op for core <= 1.6.0.)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
    RES_ARGS+=(-S "$d/res")
  fi
done

ASSET_ARGS=(); [ -d "$BASEDIR/src/main/assets" ] && ASSET_ARGS=(-A "$BASEDIR/src/main/assets")
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
"$AAPT" package -f -m --auto-add-overlay --non-constant-id \
  -M "$BASEDIR/src/main/AndroidManifest.xml" -S "$BASEDIR/src/main/res" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" -J "$GEN" -F "$APK" --extra-packages "$EXTRA"

# core >= 1.7 reads R.styleable.ColorStateListItem_android_lStar (NoSuchFieldError without it):
# alias it to the index of the library's own ColorStateListItem_lStar.
for r in $(grep -rl 'int ColorStateListItem_lStar = ' "$GEN" || true); do
  sed -i -E 's#^([[:space:]]*)public static int ColorStateListItem_lStar = ([0-9]+);#&\n\1public static int ColorStateListItem_android_lStar = \2;#' "$r"
done

cat > "$BUILD/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_merged_assets=$BASEDIR/src/main/assets
android_resource_apk=$APK
android_custom_package=$APP_PKG
PROPS
echo "android-res.sh: ${#PKGS[@]} AARs, R for $APP_PKG + $EXTRA"
