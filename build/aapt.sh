#!/usr/bin/env bash
# Unpacks the AARs onto the class path; makes R, the resource package and Robolectric's test_config.
set -e
t=target; gen=$t/generated-sources/r
mkdir -p $t/classes/com/android/tools $gen
res=(); pkgs=()
for a in $t/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $t/classes; fi
  if [ -d $d/res ]; then res+=(-S $d/res); fi
  if [ -s $d/R.txt ]; then pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)); fi
done
aapt package -f -m --auto-add-overlay -J $gen -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_custom_package=com.priverio.uniplugin_easyar\n' "$PWD/$t/resources.ap_" \
  > $t/classes/com/android/tools/test_config.properties
