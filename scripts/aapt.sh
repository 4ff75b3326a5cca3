#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs, puts their classes on the
# class paths, lets Debian's aapt make R and the resource apk from the app's and the AARs'
# resources, and tells Robolectric where they are.
set -euo pipefail
t="$PWD/target"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
packages=()
for a in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
  [ -f "$a" ] || continue
  rm -rf "${a%.aar}" && mkdir -p "${a%.aar}" && (cd "${a%.aar}" && jar xf "$a")
done
for d in "$t"/aar/*/; do
  [ -f "$d/classes.jar" ] && (cd "$t/classes" && jar xf "$d/classes.jar")
  [ -d "$d/res" ] && res+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
for d in "$t"/aar-test/*/; do
  [ -f "$d/classes.jar" ] && (cd "$t/test-classes" && jar xf "$d/classes.jar")
done
rm -rf "$t/classes/META-INF" "$t/test-classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.cyvetix.wordtopdf
PROPS
