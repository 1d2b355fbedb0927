#!/usr/bin/env bash
# Run by Maven in target/: puts each AAR's classes on the class paths (once), then makes R and the
# resource apk with Debian's aapt, and tells Robolectric where they are.
set -e
base=$1
mkdir -p classes test-classes generated-sources/r test-classes/com/android/tools
if [ ! -e aar/done ]; then
  for scope in compile test; do
    dest=classes; [ $scope = test ] && dest=test-classes
    for f in dependency/$scope/*.aar; do
      [ -e "$f" ] || continue
      d=aar/$scope/$(basename "$f" .aar); mkdir -p "$d"; (cd "$d" && jar xf "../../../$f")
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -e "$j" ]; then (cd $dest && jar xf "../$j"); fi
      done
    done
  done
  touch aar/done
fi
res=; for r in $(ls -d aar/compile/*/res | sort); do res="$res -S $r"; done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res -A "$base/src/main/assets" \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.mediacompat:android.support.v7.recyclerview:android.support.coordinatorlayout \
  -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.brabetra.moeslimapps\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
