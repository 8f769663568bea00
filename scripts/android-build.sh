#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class path (Maven can't),
# makes R and the resource package with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=$root/target
unpacked=$t/aar/unpacked
mkdir -p "$unpacked" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

# unpack AAR $1 and extract its classes into $2
unpack() {
  local aar=$1 dest=$2 dir=$unpacked/$(basename "$1" .aar)
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    # Old aapt rejects <id name="x"/> in newer AARs' values
    [ -d "$dir/res" ] && find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$dest"
  done
  return 0
}

res_args=() packages=()
for aar in "$t"/aar/main/*.aar; do
  unpack "$aar" "$t/classes"
  dir=$unpacked/$(basename "$aar" .aar)
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# AARs only the tests bring (androidx.test:monitor, which Robolectric needs)
for aar in "$t"/aar/test/*.aar; do
  [ -f "$t/aar/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$t/framework/framework.jar" -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.ixdetro.screenrecorder
PROPS
