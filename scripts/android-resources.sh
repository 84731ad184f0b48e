#!/usr/bin/env bash
# Does Android's build steps that Maven has no plug-in for. Given the build folder, it
#  - unpacks the classes of every AAR that copy-dependencies left in aars/ into classes/,
#  - compiles the app's res/ with every AAR's res/ through Debian's aapt: R.java for the app and for each
#    library package (library code reads its own R at run time) and the resource package resources.ap_,
#  - writes com/android/tools/test_config.properties, through which Robolectric finds the manifest and resources.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar-unpacked
stamp=$unpacked/.stamp
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

list=$(ls "$target"/aars/*.aar | sort)
if [ ! -f "$stamp" ] || [ "$(cat "$stamp")" != "$list" ]; then
    rm -rf "$unpacked"
    mkdir -p "$unpacked"
    for aar in $list; do
        dir=$unpacked/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qq -o "$jar" -d "$target/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'module-info.class'
        done
        if [ -d "$dir/res" ]; then
            # aapt v1 takes ids only as <item type="id">, and framework-res (API 29) lacks android:lStar.
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
                -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr name="android:lStar"\s*/>#<attr name="lStar" format="float"/>#g' {} +
            find "$dir/res" -name '*.xml' -exec sed -i -e 's#android:lStar#lStar#g' {} +
        fi
    done
    echo "$list" > "$stamp"
fi

res_args=(-S "$base/src/main/res")
packages=()
for dir in "$unpacked"/*/; do
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
done

# The manifest Robolectric reads (from resources.ap_ too): the app's, with the activity ui-test-manifest adds for
# Compose tests.
test_manifest=$target/test-manifest/AndroidManifest.xml
mkdir -p "$(dirname "$test_manifest")"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
    "$base/src/main/AndroidManifest.xml" > "$test_manifest"

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$test_manifest" "${res_args[@]}" -I "$framework" \
    -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$test_manifest
android_resource_apk=$target/resources.ap_
android_custom_package=com.belbenix.multiplayer
PROPS
