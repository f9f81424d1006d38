#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs, puts their classes on the class path,
# makes R with aapt and tells Robolectric where the resources are.
set -e
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/test-classes $t/generated-sources/r $t/test-classes/com/android/tools
for a in $t/aar/*.aar $t/test-aar/*.aar; do
  d=$t/aar-x/$(basename $a .aar)
  mkdir -p $d
  unzip -qo $a -d $d
  case $a in $t/test-aar/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $out -x 'META-INF/*'; fi
done
res=()
packages=()
for d in $t/aar-x/*; do
  if [ -d $d/res ]; then res+=(-S $d/res); fi
  if [ -s $d/R.txt ]; then packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)); fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I "$1" --extra-packages "$extra" -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=info.pelnolor.heatmap\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
