#!/bin/sh
# Compiles Android resources with Debian's aapt (apt packages: aapt android-framework-res).
# Called by Maven (maven-antrun-plugin, generate-sources) with the build directory as $1,
# after antrun has unzipped the ABS aar into $1/aar/actionbarsherlock.
# Produces:
#   $T/generated-sources/r/.../R.java   for roman10.video.videotogif and com.actionbarsherlock
#   $T/resources.ap_                     binary resources apk for Robolectric
#   $T/test-classes/com/android/tools/test_config.properties  (Robolectric "build system API")
set -eu
BASEDIR=$(cd "$(dirname "$0")" && pwd)
T=${1:-$BASEDIR/target}
ABS=$T/aar/actionbarsherlock
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }
[ -d "$ABS/res" ] || { echo "$ABS/res missing (the antrun unzip of the ABS aar did not run)" >&2; exit 1; }

rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"

# -f overwrite, -m make package dirs for R.java; app res first so it overrides the library's.
aapt package -f -m \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" -S "$ABS/res" \
  --auto-add-overlay \
  --extra-packages com.actionbarsherlock \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=roman10.video.videotogif
PROPS
