#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, links their res with the app's res through Debian's aapt
# (R for the app and for each library package, plus the resource package Robolectric reads),
# and puts each AAR's classes on the class path (target/classes, or target/test-classes for test AARs).
set -euo pipefail
T="$1"; FRAMEWORK="$2"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

unpack() { # $1 = aar, $2 = classes dir
  local name dir
  name=$(basename "$1" .aar); dir="$T/aar/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$1" -d "$dir"
    # aapt 1 wants <item type="id"> where AARs write <id>, and no format on framework attrs
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} + 2>/dev/null || true
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/MANIFEST.MF' -d "$2"
    done
    touch "$dir/.done"
  fi
}

RES_ARGS=(); PKGS=()
for a in "$T"/aars/main/*.aar; do
  [ -e "$a" ] || continue
  unpack "$a" "$T/classes"
  d="$T/aar/$(basename "$a" .aar)"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for a in "$T"/aars/test/*.aar; do
  [ -e "$a" ] || continue
  [ -e "$T/aars/main/$(basename "$a")" ] && continue
  unpack "$a" "$T/test-classes"
done

# androidx.core uses android:attr/lStar, which API 29's framework-res.apk lacks: a tiny shim declares it
SHIM="$T/shim"
if [ ! -f "$SHIM/shim.apk" ]; then
  mkdir -p "$SHIM/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$SHIM/AndroidManifest.xml"
  cat > "$SHIM/res/values/public.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
  aapt package -f -x -M "$SHIM/AndroidManifest.xml" -S "$SHIM/res" -I "$FRAMEWORK" -F "$SHIM/shim.apk" >/dev/null
fi

rm -f "$T/resources.ap_"
ASSETS=(); [ -d "$T/assets" ] && ASSETS=(-A "$T/assets")
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" -I "$SHIM/shim.apk" -J "$T/generated-sources/r" -F "$T/resources.ap_" "${ASSETS[@]}" \
  ${EXTRA:+--extra-packages "$EXTRA"} 2>&1 | grep -v 'entry index beyond type entryCount' || true
[ -f "$T/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }
