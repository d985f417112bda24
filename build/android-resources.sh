#!/usr/bin/env bash
# Puts each AAR's classes on the class path and builds the app's resources with aapt2:
# R for com.evnetra.drivin.app and for every library package, and the resources .ap_ that Robolectric loads.
# src/main/java/androidx/cardview/R.java stays the one androidx.cardview.R
# (res/values/public.xml pins its ids), so no R is generated for that package.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar/unpacked
gen=$target/generated-sources/r
mkdir -p "$work" "$target/classes" "$target/test-classes" "$gen"

overlays=()
packages=()
unpack() { # aar, class folder, "res" to take its resources
    local aar=$1 out=$work/$(basename "$1" .aar)
    if [ ! -d "$out" ]; then
        mkdir -p "$out" && unzip -q -o "$aar" -d "$out"
    fi
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$2"
    done
    if [ "${3:-}" = res ] && [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
        [ -f "$out/res.zip" ] || aapt2 compile --dir "$out/res" -o "$out/res.zip"
        overlays+=("$out/res.zip")
        local pkg
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)
        [ "$pkg" = androidx.cardview ] || packages+=("$pkg")
    fi
}
for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$target/classes" res; done
for aar in "$target"/aar/test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/test-classes"; done
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"

rm -rf "$target/app-res.zip" && aapt2 compile --dir "$base/src/main/res" -o "$target/app-res.zip"
args=()
for zip in "${overlays[@]}"; do args+=(-R "$zip"); done
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay \
    "${args[@]}" -R "$target/app-res.zip" --extra-packages "$extra" --java "$gen" -o "$target/resources.ap_"
