#!/usr/bin/env bash
# Android build steps that Maven can't do itself, run from the pom through antrun.
#   main: explode the runtime AARs' jars into target/classes, then let Debian's aapt build
#         target/resources.ap_ (app + library resources, Capacitor's assets) and the libraries' R classes.
#   test: explode the test-only AARs' jars into target/test-classes.
set -euo pipefail
mode=$1
t=target
explode() { # $1 = aar folder, $2 = class output folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
    done
  done
  return 0
}
if [ "$mode" = test ]; then explode $t/aars/test $t/test-classes; exit 0; fi

explode $t/aars/main $t/classes
cap=node_modules/@capacitor/android/capacitor/src/main
gen=$t/generated-sources/aapt
rm -rf "$gen" $t/res-libs $t/assets && mkdir -p "$gen" $t/res-libs $t/assets
res=(-S src/main/res)
pkgs=com.getcapacitor.android
add_res() { # $1 = res folder, $2 = package; aapt v1 takes neither <id name/> nor android:lStar
  local copy=$t/res-libs/$2
  cp -r "$1" "$copy"
  find "$copy" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#android:lStar="[^"]*"##g; /<attr name="android:lStar"/d' {} +
  res+=(-S "$copy")
}
add_res $cap/res com.getcapacitor.android
for d in $t/aar/*/; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] || continue
  pkgs=$pkgs:$pkg
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && add_res "$d/res" "$pkg"
  [ -d "$d/assets" ] && cp -r "$d/assets/." $t/assets/
done
cp $cap/assets/* $t/assets/
[ -d src/main/assets ] && cp -r src/main/assets/. $t/assets/
# Robolectric reads the apk's manifest; Debian's aapt (Android 10) doesn't know foregroundServiceType="specialUse".
mkdir -p $t/aapt && sed 's/android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > $t/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M $t/aapt/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F $t/resources.ap_ \
  --extra-packages "$pkgs" -A $t/assets
# The app keeps its own R.java with its fixed ids; androidx.core reads ColorStateListItem_android_lStar.
rm -f "$gen"/com/rentevex/skweladabaw/R.java
find "$gen" -name R.java -exec sed -i -E 's#^(\s*)public static int ColorStateListItem_lStar = (.*);#&\n\1public static int ColorStateListItem_android_lStar = \2;#' {} +
