#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after
# maven-dependency-plugin has copied every AAR to target/aars/<groupId>.<artifactId>.aar
# (test-scope AARs to target/test-aars/).
#
#  1. unpacks each AAR next to it and puts its classes on the class path by
#     extracting classes.jar (+ libs/*.jar) into target/classes
#     (test-scope AARs: target/test-classes);
#  2. runs Debian's aapt (v1) over src/main/res + every AAR's res/ to produce
#     target/generated-sources/r/**/R.java (app R + one R per AAR package)
#     and the compiled resource apk target/android/resources.ap_;
#  3. writes Robolectric's test_config.properties (binary resources mode).
#
# Usage: build-android.sh <basedir> <build-directory>
set -euo pipefail

BASEDIR=$(cd "${1:?basedir}" && pwd)
TARGET=${2:?build directory}
APP_PACKAGE=com.elvelix.scores
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk

# --- 0. tools --------------------------------------------------------------
if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "build-android.sh: aapt/framework-res missing, installing via apt-get" >&2
  if [ "$(id -u)" = 0 ]; then SUDO=; else SUDO=sudo; fi
  $SUDO apt-get update -q >&2
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q aapt android-framework-res >&2
fi

mkdir -p "$TARGET/classes" "$TARGET/test-classes" "$TARGET/android" \
         "$TARGET/generated-sources/r"

# --- 1. unpack AARs; their classes onto the class path --------------------------
unzip_to() { # <zip> <dir>   (unzip if present, else the JDK's jar tool)
  mkdir -p "$2"
  if command -v unzip >/dev/null 2>&1; then unzip -qo "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}
# Make AAR value resources digestible for aapt v1 (written by newer AGP):
#  - <id name="x"/>  -> <item type="id" name="x"/>
#  - <attr format="float" name="android:alpha"/> in a styleable: aapt v1 says
#    'Attribute "android:alpha" has already been defined' -> drop the format.
patch_aar_values() { # <unpacked aar dir>
  local f
  for f in "$1"/res/values*/*.xml; do
    [ -f "$f" ] || continue
    sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      "$f"
  done
}
unpack_aars() { # <dir with *.aar> <class output dir> [dir whose AARs to skip]
  local root=$1 dest=$2 skip=${3:-} aar dir jar
  [ -d "$root" ] || return 0
  for aar in "$root"/*.aar; do
    [ -f "$aar" ] || continue
    # copy-dependencies' excludeScope does not drop compile deps from the test copy
    [ -n "$skip" ] && [ -f "$skip/$(basename "$aar")" ] && continue
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip_to "$aar" "$dir"
    patch_aar_values "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip_to "$jar" "$dest"
    done
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
}
unpack_aars "$TARGET/aars" "$TARGET/classes"
unpack_aars "$TARGET/test-aars" "$TARGET/test-classes" "$TARGET/aars"

# --- 2. aapt: R.java for app + libraries, compiled resource apk ----------------
RES_ARGS=(-S "$BASEDIR/src/main/res")
EXTRA_PACKAGES=()
for aar in "$TARGET"/aars/*/; do
  manifest="$aar/AndroidManifest.xml"
  [ -f "$manifest" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n1)
  [ -n "$pkg" ] && EXTRA_PACKAGES+=("$pkg")
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    RES_ARGS+=(-S "${aar%/}/res")
  fi
done
EXTRA=$(IFS=:; echo "${EXTRA_PACKAGES[*]}")

ASSET_ARGS=()
[ -d "$BASEDIR/src/main/assets" ] && ASSET_ARGS=(-A "$BASEDIR/src/main/assets")

rm -rf "$TARGET/generated-sources/r"/*
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${RES_ARGS[@]}" \
  "${ASSET_ARGS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$TARGET/generated-sources/r" \
  -F "$TARGET/android/resources.ap_"

# --- 3. Robolectric config (binary resources) -------------------------------
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_merged_assets=$BASEDIR/src/main/assets
android_resource_apk=$TARGET/android/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
