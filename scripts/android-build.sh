#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of the AARs in target/libs on the class path,
# compiles the app's resources with theirs through Debian's aapt, and tells Robolectric where
# the manifest and the compiled resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
t=$root/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets"

packages=()
resources=()
for jar in "$t"/libs/*.jar; do
  unzip -qo "$jar" -d "$t/classes"
done
for aar in "$t"/libs/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  # Robolectric needs androidx.test:monitor's classes in the tests only.
  classes=$t/classes
  [[ $aar == */monitor-* ]] && classes=$t/test-classes
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -d "$dir/res" ] || continue
  # aapt takes the API 29 framework: it knows no -v30 and later folders and no aapt2-only syntax.
  for folder in "$dir"/res/*; do
    if [[ $folder =~ -v([0-9]+)$ ]] && (( BASH_REMATCH[1] >= 30 )); then rm -rf "$folder"; fi
  done
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
  find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  resources+=(-S "$dir/res")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
# The app's own R class is src/main/java/shop/digitalpremium/app/R.java.
rm "$t/generated-sources/r/shop/digitalpremium/app/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=shop.digitalpremium.app
PROPS
