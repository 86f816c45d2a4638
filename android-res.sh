#!/usr/bin/env bash
# Android resources and AAR classes for a Maven build; run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin copied every resolved AAR to target/aars/*.aar.
# Needs: apt-get install -y aapt android-framework-res   (aapt v1, framework-res of API 29)
#  1. each AAR's classes.jar (+ libs/*.jar) is unzipped into target/classes, so kotlinc, javac and
#     surefire see the library classes with no class-path tricks;
#  2. aapt links src/main/res + every AAR's res/ + src/main/assets against framework-res into
#     target/app-res.apk and writes R.java for the library packages (--extra-packages), which are
#     compiled into target/classes; aapt's R.java for the app package is dropped (the hand-written
#     R.java in src/main/java is the one compiled; res/values/public.xml pins its ids);
#  3. target/test-classes/com/android/tools/test_config.properties points Robolectric at the apk.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
T=${1:-$PWD/target}
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$PWD/src/main/AndroidManifest.xml
ASSETS=$PWD/src/main/assets
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "android-res.sh: apt-get install -y aapt android-framework-res" >&2; exit 1; }
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
APP_PKG=$(pkg_of "$MANIFEST")

mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aapt-ids/values"
dirs=("$PWD/src/main/res")
pkgs=()
for f in "$T"/aars/*.aar; do
  aar=${f%.aar}
  rm -rf "$aar" && unzip -qo "$f" -d "$aar"
  for jar in "$aar/classes.jar" "$aar"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
  done
  # an R class only for libraries whose code uses one (non-empty R.txt)
  pkg=$(pkg_of "$aar/AndroidManifest.xml")
  if [ -n "$pkg" ] && { [ ! -f "$aar/R.txt" ] || [ -s "$aar/R.txt" ]; }; then pkgs+=("$pkg"); fi
  if [ -d "$aar/res" ]; then
    # aapt v1 vs AARs built for aapt2: drop API 30+ variants (they need a newer framework-res);
    # <id name=x/> -> <item type="id" name=x/>; no format on android: attrs in declare-styleable;
    # a percentage <dimen> becomes a fraction item
    rm -rf "$aar"/res/*-v[3-9][0-9]
    find "$aar/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" name="\1" format="fraction">\2</item>#g' {} +
    dirs+=("$aar/res")
  fi
done
rm -rf "$T/classes/module-info.class" "$T/classes/META-INF/versions"

# aapt v1 rejects @id/x before some file defined it (aapt2 allows forward references),
# and pins public ids before layouts are read: pre-declare every @+id/ of every res dir
{ echo '<resources>'
  { grep -rhoE '@\+id/[A-Za-z0-9_.]+' "${dirs[@]}" || true; } | sort -u | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'
  echo '</resources>'; } > "$T/aapt-ids/values/ids.xml"
dirs+=("$T/aapt-ids")

GEN=$T/generated-sources/aapt
rm -rf "$GEN" && mkdir -p "$GEN"
args=(); for d in "${dirs[@]}"; do args+=(-S "$d"); done   # first -S wins; the rest are overlays
if [ -d "$ASSETS" ]; then args+=(-A "$ASSETS"); fi
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FW" "${args[@]}" \
  -J "$GEN" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/app-res.apk"
rm -f "$GEN/${APP_PKG//.//}/R.java"
find "$GEN" -name R.java > "$T/aapt-r-sources.txt"
javac --release 17 -nowarn -encoding UTF-8 -d "$T/classes" @"$T/aapt-r-sources.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/app-res.apk
android_custom_package=$APP_PKG
PROPS
