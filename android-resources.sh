#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of the aar dependencies that Maven copied
# into target/aar on the classpath, and builds R and the resource package with Debian's aapt.
set -e
target=$1
base=$(dirname "$(readlink -f "$0")")
cd "$target"
rm -rf aar/unpacked generated-sources/r
mkdir -p aar/unpacked generated-sources/r classes test-classes

res=()
packages=()
for aar in aar/main/*.aar aar/test/*.aar; do
    dir=aar/unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    case $aar in aar/test/*) out=test-classes ;; *) out=classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    if [ "$out" = classes ] && [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J generated-sources/r -F resources.ap_
