#!/usr/bin/env bash
# Does for Maven what the Android build does with the libraries in target/libs: puts the classes
# of each jar and AAR beside the app's, links the app's, Capacitor's and the AARs' resources with
# Debian's aapt into target/resources.ap_, and writes an R class for every library package.
# Run by Maven from the project's root; $1 is Capacitor's src/main.
set -euo pipefail
capacitor=$1
out=target
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/generated-sources/r" "$out/classes"
sources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for lib in "$out"/libs/*; do
  name=$(basename "$lib")
  case "$name" in
    *.jar) unzip -qo "$lib" -x 'META-INF/*' -d "$out/classes" ;;
    *.aar)
      dir="$out/aar/${name%.aar}"
      unzip -qo "$lib" -d "$dir"
      [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$out/classes"
      if [ -d "$dir/res" ]; then
        # This aapt (Android 10) refuses <id name=…/> and the attribute android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
          -e '/<attr name="android:lStar"\s*\/>/d' -e 's#android:lStar="[^"]*"##g' {} +
        sources+=(-S "$dir/res")
        packages+=:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
      fi ;;
  esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${sources[@]}" \
  -A "$capacitor/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" --extra-packages "$packages" -F "$out/resources.ap_"
# The app's own R is the committed one, whose ids public.xml keeps.
rm "$out/generated-sources/r/com/calvotor/thinkfromhere/R.java"
