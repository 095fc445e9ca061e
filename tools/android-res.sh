#!/usr/bin/env bash
# Android side of the Maven build (run by maven-antrun in generate-sources, see pom.xml):
#  1. unzip every AAR copied by maven-dependency-plugin (target/aar/test holds all of them,
#     target/aar/main the runtime ones) and patch their res/values* for aapt 1;
#  2. extract classes.jar and libs/*.jar into target/classes (main AARs) or target/test-classes
#     (test-only AARs);
#  3. aapt 1 package: app res first, then every AAR res dir -> R.java files in
#     target/generated-sources/r and target/resources.ap_;
#  4. write target/test-classes/com/android/tools/test_config.properties for Robolectric.
set -euo pipefail

BASE=$(cd "$(dirname "$0")/.." && pwd)
T=$BASE/target
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
X=$T/aar/x
ASSETS=$T/android-assets
GEN=$T/generated-sources/r

mkdir -p "$X" "$T/classes" "$T/test-classes" "$ASSETS" "$GEN"

# 1. unzip + patch (skipped when the .done stamp is newer than the .aar)
shopt -s nullglob
aars=("$T"/aar/test/*.aar)
if [ ${#aars[@]} -eq 0 ]; then
  echo "android-res.sh: no AARs in $T/aar/test (run through Maven: mvn generate-sources)" >&2
  exit 1
fi
for aar in "${aars[@]}"; do
  name=$(basename "$aar" .aar)
  d=$X/$name
  if [ -f "$d/.done" ] && [ "$d/.done" -nt "$aar" ]; then continue; fi
  rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  if [ -d "$d/res" ]; then
    # aapt 1 cannot read <id name="x"/> nor the API 31 attr android:lStar (framework-res is API 29)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e '/android:lStar/d' {} +
  fi
  touch "$d/.done"
done

# 2. classes, and collect res dirs / library packages
S=()
PKGS=()
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
for aar in "${aars[@]}"; do
  name=$(basename "$aar" .aar)
  d=$X/$name
  if [ -f "$T/aar/main/$name.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/MANIFEST.MF'
  for j in "$d"/libs/*.jar; do unzip -qo "$j" -d "$out" -x 'META-INF/MANIFEST.MF'; done
  [ -d "$d/res" ] && S+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1 || true)
    if [ -n "$p" ] && [ "$p" != "$APP_PKG" ]; then PKGS+=("$p"); fi
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

# 3. aapt 1
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -S "$RES" "${S[@]}" \
  -I "$FW" \
  -J "$GEN" -F "$T/resources.ap_" --extra-packages "$EXTRA"

# 4. Robolectric's view of the (unmerged) app
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_assets=$ASSETS
android_resource_apk=$T/resources.ap_
PROPS
