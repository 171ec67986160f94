#!/bin/bash
# Run by Maven in an app module: unpacks the module's AARs (listed in target/aars.txt) into its
# class paths, makes the R classes and the resources apk with aapt, and tells Robolectric where
# the manifest and that apk are.
set -e
t=$PWD/target
rm -rf "$t/aar"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() packages=
n=0
for aar in $(tr : ' ' < "$t/aars.txt"); do
    n=$((n + 1))
    mkdir "$t/aar/$n"
    (cd "$t/aar/$n" && jar xf "$aar")
    case $aar in
        */androidx/test/*) classes=$t/test-classes ;;
        *) classes=$t/classes ;;
    esac
    (cd "$classes" && jar xf "$t/aar/$n/classes.jar")
    if [ -n "$(ls -A "$t/aar/$n/res" 2>/dev/null)" ]; then
        res+=(-S "$t/aar/$n/res")
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/aar/$n/AndroidManifest.xml")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
    "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
