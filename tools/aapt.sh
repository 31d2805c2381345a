#!/usr/bin/env bash
# Build step (exec-maven-plugin, generate-sources): puts each AAR's classes on the class path
# (target/classes) and runs aapt over the project's and the AARs' resources, which gives the R
# classes and the resources apk that Robolectric loads.
set -euo pipefail
target="$1"
base="$(cd "$target/.." && pwd)"
aars="$target/aars"
out="$target/aar-res"
mkdir -p "$target/classes" "$target/generated-sources/r" "$out"

res_args=(-S "$base/src/main/res")
packages=(com.ixtazo.twipe_sdk)
for aar in "$aars"/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$out/$name"
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
        done
        if [ -d "$dir/res" ]; then
            # aapt v1 reads neither aapt2's <id name=".."/> shorthand nor android:lStar (API 31)
            find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#\s*android:lStar="[^"]*"##g' \
                -e '/<attr name="android:lStar"\s*\/>/d' \
                -e '/<item name="android:lStar">.*<\/item>/d'
        fi
        touch "$dir/.done"
    fi
    # React Native's resources need appcompat's, and none of its classes used here reads them
    case "$name" in react-android-*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    [ -n "$pkg" ] && packages+=("$pkg")
done

extra="$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$base/src/main/assets" -A "$base/stubs/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --custom-package com.selbetra.mediafin \
    --extra-packages "$extra" -F "$target/resources.apk"
