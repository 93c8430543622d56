#!/usr/bin/env bash
# Part of the Maven build (generate-sources): puts each AAR's classes.jar on the class paths (unpacked into
# target/classes, androidx.test's into target/test-classes), runs Debian's aapt over the app's res/ and every AAR's res/
# (R classes for the app's own packages and the AARs', the resource package .ap_), and writes the test_config.properties
# through which Robolectric finds that manifest and .ap_.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
aapt=$(command -v aapt || true)
if [ -z "$aapt" ] || [ ! -f "$framework" ]; then
  echo "aapt and $framework are needed: apt-get install aapt android-framework-res" >&2
  exit 1
fi
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar-unpacked"
res_args=()
packages="club.cynotor.app.content_creator:club.cynotor.app.core:club.cynotor.base:club.cynotor.imagepicker:club.cynotor.open_wechat"
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-unpacked/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    classes="$target/classes"
    case "$name" in androidx.test.*) classes="$target/test-classes" ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    touch "$dir"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
  fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
# Only when a resource, the manifest, an AAR or this script changed: fresh R sources make javac build everything again.
if [ ! -f "$target/resources.ap_" ] || [ -n "$(find "$base/src/main/AndroidManifest.xml" "$base/src/main/res" \
    "$base/src/main/assets" "$target/aar-unpacked" "$0" -newer "$target/resources.ap_" -print -quit 2>/dev/null)" ]; then
  "$aapt" package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"
fi
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=club.cynotor.app
EOF
