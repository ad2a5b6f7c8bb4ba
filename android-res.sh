#!/bin/sh
# Run by Maven (exec-maven-plugin) after copy-dependencies put the AARs in target/aar/<scope>/.
# Unpacks each AAR, puts its classes.jar into target/classes (test scope: target/test-classes),
# and has aapt make R for the app and each library that has resources, and the binary
# resources (target/app.ap_) that Robolectric reads through test_config.properties.
set -e
T=$(pwd)/target
res=
packages=
for aar in "$T"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir=$T/aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  classes=$T/classes
  [ "$scope" = test ] && classes=$T/test-classes
  mkdir -p "$classes"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  if [ "$scope" != test ] && [ -n "$(ls "$dir/res" 2>/dev/null)" ]; then
    res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/app.ap_" \
  --extra-packages "${packages#:}"
echo "android_resource_apk=$T/app.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
