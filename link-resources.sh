#!/bin/bash
# Run by exec-maven-plugin before compiling: unpacks the AARs that maven-dependency-plugin copied
# to target/aar, puts their classes into target/classes, links the app's resources with theirs
# through Debian's aapt, compiles the generated R classes and tells Robolectric where the linked
# apk lies (com/android/tools/test_config.properties on the class path).
set -e
cd "$(dirname "$0")"
top=$PWD
out=$top/target
rm -rf "$out/aar-unpacked" "$out/r"
mkdir -p "$out/aar-unpacked" "$out/r" "$out/classes/com/android/tools"
res=()
packages=()
for aar in "$out"/aar/*.aar; do
    dir=$out/aar-unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$out/classes" && jar xf "$dir/classes.jar")
    if [ -d "$dir/res" ]; then
        # aapt does not know the <id name="..."/> tag of newer AARs
        find "$dir/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/r" -F "$out/resources.apk" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d "$out/classes" $(find "$out/r" -name R.java)
cat > "$out/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$out/resources.apk
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.bradeno.exambrowser
EOF
