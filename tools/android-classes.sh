#!/usr/bin/env bash
# Puts the AARs that the pom copied into target/aars on the class path, since Maven puts none there:
# unzips each AAR's classes.jar and libs/*.jar into target/classes, makes one resource package of
# the library's manifest and every AAR's res with Debian's aapt, compiles the R classes of every
# package into target/classes and writes Robolectric's config that points at that resource package.
set -euo pipefail
target=$1
framework=$2
base=$(dirname "$target")
work=$target/android
classes=$target/classes
stamp=$work/stamp
if [ -f "$stamp" ] && [ -z "$(find "$target/aars" "$base/src/main/AndroidManifest.xml" "$0" -newer "$stamp" | head -1)" ]; then
  exit 0
fi
rm -rf "$work"
mkdir -p "$work/gen" "$work/aar" "$classes" "$target/test-classes/com/android/tools"
packages=()
resources=()
for aar in "$target"/aars/*.aar; do
  dir=$work/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ]; then
    # Debian's aapt takes no <id name=...> tag, and its framework has no android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]*)">[^<]*</id>#<item type="id" name="\1"/>#g' \
      -e 's#[[:space:]]*android:lStar="[^"]*"##g' -e 's#<attr name="android:lStar"[^>]*/>##g' \
      -e 's#<item name="android:lStar">[^<]*</item>##g' {} +
    resources+=(-S "$dir/res")
  fi
done
# The library's manifest as an app's manifest merge expands it, for this package as the test host.
package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
sed "s/\${applicationId}/$package/g" "$base/src/main/AndroidManifest.xml" > "$work/AndroidManifest.xml"
rm -f "$classes"/META-INF/MANIFEST.MF "$classes"/META-INF/*.SF "$classes"/META-INF/*.RSA
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$work/AndroidManifest.xml" -I "$framework" \
  "${resources[@]}" --extra-packages "$extra" -J "$work/gen" -F "$target/$package.ap_"
find "$work/gen" -name R.java > "$work/sources"
javac -nowarn --release 17 -d "$classes" @"$work/sources"
echo "android_resource_apk=$target/$package.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
touch "$stamp"
