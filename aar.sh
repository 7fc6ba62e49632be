#!/bin/sh
# Puts the classes of the AARs that Maven copied into target/aar on the class path (those only in
# target/aar-test on the test side) and makes R with aapt from the app's and the AARs' resources.
set -e
T=target
rm -rf $T/aars $T/generated-sources/r && mkdir -p $T/aars $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res= pkgs=
for a in $T/aar/*.aar; do
  d=$T/aars/$(basename $a .aar)
  unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $T/classes
  [ ! -f $d/res/values/values.xml ] || sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' $d/res/values/values.xml
  [ ! -d $d/res ] || res="$res -S $d/res"
  [ ! -s $d/R.txt ] || pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n 1)"
done
for a in $T/aar-test/*.aar; do
  [ -f $T/aar/$(basename $a) ] || { unzip -p $a classes.jar > $T/aars/test.jar && unzip -qo $T/aars/test.jar -d $T/test-classes; }
done
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $res --auto-add-overlay \
  --extra-packages ${pkgs#:} -I /usr/share/android-framework-res/framework-res.apk -F $T/app.apk
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=app.jaldanix.parent\n' \
  "$PWD/$T/app.apk" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
