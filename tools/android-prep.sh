#!/usr/bin/env bash
# Android's part of the Maven build (there is no Android Gradle plugin here): puts the classes of
# every AAR on the class paths, makes the R classes of the app and of each library with Debian's
# aapt, writes Robolectric's test_config.properties and builds the empty SQLCipher library stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/r-gen; mkdir -p $T/aar-x $T/r-gen $T/classes $T/test-classes/com/android/tools $T/native
# Main AARs go to target/classes, the rest (test scope) to target/test-classes.
for aar in $T/aar/all/*.aar; do
  n=$(basename "$aar" .aar); d=$T/aar-x/$n
  mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  out=$T/test-classes; [ -f "$T/aar/main/$n.aar" ] && out=$T/classes
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither aapt2's <id name=".."/> nor android:lStar (absent from framework-res.apk).
    { grep -rlE '<id name=|android:lStar' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"[^>]*\/>/d; /<item name="android:lStar">[^<]*<\/item>/d'
  fi
done
res=(-S src/main/res); withr=()
for n in $(ls $T/aar/main | sed 's/\.aar$//'); do
  d=$T/aar-x/$n
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then withr+=("$d/AndroidManifest.xml"); fi
done
extra=$(python3 -c 'import sys, xml.etree.ElementTree as E; print(":".join(sorted({E.parse(f).getroot().get("package") for f in sys.argv[1:]})))' "${withr[@]}")
# aapt builds the resource apk from the merged manifest, which Robolectric reads.
python3 tools/merge-manifests.py src/main/AndroidManifest.xml $T/AndroidManifest.xml $(ls $T/aar/main | sed "s#^\(.*\)\.aar\$#$T/aar-x/\1/AndroidManifest.xml#")
aapt package -f -m --auto-add-overlay --no-version-vectors -M $T/AndroidManifest.xml "${res[@]}" \
  -I $FW --extra-packages "$extra" -J $T/r-gen -F $T/resources.ap_
# BuildConfig, as the Android build writes it with buildConfig=true (a debug build here).
mkdir -p $T/r-gen/com/welsalor/kasab
printf 'package com.welsalor.kasab;\npublic final class BuildConfig {\n  public static final boolean DEBUG = Boolean.parseBoolean("true");\n}\n' > $T/r-gen/com/welsalor/kasab/BuildConfig.java
javac -nowarn -d $T/classes $(find $T/r-gen -name '*.java')
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_custom_package=com.welsalor.kasab
PROPS
gcc -shared -fPIC -o $T/native/libsqlcipher.so stubs/sqlcipher/sqlcipher.c
