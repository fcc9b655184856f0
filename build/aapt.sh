#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase initialize) after dependency:copy-dependencies
# has put every AAR in $target/aars/NAME.aar:
#  1. unpack each AAR's classes.jar (+ libs/*.jar) into $target/classes, where kotlinc,
#     javac and surefire all find them;
#  2. compile the app's resources + those of every AAR into one resource APK
#     ($target/resources.ap_) and generate R.java for the app and for each AAR's package;
#  3. write BuildConfig.java (this is the debug build).
set -euo pipefail
base=$1; target=$2
framework=/usr/share/android-framework-res/framework-res.apk
classes=$target/classes
out_r=$target/generated-sources/r
apk=$target/resources.ap_

mkdir -p "$classes"
res_args=(-S "$base/src/main/res")
pkgs=()
for aar in "$target"/aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then
      unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' '*module-info.class' -d "$classes" 2>/dev/null || [ $? -eq 11 ]
    fi
  done
  # aapt (v1) predates the <id name=".."/> shorthand that AAR values.xml files use, and
  # Debian's framework-res.apk (API 29) lacks android:lStar (API 31), used by androidx.core
  [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>##g' {} +
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

rm -rf "$out_r"; mkdir -p "$out_r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -A "$base/src/main/assets" \
  -I "$framework" \
  -J "$out_r" \
  --extra-packages "$extra" \
  -F "$apk"

mkdir -p "$out_r/com/sydedex/app"
cat > "$out_r/com/sydedex/app/BuildConfig.java" <<JAVA
package com.sydedex.app;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
JAVA

