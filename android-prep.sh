#!/bin/bash
# android-prep.sh <build dir>  (run by Maven in generate-sources)
# Unpacks the AARs that maven-dependency-plugin copied into <build>/aars/{main,test},
# puts their classes on the class path (classes.jar + libs/*.jar -> classes / test-classes),
# compiles app + AAR resources with Debian's aapt (aapt1) into <build>/app-res.apk,
# generates library R.java files and Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
B=$(realpath "${1:-target}"); P=$(realpath "$(dirname "$0")")
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}   # API 29 (Debian android-framework-res)
APP_PKG=com.bravimex.apps.apeappscore
RDIR=$B/generated-sources/r
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }

# 1. AAR classes onto the class path; res + manifest kept per AAR
rm -rf "$B"/aar
for scope in main test; do
  dest=$B/classes; [ "$scope" = test ] && dest=$B/test-classes
  mkdir -p "$dest"
  for aar in "$B"/aars/$scope/*.aar; do
    [ -f "$aar" ] || continue
    d=$B/aar/$scope/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi; done
  done
done

# 2. aapt1 does not know aapt2's <id name="x"/> shorthand
find "$B"/aar/main/*/res -path '*/values*/*.xml' -print0 2>/dev/null |
  xargs -0 -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

# 3. attrs newer than API 29 that AAR res reference (androidx.core: android:lStar, API 31):
#    a tiny extra "android" package (-x => package id 0x01) pins them at their real ids.
mkdir -p "$B"/fwx/res/values
echo '<manifest package="android"/>' > "$B"/fwx/AndroidManifest.xml
cat > "$B"/fwx/res/values/public.xml <<'XML'
<resources>
  <attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$B"/fwx/AndroidManifest.xml -S "$B"/fwx/res -F "$B"/fwx/fwx.apk

# 4. pin the app's ids to the hand-written R.java (public.xml) for the resources that src/main/res defines;
#    ids are declared too (aapt1 wants them defined)
RJ=$P/src/main/java/${APP_PKG//.//}/R.java; RES=$P/src/main/res
mkdir -p "$B"/res-public/values; : > "$B"/pinned.txt
awk '/static final class [a-z]+/{t=$5} /public static int/{gsub(";","");print t, $4, $6}' "$RJ" |
while read -r t n id; do
  rn=$n; [ "$t" = style ] && rn=${n//_/.}
  if [ "$t" = id ] || grep -qs "name=\"$rn\"" "$RES"/values*/*.xml || compgen -G "$RES/$t*/$n.*" >/dev/null; then
    echo "$t $n $rn $(printf '0x%08x' "$id")" >> "$B"/pinned.txt
  fi
done
{ echo '<resources>'
  awk '{ if ($1=="id") printf "  <item type=\"id\" name=\"%s\"/>\n", $3
         printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", $1, $3, $4 }' "$B"/pinned.txt
  echo '</resources>'; } > "$B"/res-public/values/public.xml

# 5. compile resources: app res first (wins), then the AARs as overlays; an R.java for every AAR package
S=(-S "$P"/src/main/res -S "$B"/res-public); PKGS=""
for d in "$B"/aar/main/*/; do
  [ -d "$d/res" ] && S+=(-S "$d/res")
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
rm -rf "$RDIR"; mkdir -p "$RDIR"
rm -f "$B"/app-res.apk
aapt package -f -m --auto-add-overlay --min-sdk-version 24 --target-sdk-version 35 \
  -M "$P"/src/main/AndroidManifest.xml -I "$FW" -I "$B"/fwx/fwx.apk "${S[@]}" -A "$P"/src/main/assets \
  -J "$RDIR" --extra-packages "${PKGS#:}" -F "$B"/app-res.apk 2>&1 | grep -v 'ResourceType W' || true
[ -f "$B"/app-res.apk ] || { echo "aapt failed" >&2; exit 1; }
# the hand-written R.java is the app's R: check that aapt honoured every pinned id, then drop aapt's copy
awk 'FNR==NR { if ($0 ~ /static final class/) t=$5
               if (match($0, /int [A-Za-z0-9_]+=0x[0-9a-f]+;/)) { s=substr($0, RSTART+4, RLENGTH-5); i=index(s, "="); g[t "." substr(s, 1, i-1)]=substr(s, i+1) }
               next }
     { if (g[$1 "." $2] != $4) { print "R.java id mismatch: " $1 "." $2 " aapt=" g[$1 "." $2] " R.java=" $4; bad=1 } }
     END { exit bad }' "$RDIR"/${APP_PKG//.//}/R.java "$B"/pinned.txt
rm -rf "$RDIR"/${APP_PKG//.//}

# 6. Robolectric (binary resources) reads this from the test class path. Only android_resource_apk
#    is needed: manifest (package, versionName, theme) and assets are read from the apk itself;
#    android_merged_manifest / android_merged_assets / android_custom_package changed nothing here.
mkdir -p "$B"/test-classes/com/android/tools
echo "android_resource_apk=$B/app-res.apk" > "$B"/test-classes/com/android/tools/test_config.properties
