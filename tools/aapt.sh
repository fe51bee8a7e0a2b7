#!/bin/bash
# Links the app's resources with those of the unpacked AARs through Debian's aapt: R.java for
# com.norlenia and for every library package, the resource file that Robolectric reads, and the
# classes of each AAR on the class path. Usage: tools/aapt.sh <build directory>
set -e
out="$1"
cd "$(dirname "$0")/.."
res=(); pkgs=()
for aar in $(find "$out/aars" -name '*.aar'); do
  [ -d "${aar%.aar}" ] || (mkdir -p "${aar%.aar}" && cd "${aar%.aar}" && jar xf "$aar")
done
for manifest in $(find "$out/aars" -name AndroidManifest.xml | sort); do
  dir=$(dirname "$manifest")
  pkg=$(tr '\n' ' ' < "$manifest" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ ! -e "$dir/.classes-unpacked" ]; then
    mkdir -p "$out/aar-classes"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$out/aar-classes" && jar xf "$jar")
    done
    touch "$dir/.classes-unpacked"
  fi
  # the androidx AARs repeat the support library's attributes: their R comes from those names
  case "$pkg" in androidx.*) continue;; esac
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
mkdir -p "$out/classes" && cp -r "$out/aar-classes/." "$out/classes/"
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^com\.norlenia$' | sort -u | paste -sd:)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$extra"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.norlenia
PROPS
