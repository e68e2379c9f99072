#!/usr/bin/env bash
# Build step run by Maven in generate-sources: puts the classes of every AAR dependency on the
# class path (main ones into target/classes, test-only ones into target/test-classes) and has
# Debian's aapt write R.java for the app and each library from their resources.
set -e
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
unpack() { # aar, destination
    local tmp=$t/aar/tmp; rm -rf $tmp; mkdir -p $tmp
    unzip -qo "$1" -d $tmp
    for jar in $tmp/classes.jar $tmp/libs/*.jar; do
        [ -f "$jar" ] && { unzip -qo "$jar" -x 'META-INF/*' -d "$2" || [ $? = 11 ]; }
    done
    if [ -d $tmp/res ] && [ -n "$(ls $tmp/res)" ]; then
        mkdir -p $t/aar/res; rm -rf "$t/aar/res/$(basename "$1")"; mv $tmp/res "$t/aar/res/$(basename "$1")"
        res+=(-S "$t/aar/res/$(basename "$1")")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $tmp/AndroidManifest.xml | head -1)")
}
res=(); packages=()
for aar in $t/aar/main/*.aar; do unpack "$aar" $t/classes; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $t/generated-sources/r -F $t/resources.ap_
for aar in $t/aar/test/*.aar; do
    [ -f "$t/aar/main/$(basename "$aar")" ] || unpack "$aar" $t/test-classes
done
