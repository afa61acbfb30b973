#!/usr/bin/env bash
# Android steps that Maven lacks: unpacks every AAR (copied to target/aars by
# maven-dependency-plugin) and puts its classes on the class path, makes every R.java and the resource package with
# Debian's aapt, and points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=(-S src/main/res -S stubs/res)
packages=(com.nightonke.boommenu)
for file in "$target"/aars/*.aar; do
    aar="${file%.aar}"
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    if [ -f "$aar/classes.jar" ]; then
        unzip -qo "$aar/classes.jar" -d "$target/classes"
    fi
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res_args+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml "${res_args[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/safariwiz.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/safariwiz.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.elletec.safariwiz
PROPS
