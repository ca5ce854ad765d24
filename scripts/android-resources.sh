#!/usr/bin/env bash
# Maven's generate-sources step: puts every AAR's classes on the class paths, compiles the app's
# manifest and resources (with the AARs' resources) into the resource package Robolectric loads,
# and writes the libraries' R classes. The app's own R.java stays as written in src/main/java;
# the build fails when an id in it differs from the one aapt gives.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aar/x" "$target/aapt"

packages=()
res_args=()
for aar in "$target"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/x/$name"
  if [ ! -e "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt 1 reads neither aapt 2's <id name=".."/> nor API 31's android:lStar.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' {} +
    fi
    out="$target/test-classes"
    [ -e "$target/aar/main/$name.aar" ] && out="$target/classes"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && { unzip -qq -o "$jar" -d "$out" || [ $? -eq 11 ]; }
    done
    touch "$dir/.done"
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=("$package")
done

# aapt 1 (API 29) knows neither dataExtractionRules nor usesPermissionFlags: its copy drops them.
# Robolectric takes activities from this manifest: compose tests host ComponentActivity.
sed -e '/android:dataExtractionRules/d' -e 's/ android:usesPermissionFlags="[^"]*"//' \
  -e 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>|' \
  src/main/AndroidManifest.xml > "$target/aapt/AndroidManifest.xml"

rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$target/aapt/AndroidManifest.xml" -I "$framework" \
  -S src/main/res "${res_args[@]}" \
  -J "$target/generated-sources/r" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -F "$target/aapt/resources.apk"

generated="$target/generated-sources/r/com/example/meshgolf/R.java"
while IFS== read -r name id; do
  if ! grep -q "public static final int $name=$id;" "$generated"; then
    echo "R.java: $name is $id, aapt gives $(grep -o "int $name=0x[0-9a-f]*" "$generated")" >&2
    exit 1
  fi
done < <(grep -o '[A-Za-z_]* = 0x7f[0-9a-f]*' src/main/java/com/example/meshgolf/R.java | sed 's/ = /=/')
rm "$generated"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$target/aapt/AndroidManifest.xml
android_resource_apk=$PWD/$target/aapt/resources.apk
android_custom_package=com.example.meshgolf
PROPS
