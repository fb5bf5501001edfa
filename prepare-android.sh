#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) after copy-dependencies has put the aars
# into target/aars and target/test-aars. It unpacks each aar, puts its classes.jar (and libs/*.jar)
# into target/classes (test aars: target/test-classes), runs aapt for R.java and the resource
# package, and writes the test_config.properties that Robolectric's binary resource mode reads.
# Needs the Debian packages aapt and android-framework-res.
set -euo pipefail

ROOT="$(cd "$(dirname "$0")" && pwd)"
T="$ROOT/target"
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk

# unpack ZIP_FILE DIR: extracts a zip (aar or jar) into DIR with the JDK's jar tool
unpack() {
    mkdir -p "$2"
    (cd "$2" && jar xf "$1")
}

# unpack_aar AAR CLASSES_DIR: unpacks AAR into target/aars-unpacked/<name> and its jars into CLASSES_DIR
unpack_aar() {
    local dir="$T/aars-unpacked/$(basename "$1" .aar)"
    rm -rf "$dir"
    unpack "$1" "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unpack "$dir/classes.jar" "$2"
    fi
    if [ -d "$dir/libs" ]; then
        for jar in "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then
                unpack "$jar" "$2"
            fi
        done
    fi
}

rm -rf "$T/aars-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aars-unpacked" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

packages=()
res_args=()
for aar in "$T"/aars/*.aar; do
    if [ ! -f "$aar" ]; then
        continue
    fi
    unpack_aar "$aar" "$T/classes"
    dir="$T/aars-unpacked/$(basename "$aar" .aar)"
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    if [ -n "$pkg" ]; then
        packages+=("$pkg")
    fi
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
done

for aar in "$T"/test-aars/*.aar; do
    if [ ! -f "$aar" ]; then
        continue
    fi
    unpack_aar "$aar" "$T/test-classes"
done

extra_packages="$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)"

aapt package -f -m --auto-add-overlay \
    --extra-packages "$extra_packages" \
    -J "$T/generated-sources/r" \
    -M "$ROOT/src/main/AndroidManifest.xml" \
    -S "$ROOT/src/main/res" \
    "${res_args[@]}" \
    -A "$ROOT/src/main/assets" \
    -I "$FRAMEWORK_RES" \
    -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
EOF
