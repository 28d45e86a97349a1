#!/bin/bash
# Run by exec-maven-plugin in generate-sources (cwd = ${basedir}), after
# maven-dependency-plugin copied all .aar dependencies to target/aars.
set -euo pipefail
FW=/usr/share/android-framework-res/framework-res.apk   # API 29
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then   # needs root
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi
rm -rf target/aar target/lstar target/generated-sources/r
mkdir -p target/aar target/lstar/res/values target/classes target/generated-sources/r
RES=() PKGS=()
for a in target/aars/*.aar; do
  d=target/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d target/classes
  if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
# aapt 1 does not know aapt2's <id name=".."/> shorthand used in the aars' values.xml
find target/aar -path '*/res/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
# androidx.core >= 1.7 uses android:lStar (API 31), unknown to the API-29 framework-res.apk:
# build a one-attribute "android" package with lStar's real public id and pass it as a 2nd -I
echo '<manifest package="android"/>' > target/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > target/lstar/res/values/lstar.xml
aapt package -f -x -M target/lstar/AndroidManifest.xml -S target/lstar/res -F target/lstar.apk
# R.java for package `unnamed` (manifest package) + every aar package; apk manifest renamed to a
# dotted name because Android's PackageParser rejects "unnamed" (needs at least one '.')
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -I "$FW" -I target/lstar.apk \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" --rename-manifest-package unnamed.app \
  -J target/generated-sources/r -F target/resources.ap_ \
  2>&1 | { grep -v '^ResourceType W .*entry' || true; }   # harmless warnings caused by the 2nd -I
