#!/usr/bin/env bash
# Android build step run by Maven (generate-sources): puts the AARs' classes on the class path,
# links the resources with aapt (R classes and target/resources.ap_), merges the assets, and
# tells Robolectric where they are.
set -eu
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x $t/generated-sources/r $t/assets
mkdir -p $t/aar-x $t/generated-sources/r $t/classes $t/test-classes/com/android/tools $t/assets
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  n=$(basename "$aar" .aar); d=$t/aar-x/$n
  out=$t/classes
  [ "$(dirname "$aar")" = $t/aar-test ] && { [ -f $t/aar/$n.aar ] && continue; out=$t/test-classes; }
  unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -q -o "$j" -x 'META-INF/*' -d $out 2>/dev/null || [ $? = 11 ]; }
  done
  [ $out = $t/test-classes ] && continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 10 knows neither the <id name="x"/> short form nor android:lStar
    grep -rl '<id name=' "$d/res" | xargs -r sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g'
    grep -rl 'android:lStar' "$d/res" | xargs -r sed -i '/android:lStar/d'
    res+=(-S "$d/res")
  fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
cp -r src/main/assets/. $t/assets/
cp $cap/assets/native-bridge.js $t/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $t/assets \
  --extra-packages "$pkgs" -J $t/generated-sources/r -F $t/resources.ap_
rm -f $t/generated-sources/r/com/midanix/inolah/R.java
# androidx.core's R lost android:lStar above; its styleable index stays under the name code reads
for r in $(grep -rl 'ColorStateListItem_lStar' $t/generated-sources/r); do
  sed -i -E 's#^(\s*)public static int ColorStateListItem_lStar=(.*);#&\n\1public static int ColorStateListItem_android_lStar=\2;#' "$r"
done
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_custom_package=com.midanix.inolah
P
