#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AARs that Maven copied (classes.jar onto the class
# path, res/ into aapt), then runs aapt to make R.java and the resource package that Robolectric
# loads, and writes Robolectric's test_config.properties.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)

unpack() { # $1: folder of AARs, $2: where their classes go
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        fi
        mkdir -p "$2"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
    done
    return 0
}
unpack "$target/aar" "$target/classes"
unpack "$target/test-aar" "$target/test-classes"

res=(-S "$base/src/main/res")
packages=""
for dir in "$target"/aar/*/; do
    [ -d "$dir/res" ] || continue
    res+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages="${packages:+$packages:}$pkg"
done

mkdir -p "$target/generated-sources/r" "$target/assets" "$target/classes/com/android/tools"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=com.netease.cc.cclivehelper
PROPS
