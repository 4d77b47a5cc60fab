#!/bin/bash
# Unzips the AARs that maven-dependency-plugin copied to target/aar, puts their classes on the class paths
# and makes R for the app and every library with Debian's aapt; tells Robolectric where the resources are.
set -e
src=$(cd "$(dirname "$0")" && pwd)
cd "$1"
res=() pkgs=()
for kind in main test; do
  out=classes; [ $kind = test ] && out=test-classes
  mkdir -p $out
  for aar in aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out -x 'META-INF/*'
    [ $kind = main ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  done
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M $src/src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S $src/src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J generated-sources/r -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$src/src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.ap_
android_merged_assets=$src/src/main/assets
android_custom_package=com.dravavik.ngv.senveera
EOT
