#!/bin/bash
# Android resource step of the Maven build (generate-sources): unpacks the AARs that Maven copied to
# target/aars, puts their classes on the compile and test class paths (target/classes, and
# target/test-classes for test-only ones), runs Debian's aapt over src/main/res and the AARs' res to make
# R and a resource apk, and writes the test_config.properties through which Robolectric reads them.
set -e
t=target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() pkgs=()
for a in $t/aars/*.aar; do
    n=$(basename "$a" .aar)
    d=$t/aar/$n
    if [ ! -d "$d" ]; then mkdir -p "$d"; unzip -qo "$a" -d "$d"; fi
    case $n in *.monitor-*|*.espresso-*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*' || [ $? = 11 ]; }
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$extra" -A src/main/assets -I $fw -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=ai.evroza.videochat
PROPS
