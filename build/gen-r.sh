#!/bin/bash
# Generates R.java for im.crisp.client and every library package, and the resource APK that
# Robolectric loads, with Debian's aapt (apt packages aapt and android-framework-res).
# Reads target/runtime-classpath.txt (Maven writes it at initialize); every jar there with an .aar
# beside it (see build/aar-as-jar.sh) adds the AAR's res/ and manifest entries. Run by Maven at
# generate-sources, or by hand.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
GEN=$T/generated-sources/r
TRES=$T/generated-test-resources/com/android/tools
rm -rf "$T/aar" "$GEN" && mkdir -p "$T/aar" "$GEN" "$TRES"
res=() pkgs=() manifests=()
for jar in $(tr ':' '\n' < "$T/runtime-classpath.txt"); do
  aar=${jar%.jar}.aar
  [ "$jar" != "$aar" ] && [ -f "$aar" ] || continue
  d=$T/aar/$(basename "${jar%.jar}")
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || true
  [ -f "$d/AndroidManifest.xml" ] && manifests+=("$d/AndroidManifest.xml")
  [ -s "$d/R.txt" ] || [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
python3 build/aar-res-prep.py "$T"/aar/*
# The manifest as an app merges it (${applicationId}: the test app is im.crisp.client).
python3 build/merge-manifest.py im.crisp.client "$T/AndroidManifest.xml" src/main/AndroidManifest.xml "${manifests[@]}"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$T/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$GEN" -F "$T/resources.ap_" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
cat > "$TRES/test_config.properties" <<EOP
android_merged_manifest=$T/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=im.crisp.client
EOP
