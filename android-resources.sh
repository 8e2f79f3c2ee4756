#!/usr/bin/env bash
# Maven's part of the Android build: unpacks the AARs that maven-dependency-plugin copied to
# target/aar (main/ for the app, all/ with the tests' own), puts their classes on the class path,
# and compiles the app's manifest, resources and assets with aapt into R.java and
# target/resources.ap_, which Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"

unpacked=target/aar/unpacked
mkdir -p "$unpacked" target/classes target/test-classes target/generated-sources/r
resources=()
packages=()
for aar in target/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    if [ -e "target/aar/main/$name.aar" ]; then
        classes=target/classes
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            resources+=(-S "$dir/res")
        fi
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    else
        classes=target/test-classes
    fi
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$classes"
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F target/resources.ap_
