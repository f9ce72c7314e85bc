#!/bin/sh
# Unpacks the AARs that Maven copied into target/aar and target/aar-test, puts their classes on the
# class paths and builds the resources with aapt: R sources, resources.ap_ and Robolectric's test_config.
set -e
cd "$(dirname "$0")"
T=$(pwd)/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res="-S src/main/res"
packages=""
for aar in "$T"/aar/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes"
  [ -d "$dir/res" ] && res="$res -S $dir/res"
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -s "$dir/R.txt" ] && [ "$package" != "androidx.core" ]; then
    packages="$packages${packages:+:}$package"
  fi
done

for aar in "$T"/aar-test/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/test-classes"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$packages" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=hr.meldevo.kadcekisa.android.widget
EOF
