#!/usr/bin/env bash
# Links the app's resources with Debian's aapt, run by Maven before compiling: unpacks the AARs
# that Maven copied to target/aars, puts their classes where javac and surefire see them
# (target/classes), and links src/main/res with every AAR's res into target/resources.ap_, which
# Robolectric loads. R.java is written for each AAR's package; the checked-in R classes of
# city.minda.app and androidx.coordinatorlayout stay the only ones for those packages.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
aars=target/aar
gen=target/generated-sources/r
rm -rf "$aars" "$gen"
mkdir -p "$aars" "$gen" target/classes

res=(-S src/main/res)
packages=()
for aar in target/aars/*.aar; do
    dir="$aars/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d target/classes
    fi
    if [ -d "$dir/res" ]; then
        # aapt v1 links against API 29 and cannot read API 31 attributes.
        rm -rf "$dir"/res/*-v31
        # aapt2's short form of an id declaration, which aapt v1 does not know.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
    -F target/resources.ap_ -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -rf "$gen/city/minda/app" "$gen/androidx/coordinatorlayout"
