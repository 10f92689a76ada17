#!/bin/bash
# Run from the project root (Maven's antrun calls it in phase initialize, after dependency:copy has
# put the AARs into target/aars and target/test-aars).
# 1. unpacks every AAR; its classes.jar goes into target/classes (test AARs: target/test-classes),
#    because Maven puts no AAR on a class path;
# 2. makes the libraries' resources readable for Debian's aapt (resfix.py);
# 3. links src/main/res with them against Debian's framework-res.apk into target/resources.ap_
#    (Robolectric loads it, see test_config.properties) and writes R.java for the app and for
#    every library package into target/generated-sources/r.
set -e
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar"; mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
unpack() {  # aar-file name classes-dir
  mkdir -p "$T/aar/$2"; (cd "$T/aar/$2" && jar xf "$1")
  if [ -f "$T/aar/$2/classes.jar" ]; then (cd "$3" && jar xf "$T/aar/$2/classes.jar"); fi
}
for f in "$T"/test-aars/*.aar; do [ -e "$f" ] && unpack "$f" "test-$(basename "$f" .aar)" "$T/test-classes"; done
for f in "$T"/aars/*.aar; do unpack "$f" "$(basename "$f" .aar)" "$T/classes"; done
aapt dump resources "$FW" 2>/dev/null | grep -oE 'android:attr/[A-Za-z0-9_]+' | sed 's#android:attr/##' | sort -u > "$T/framework-attrs.txt"
python3 "$(dirname "$0")/resfix.py" "$T/aar" "$T/framework-attrs.txt"
S=(); P=()
for d in "$T"/aar/*; do
  case $d in */test-*) continue;; esac
  [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ] || continue
  S+=(-S "$d/res")
  [ -f "$d/AndroidManifest.xml" ] && P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
done
# This aapt knows the API 29 attributes only: the linked copy of the manifest drops the API 34
# foregroundServiceType values (Robolectric reads src/main/AndroidManifest.xml itself).
mkdir -p "$T/aapt-manifest" && sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/aapt-manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/aapt-manifest/AndroidManifest.xml" -S src/main/res "${S[@]}" \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -F "$T/resources.ap_" 2>&1 | grep -v "has no default translation" || true
test -f "$T/resources.ap_"
