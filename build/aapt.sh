#!/usr/bin/env bash
# Unpacks each AAR that Maven resolved (listed in target/aars.txt): its classes.jar goes onto the
# class path (target/classes), its res/ and package go to Debian's aapt, which makes R for the app
# and every library, and the resource apk that Robolectric reads (target/test-config).
set -euo pipefail
base=$1
target=$base/target
aapt=${AAPT:-aapt}
framework=/usr/share/android-framework-res/framework-res.apk

# Nothing to do when the resource apk is newer than everything it is made from.
if [ -f "$target/resources.ap_" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/assets" \
    "$base/src/main/AndroidManifest.xml" "$base/pom.xml" "$0" -newer "$target/resources.ap_" | head -n 1)" ]; then
  exit 0
fi

rm -rf "$target/aars" "$target/generated-sources/r"
mkdir -p "$target/aars" "$target/classes" "$target/generated-sources/r" "$target/test-config/com/android/tools"

args=()
packages=()
n=0
IFS=: read -ra aars < "$target/aars.txt" || true
for aar in "${aars[@]}"; do
  n=$((n + 1))
  dir=$target/aars/$n
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d "$target/classes"
  fi
  if [ -d "$dir/res" ]; then
    args+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

extra=$(IFS=:; echo "${packages[*]}")
"$aapt" package -f -m --auto-add-overlay -0 '' \
  -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${args[@]}" \
  -A "$base/src/main/assets" \
  --extra-packages "$extra" \
  -I "$framework" \
  -F "$target/resources.ap_"

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.torbevio.dangduthouseremik
PROPS
