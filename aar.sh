#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that copy-dependencies put in target/aar/<scope>,
# merges their classes into target/classes (test scope: target/test-classes), and compiles the
# resources with Debian's aapt (framework API 29) into target/resources.ap_ and the R sources.
set -euo pipefail
cd "$(dirname "$0")"
t=target m=src/main/AndroidManifest.xml
res=() pkgs=io.selvetec.ui
mkdir -p $t/tmp $t/classes $t/test-classes
for aar in $t/aar/*/*.aar; do
  d=${aar%.aar} out=$t/classes
  rm -rf "$d"; unzip -q "$aar" -d "$d"
  case $aar in $t/aar/test/*) out=$t/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -q -o "$j" -d $out; done
  [ $out = $t/classes ] || continue
  pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  # aapt knows neither <id name="x"/> nor android:lStar (API 31).
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
done
sdk() { grep -o "$1=\"[0-9]*\"" $m | cut -d'"' -f2; }
rm -rf $t/generated-sources/r; mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id --min-sdk-version "$(sdk minSdkVersion)" \
  --target-sdk-version "$(sdk targetSdkVersion)" -M $m -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --extra-packages "$pkgs" -J $t/generated-sources/r -F $t/resources.ap_
# The hand-written R.java files stay (res/values/public.xml keeps their ids).
rm -rf $t/generated-sources/r/io/selvetec
sed -i -E 's/^(\s*public static (final )?int) ColorStateListItem_lStar(\s*=.*)$/&\n\1 ColorStateListItem_android_lStar\3/' \
  $t/generated-sources/r/androidx/core/R.java
