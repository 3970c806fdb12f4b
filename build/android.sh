#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path (target/classes),
# and makes R and the resources apk with Debian's aapt 1 (framework-res of Android 10), for javac and Robolectric.
set -euo pipefail
base=$1
t=$base/target
rm -rf "$t/aar" "$t/aapt1-ids" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/aapt1-ids/values" "$t/assets" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
: > "$t/aapt1-ids/names"
for f in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qqo "$j" -x "META-INF/*" -d "$t/classes" 2>/dev/null || true; }
  done
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$t/assets/"
  [ -f "$d/R.txt" ] && awk '$2 == "id" { print $3 }' "$d/R.txt" >> "$t/aapt1-ids/names"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 can't read some newer forms: an android: attribute of API 31, formats on android: attributes, <id> tags.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' \
      -e 's|<attr format="[^"]*" name="(android:[^"]*)"|<attr name="\1"|g' \
      -e 's|<attr name="(android:[^"]*)" format="[^"]*"|<attr name="\1"|g' \
      -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
{ echo '<resources>'; sort -u "$t/aapt1-ids/names" | sed 's|.*|  <item type="id" name="&"/>|'; echo '</resources>'; } > "$t/aapt1-ids/values/ids.xml"
rm "$t/aapt1-ids/names"
app=()
[ -d "$base/src/main/res" ] && app=(-S "$base/src/main/res")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${app[@]}" -S "$t/aapt1-ids" "${res[@]}" \
  -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -A "$t/assets" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=it.garnotix.myapplication
PROPS
