#!/usr/bin/env bash
# Resource step of the Maven build (pom.xml runs it once the AARs are copied): unpacks them,
# mends the libraries' res/ so that Debian's aapt (v1) reads them, links the app's res/ with
# them into the resource table Robolectric loads, and writes R (app and every library
# package), BuildConfig and Robolectric's test config.
# Usage: android-res.sh <target dir> <version name> <version code>
set -euo pipefail
target=$1 version_name=$2 version_code=$3
aars=$target/aars libres=$target/libres gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$libres" "$gen"
mkdir -p "$libres" "$gen" "$target/test-classes/com/android/tools"

for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
done

sflags=() packages=()
for dir in "$aars"/*/; do
    name=$(basename "$dir")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
    [ -d "$dir/res" ] || continue
    cp -r "$dir/res" "$libres/$name"
    # Folders for API 30 and above point at framework resources that API 29 lacks.
    find "$libres/$name" -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
    find "$libres/$name" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
        -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen">\2</item>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
        -e 's#\s*android:lStar="[^"]*"##g' {} +
    find "$libres/$name" -path '*/color*/*.xml' -exec sed -i -E 's#\s*android:lStar="[^"]*"##g' {} +
    find "$libres/$name" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    sflags+=(-S "$libres/$name")
done

assets=() ; [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(printf '%s\n' "${packages[@]}" | grep -vx com.cymero.musicplayer | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${sflags[@]}" "${assets[@]}" \
    -I "$framework" -J "$gen" --extra-packages "$extra" \
    --version-name "$version_name" --version-code "$version_code" -F "$target/app.ap_"

cat > "$gen/com/cymero/musicplayer/BuildConfig.java" <<EOF
package com.cymero.musicplayer;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.cymero.musicplayer";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = $version_code;
    public static final String VERSION_NAME = "$version_name";
    public static final String PRIVACY_POLICY_URL = "https://cymero.example/privacy";
    public static final String CYMERO_PUBLIC_FEATURES_URL = "";
}
EOF

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=com.cymero.musicplayer
EOF
