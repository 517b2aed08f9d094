#!/bin/sh
# Unpacks the androidx aars: classes into target/classes, resources beside; then aapt makes R and the resource apk.
set -e
t=target; deps=$t/deps
rm -rf $t/aar; mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
S=""; P=""
for a in $deps/*.aar; do
  n=$(basename $a .aar); d=$t/aar/$n; mkdir -p $d; (cd $d && unzip -q -o ../../../$a)
  [ -f $d/classes.jar ] && (cd $t/classes && unzip -q -o ../aar/$n/classes.jar -x 'META-INF/*')
  if [ -d $d/res ]; then sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' $d/res/values/*.xml 2>/dev/null || true; S="$S -S $d/res"; fi
  [ -s $d/R.txt ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay --extra-packages "${P#:}" -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $S -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.dralazo.passclip.local\n' $PWD/$t/resources.ap_ $PWD/src/main/AndroidManifest.xml > $t/test-classes/com/android/tools/test_config.properties
