#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar and target/test-aar, puts their classes on
# the class paths, and runs Debian's aapt over the app's and the libraries' resources: R classes
# into target/generated-sources/r, compiled resources into target/resources.ap_.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # unpack <aar dir> <classes dir>
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar-x/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$j" ]; then (cd "$2" && jar xf "$j"); fi
        done
    done
}
unpack "$target/aar" "$target/classes"
unpack "$target/test-aar" "$target/test-aar-classes"
rm -rf "$target/classes/META-INF" "$target/test-aar-classes/META-INF"

res=(-S "$base/src/main/res")
packages=""
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-x/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        packages="${packages:+$packages:}$pkg"
    fi
done

rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    "${res[@]}" ${packages:+--extra-packages "$packages"} \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
