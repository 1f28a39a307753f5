#!/usr/bin/env bash
# Build step: unpacks each AAR, puts its classes on the classpath, then makes the app's R, every
# library's R and the resources apk (target/resources.ap_) that Robolectric loads, with Debian's aapt.
set -e
t=$1
cd "$(dirname "$0")/.."
mkdir -p "$t/classes" "$t/generated-sources/r"
res=() pk=()
for a in "$t"/aar/*.aar; do
  d=${a%.aar}/
  [ -d "$d" ] || unzip -qqo "$a" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && (cd "$t/classes" && unzip -qqo "$j")
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -d "$d/res" ] && [ -n "$p" ] && pk+=("$p")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${pk[*]}")"
