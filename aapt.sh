#!/usr/bin/env bash
# Run by the build from target/: unpacks the AARs that Maven copied to aar/, puts their classes on
# the class path, and makes R and the resource APK with aapt.
# Usage: aapt.sh <project dir> <framework-res.apk>
set -euo pipefail
base=$1
framework=$2
res=(-S "$base/src/main/res")
packages=()
for aar in aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=aar-unpacked/$name
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    # androidx.test comes with Robolectric and belongs on the test class path only.
    case $name in androidx.test.*) classes=test-classes ;; *) classes=classes ;; esac
    mkdir -p "$classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # unzip exits 11 for a jar that holds nothing but META-INF.
        [ ! -f "$jar" ] || unzip -qo "$jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    # The res of androidx core and appcompat clash with the support library's; their R is still made.
    case $name in androidx.core.core|androidx.appcompat.appcompat) ;; *)
        [ -d "$dir/res" ] && res+=(-S "$dir/res") ;;
    esac
done
mkdir -p generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --min-sdk-version 18 --target-sdk-version 28 \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${res[@]}" \
    --extra-packages "$extra" -J generated-sources/r -F resources.ap_
