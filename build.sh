#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AAR dependencies onto the class paths, makes R classes and
# the resource package with Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
unpack() { # $1 = folder of .aar files, $2 = class output folder
    for aar in "$1"/*.aar; do
        d=$T/aar-x/$(basename "$aar" .aar)
        [ -d "$d" ] && continue
        mkdir -p "$d" "$2"
        unzip -qo "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'
        for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'; done
        if [ -d "$d/res" ]; then # aapt1 rejects a few newer forms in AAR resources
            find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
            find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        fi
    done
}
unpack $T/aar/main $T/classes
for aar in $T/aar/test/*.aar; do [ -f "$T/aar/main/$(basename "$aar")" ] && rm "$aar"; done
unpack $T/aar/test $T/test-classes

res=(-S src/main/res); pkgs=()
for aar in $T/aar/main/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -f "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -I $FW "${res[@]}" \
    -A src/main/assets -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F $T/resources.ap_

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.bratemex.memory
PROPS
