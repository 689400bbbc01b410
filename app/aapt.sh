#!/usr/bin/env bash
# Debian's aapt (v1) makes R for the manifest package, for the app's second package and for each
# library package with resources, and the resource apk that Robolectric reads through
# com/android/tools/test_config.properties.
set -euo pipefail
root=$(cd "$1" && pwd)
target=$2
libs=$root/libs/target
res=(-S "$root/src/main/res")
for dir in "$libs"/res/*; do res+=(-S "$dir"); done
packages=$(paste -sd: "$libs/res-packages.txt"):com.renvorio.android.arziroqrplus
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
  -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.melletra.android.st
PROPS
