#!/usr/bin/env bash
# Runs in generate-sources: unpacks the resolved aars onto the class folders, makes R for the app
# and every library with resources with Debian's aapt, and the resource apk that Robolectric loads.
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r

runtime_aars=$(tr ':' '\n' < $t/aars.txt | sort -u)
test_only_aars=$(comm -13 <(echo "$runtime_aars") <(tr ':' '\n' < $t/test-aars.txt | sort -u))

# classes.jar and libs/*.jar of each aar go into the given class folder, once per aar version
unpack() {
    local aar=$1 classes=$2 dir=$t/aar/$(basename "$1" .aar)
    if [ ! -f "$dir/.unpacked" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qqo "$jar" -d "$classes" -x 'module-info.class' 'META-INF/MANIFEST.MF'
        done
        touch "$dir/.unpacked"
    fi
}

res=(-S src/main/res)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
packages=com.zalrotia.sdk2
for aar in $runtime_aars; do
    [ -n "$aar" ] || continue
    unpack "$aar" $t/classes
    dir=$t/aar/$(basename "$aar" .aar)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
    # an aar's assets go into the apk as into a phone's (libphonenumber's metadata)
    if [ -d "$dir/assets" ] && [ -n "$(ls -A "$dir/assets")" ]; then
        assets+=(-A "$dir/assets")
    fi
done
for aar in $test_only_aars; do
    [ -n "$aar" ] && unpack "$aar" $t/test-classes
done

aapt package -f -m --auto-add-overlay --no-crunch --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$framework_res" "${res[@]}" "${assets[@]}" \
    -J $t/generated-sources/r -F $t/resources.apk --extra-packages "$packages"

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.zalrotia.rsig
EOF
