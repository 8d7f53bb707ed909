#!/usr/bin/env bash
# Does what the Android build would before compiling: puts the classes of the AARs on the class path
# (target/classes, target/test-classes), links the app's and the libraries' resources with aapt into
# R classes and resources.ap_, writes BuildConfig and Robolectric's test_config.properties.
set -euo pipefail
out="$1"; framework="$2"; base="$(cd "$(dirname "$0")/.." && pwd)"
gen="$out/generated-sources/android"; work="$out/aar"
rm -rf "$gen" "$work"; mkdir -p "$gen" "$work" "$out/classes" "$out/test-classes/com/android/tools"
unpack() { # aar, classes dir
    local name; name=$(basename "$1" .aar); mkdir -p "$work/$name"
    (cd "$work/$name" && unzip -qo "$1" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true)
    for jar in "$work/$name/classes.jar" "$work/$name"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$2" && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' >/dev/null 2>&1 || true)
    done
    [ -d "$work/$name/res" ] && echo "$work/$name"
}
res=(); pkgs=()
for aar in "$out"/aars/main/*.aar; do d=$(unpack "$aar" "$out/classes") && res+=("$d"); done
for aar in "$out"/aars/test/*.aar; do unpack "$aar" "$out/test-classes" >/dev/null || true; done
args=()
for d in "${res[@]}"; do
    # aapt v1 knows neither the <id name=".."/> shorthand nor android:lStar.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    find "$d/res" -name '*.xml' -exec sed -i -E 's# android:lStar="[^"]*"##g; /<item name="android:lStar">/d; /<attr name="android:lStar"/d' {} +
    args+=(-S "$d/res")
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
# aapt links against the API 29 framework, which lacks the foreground service type specialUse (API 34).
sed 's/android:foregroundServiceType="specialUse"//' "$base/src/main/AndroidManifest.xml" > "$work/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$work/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
    -I "$framework" --extra-packages "$extra" -J "$gen" -F "$out/resources.ap_"
mkdir -p "$gen/com/evvetix/app"
cat > "$gen/com/evvetix/app/BuildConfig.java" <<JAVA
package com.evvetix.app;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.evvetix.app";
}
JAVA
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.evvetix.app
PROPS
