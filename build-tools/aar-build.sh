#!/usr/bin/env bash
# Turns the .aar files that maven-dependency-plugin copied to target/aar/{main,all}/ into something javac,
# kotlinc and Robolectric can use (run by exec-maven-plugin in generate-sources):
#   * classes.jar (+ libs/*.jar) of each AAR -> target/classes (test-only AARs -> target/test-classes)
#   * ResFix.java: AAR res/ rewritten into what aapt v1 accepts
#   * aapt (v1) over the app's res/ + every AAR's res/ -> R.java for the app, target/R.txt (all ids) and
#     target/resources.ap_ (binary resources + assets) for Robolectric; RGen.java: R.java of each library package
#   * target/test-classes/com/android/tools/test_config.properties pointing Robolectric at them
#   * src/main/cpp/*.c + stubs/cpp/*.c (stand-ins) by gcc, src/main/cpp/grabcut.cpp (on OpenCV) by g++
#     -> target/native/libnative-lib.so, for this machine
set -euo pipefail
BASE=$1          # ${project.basedir}
T=$2             # ${project.build.directory}
FW=$3            # framework-res.apk given to aapt -I
AAPT=${AAPT:-aapt}
JAVA=${JAVA:-java}  # the pom passes Maven's own ${java.home}/bin/java
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
GEN=$T/generated-sources/r

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$GEN" "$T/merged-assets"

# ---- sources: src/main/java less what build-tools/left-out.txt names (a path, or a folder ending in /) -----
SRC=$T/app-src
rm -rf "$SRC"; mkdir -p "$SRC"
mapfile -t OUT < <(sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' "$BASE/build-tools/left-out.txt")
(cd "$BASE/src/main/java" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||') | while read -r f; do
  for o in "${OUT[@]}"; do [[ "$f" == "$o" || ( "$o" == */ && "$f" == "$o"* ) ]] && continue 2; done
  mkdir -p "$SRC/$(dirname "$f")"; cp "$BASE/src/main/java/$f" "$SRC/$f"
done
[ -d "$BASE/stubs/java" ] && cp -r "$BASE/stubs/java/." "$SRC/"   # stand-ins for SDKs no registry serves

# ---- 0. unzip the .aar files that maven-dependency-plugin copied ---------------------------------
shopt -s nullglob
X=$T/aar/x
rm -rf "$X"; mkdir -p "$X/main" "$X/all"
for scope in main all; do
  for a in "$T/aar/$scope"/*.aar; do
    n=$(basename "$a" .aar)
    unzip -qo "$a" -d "$X/$scope/$n" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' 'assets/*' 2>/dev/null || true
  done
done
MAIN=$X/main
ALL=$X/all

# aapt v1 cannot read what AGP 7+/aapt2 put in AAR res/ (<id>, <macro>, duplicate styleable attrs, android:lStar,
# inline <aapt:attr>, -v30+ folders against an API 29 framework-res.apk): rewrite it (see ResFix.java)
FW_API=$("$AAPT" dump badging "$FW" 2>/dev/null | sed -n "s/^sdkVersion:'\([0-9]*\)'.*/\1/p")
"$AAPT" dump resources "$FW" | sed -n 's/.*android:attr\/\([A-Za-z_]*\).*/\1/p' | sort -u > "$X/framework-attrs.txt"
"$JAVA" "$(dirname "$0")/ResFix.java" "${FW_API:-29}" "$X/framework-attrs.txt" "$MAIN"/*/res

# ---- 1. classes -------------------------------------------------------------------------------
for d in "$MAIN"/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do
    unzip -qo "$j" -d "$T/classes"
  done
done
for d in "$ALL"/*/; do
  n=$(basename "$d")
  [ -d "$MAIN/$n" ] && continue          # already on the main class path
  for j in "$d"classes.jar "$d"libs/*.jar; do
    unzip -qo "$j" -d "$T/test-classes"
  done
done

# ---- 2. resources -----------------------------------------------------------------------------
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
res_args=()
[ -d "$RES" ] && res_args+=(-S "$RES")
libr=()
for d in "$MAIN"/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "${d}res"); fi
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$app_pkg" ] && libr+=("$p=${d}R.txt")
  fi
  [ -d "$d/assets" ] && cp -rn "$d/assets/." "$T/merged-assets/" 2>/dev/null || true
done
[ -d "$ASSETS" ] && cp -r "$ASSETS/." "$T/merged-assets/"

rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FW" "${res_args[@]}" -A "$T/merged-assets" \
  -J "$GEN" \
  --output-text-symbols "$T" \
  -F "$T/resources.ap_"
# library R classes: only their own symbols, ids of this build (aapt's --extra-packages would give each package
# a copy of every symbol, ~2 MB of source per library, and would lack entries aapt never saw, e.g. *_android_lStar)
"$JAVA" "$(dirname "$0")/RGen.java" "$T/R.txt" "$GEN" "${libr[@]}"

# ---- 3. Robolectric config ---------------------------------------------------------------------
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_assets=$T/merged-assets
android_resource_apk=$T/resources.ap_
android_custom_package=$app_pkg
PROPS
# ---- 4. native-lib, for this machine (surefire's java.library.path is target/native) --------------------
JH=$(dirname "$(dirname "$JAVA")")
mkdir -p "$T/native"
# hidden: only the JNI entry points are exported, so helpers such as compress() do not stand in for zlib's
"${CXX:-g++}" -c -fPIC -O2 -fvisibility=hidden -I/usr/include/opencv4 \
  -o "$T/native/grabcut.o" "$BASE"/src/main/cpp/grabcut.cpp
"${CC:-gcc}" -shared -fPIC -O2 -fvisibility=hidden -I"$JH/include" -I"$JH/include/linux" -I"$BASE/src/main/cpp" -o "$T/native/libnative-lib.so" \
  "$BASE"/src/main/cpp/*.c "$BASE"/stubs/cpp/*.c "$T/native/grabcut.o" -lopencv_imgproc -lopencv_core -lstdc++ -lm

echo "aar-build: $(ls -d "$MAIN"/*/ | wc -l) AARs, R for $app_pkg + ${#libr[@]} library R.txt files"
