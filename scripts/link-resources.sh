#!/usr/bin/env bash
# Called by pom.xml (generate-sources): puts the classes of the AARs that
# maven-dependency-plugin copied to target/aars on the class path (target/classes,
# test-only ones in target/test-classes) and links the app's, Capacitor's and the
# AARs' resources with aapt into target/resources.apk, writing the R classes of
# the library packages to target/generated-sources/r.
# Argument: Capacitor's src/main folder.
set -euo pipefail
capacitor=$1
target=target
work=$target/aars/unpacked
rm -rf "$work" "$target/generated-sources/r" "$target/r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/r"

unpack_classes() { # aar, destination
    local dir=$work/$(basename "$1" .aar)
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}

res_args=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/main/*.aar; do
    unpack_classes "$aar" "$target/classes"
    dir=$work/$(basename "$aar" .aar)
    if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
        # aapt v1 wants ids declared as items
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"( */>|>[^<]*</id>)#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=:$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack_classes "$aar" "$target/test-classes"
done

# aapt v1 cannot read the framework resources of the android-all 15 jar, and Debian's
# framework-res.apk lacks android:lStar, which androidx.core uses; 14's link.
android_jar=$target/android-all-14.jar
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -M src/main/AndroidManifest.xml -I "$android_jar" "${res_args[@]}" -A "$capacitor/assets" \
    -J "$target/r" -F "$target/resources.apk"
# The committed src/main/java/com/galbevan/app/R.java stays the app's R class
rm "$target/r/com/galbevan/app/R.java"
cp -r "$target/r/." "$target/generated-sources/r/"
