#!/usr/bin/env bash
# Maven's generate-sources step for Android (Maven knows no AAR): unpacks the AARs that
# maven-dependency-plugin copied to target/aar, puts their classes on the class path, makes R with
# Debian's aapt for this package and for every AAR package, and packages the resources where
# Robolectric reads them (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
out=target
rm -rf "$out/aar/unpacked" "$out/r"
mkdir -p "$out/aar/unpacked" "$out/classes" "$out/test-classes/com/android/tools" "$out/r"

res=(-S src/main/res)
packages=()
for scope in main test; do
  classes=$out/classes
  [ "$scope" = test ] && classes=$out/test-classes
  for aar in "$out/aar/$scope"/*.aar; do
    dir=$out/aar/unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ "$scope" = main ]; then
      if [ -d "$dir/res" ]; then
        # aapt (API 29) reads an id only in its long form.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
      fi
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

extra=$(printf '%s\n' "${packages[@]}" | grep -vx com.prirevik.androidnative | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/r" -F "$out/resources.ap_" --extra-packages "$extra"
find "$out/r" -name R.java -print0 | xargs -0 javac -nowarn -d "$out/classes"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$out/resources.ap_
android_custom_package=com.prirevik.androidnative
EOF
