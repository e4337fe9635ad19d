#!/usr/bin/env bash
# Android build step for Maven: unpacks the AARs that the dependency plugin copied, puts their
# classes on the class paths and runs Debian's aapt over the app's and the AARs' resources. It
# writes R for the app and for each AAR package that has resources (an R that src/main/java already
# holds is kept), the compiled resources and the test_config.properties that Robolectric reads.
set -euo pipefail
base=$1
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

# $1: folder of .aar files, $2: where their classes go
unpack() {
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    dir=$target/aar/$(basename "$f" .aar)
    mkdir -p "$dir" "$2"
    (cd "$dir" && jar xf "$f")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then (cd "$2" && jar xf "$jar"); fi
    done
  done
}
unpack "$target/aar-files" "$target/classes"
unpack "$target/aar-test-files" "$target/test-classes"

resources=(-S "$base/src/main/res")
packages=()
manifests=()
for f in "$target"/aar-files/*.aar; do
  dir=$target/aar/$(basename "$f" .aar)
  if [ -d "$dir/res" ]; then
    # aapt2 writes <id name="x"/>; Debian's aapt reads only <item type="id" name="x"/>.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    resources+=(-S "$dir/res")
  fi
  manifests+=("$dir/AndroidManifest.xml")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -s "$dir/R.txt" ] && [ ! -e "$base/src/main/java/${package//.//}/R.java" ]; then
    packages+=("$package")
  fi
done

manifest=$target/AndroidManifest.xml
python3 "$base/build/merge_manifest.py" "$base/src/main/AndroidManifest.xml" "$manifest" "${manifests[@]}"

mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$manifest" -I "$framework" "${resources[@]}" -A "$base/src/main/assets" \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.brilaro.myrai_apppartner
PROPERTIES
