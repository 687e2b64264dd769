#!/bin/bash
# Build step run by exec-maven-plugin (phase generate-sources):
#  1. puts the classes of every unpacked AAR on the class path (target/classes, test-only AARs in target/test-classes)
#  2. runs Debian's aapt (v1) over src/main/res plus every AAR's res/ -> R.java for the app and for each AAR
#     package (--extra-packages) in target/generated-sources/aapt, and the resource package target/resources.ap_
# usage: aapt.sh <project.basedir> <project.build.directory>
set -euo pipefail
BASE=$1; OUT=$2
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "needs Debian packages: apt-get install aapt android-framework-res" >&2; exit 1; }

# unzip each AAR copied by maven-dependency-plugin (copy-dependencies: unpack-dependencies has no 'aar' archiver)
for kind in main test; do
  dst="$OUT/aar"; [ $kind = test ] && dst="$OUT/aar-test"
  rm -rf "$dst"; mkdir -p "$dst"
  for f in "$OUT/aar-files/$kind"/*.aar; do [ -f "$f" ] && unzip -qo "$f" -d "$dst/$(basename "$f" .aar)"; done
done
mkdir -p "$OUT/classes" "$OUT/test-classes"
for d in "$OUT"/aar/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$OUT/classes"; done
done
for d in "$OUT"/aar-test/*/; do
  [ -d "$d" ] || continue
  for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$OUT/test-classes"; done
done

RES="$OUT/aapt-res"; GEN="$OUT/generated-sources/aapt"
rm -rf "$RES" "$GEN"; mkdir -p "$RES" "$GEN"
S=(); PK=()
for d in "$OUT"/aar/*/; do
  n=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then cp -r "$d/res" "$RES/$n"; S+=(-S "$RES/$n"); fi
  if [ -s "$d/R.txt" ]; then PK+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
# aapt v1 does not know the <id name=".."/> tag (aapt2 only) nor android:attr/lStar (API 31; Debian's framework-res is API 29)
find "$RES" -path '*/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
  -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
EXTRA=$(IFS=:; echo "${PK[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${S[@]}" \
  $( [ -d "$BASE/src/main/assets" ] && echo -A "$BASE/src/main/assets" ) \
  -I "$FW" -J "$GEN" ${EXTRA:+--extra-packages "$EXTRA"} -F "$OUT/resources.ap_"
# androidx.core's classes read R.styleable.ColorStateListItem_android_lStar: alias it to the app-namespace lStar index
find "$GEN" -name R.java -exec sed -i -E \
  's#^([[:space:]]*)public static (final )?int ColorStateListItem_lStar *= *([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar = \3;#' {} +
echo "aapt: $(find "$GEN" -name R.java | wc -l) R.java files, $(unzip -Z1 "$OUT/resources.ap_" | wc -l) entries in resources.ap_"
