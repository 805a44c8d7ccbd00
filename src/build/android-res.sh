#!/usr/bin/env bash
# Unpacks the androidx AARs that Maven copied to target/aar: their classes go to target/classes,
# their res/ folders go with src/main/res to Debian's aapt, which writes the libraries' R classes
# and target/resources.ap_. test_config.properties tells Robolectric where the manifest and the
# resources are. The app's own R stays the hand-written src/main/java/.../R.java.
set -euo pipefail
t=target; x=$t/aar-x; gen=$t/generated-sources/aapt
rm -rf "$x" "$gen"; mkdir -p "$x" "$gen" $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res); pkgs=()
for a in $t/aar/*.aar; do
  d=$x/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # AAR XML is written for aapt2; aapt 1 and API 29 need these two changes.
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J "$gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
rm "$gen/com/evdetra/otaworkbench/R.java"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.evdetra.otaworkbench
PROPS
