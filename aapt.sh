#!/bin/sh
# Unpacks the AARs, puts their classes on the classpaths, runs aapt v1 over all res, compiles R.
# Usage: aapt.sh <target dir> <framework-res.apk> <app package>
set -eu
T=$1; FW=$2; PKG=$3
X=$T/aar-x
rm -rf "$X" "$T/aapt" "$T/r-src"; mkdir -p "$X" "$T/aapt/ids/values" "$T/r-src" "$T/classes" "$T/test-classes"

S=""; EXTRA=""
unpack() { # $1 = aar, $2 = where its classes go
  d=$X/$(basename "$1" .aar); mkdir -p "$d"; unzip -q -o "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$2"
  done
  [ "$2" = "$T/test-classes" ] && return
  [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ] && S="$S -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  EXTRA="$EXTRA:$p"
}
for a in "$T"/aar/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aar-test/*.aar; do
  [ -f "$T/aar/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done

# aapt2-only syntax that aapt v1 rejects; android:lStar (API 31) goes, and back into R below
find "$X" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"#<attr name="\1"#g' \
  -e '/<attr name="android:lStar"\/>/d' {} +
# aapt v1 wants each @+id declared before any @id
{ echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$X"/*/res "$T/../src/main/res" 2>/dev/null | sort -u \
    | sed 's#@+id/\(.*\)#<item type="id" name="\1"/>#'
  echo '</resources>'; } > "$T/aapt/ids/values/ids.xml"

aapt package -f -m --auto-add-overlay \
  -M "$T/../src/main/AndroidManifest.xml" -I "$FW" \
  -S "$T/../src/main/res" $S -S "$T/aapt/ids" \
  --custom-package "$PKG" --extra-packages "${EXTRA#:}" \
  -J "$T/r-src" -F "$T/aapt/resources.ap_"

# android.R.attr.lStar back into R.styleable.ColorStateListItem
find "$T/r-src" -name R.java -exec sed -i \
  -e '/int\[\] ColorStateListItem = {/{n;s/0x0101031f, /0x0101031f, 0x01010647, /}' \
  -e 's/int ColorStateListItem_alpha = 2;/int ColorStateListItem_alpha = 3;/' \
  -e 's/int ColorStateListItem_lStar = 3;/int ColorStateListItem_lStar = 4;\n        public static final int ColorStateListItem_android_lStar = 2;/' {} +

# the R.java files are large: compiled here, without their comments
find "$T/r-src" -name R.java -exec sed -i -e '/^ *\/\*.*\*\/ *$/d' -e '/^ *\/\*\*/,/\*\//d' {} +
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/r-src" -name R.java)
