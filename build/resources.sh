#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class path, makes R.java and the
# resource package with aapt, builds the stand-in update package and Robolectric's test config.
set -euo pipefail
T=target; FW=/usr/share/android-framework-res/framework-res.apk
res=(); pkgs=(); mkdir -p $T/aar $T/classes $T/gen $T/update $T/test-classes/com/android/tools
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d $T/classes
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
    # aapt 1 reads neither <id name=..> nor androidx.core's android:lStar attribute.
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m -J $T/gen -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I $FW -F $T/app.ap_
# The update server stand-in offers this package: the same app with a higher version.
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I $FW --replace-version --version-code 2 --version-name 1.0.1 \
  -F $T/update/vanacam-update.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.velnomex\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.ap_" > $T/test-classes/com/android/tools/test_config.properties
