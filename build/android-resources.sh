#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar, compiles the app's resources with theirs
# into R classes and target/resources.ap_, and tells Robolectric where they are.
set -euo pipefail
root=$1
target=$root/target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for jarfile in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jarfile" ] && (cd "$target/classes" && jar xf "$jarfile")
  done
  rm -rf "$target/classes/META-INF"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && [ -d "$dir/res" ] && packages+=("$package")
done
for aar in "$target"/test-aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar" classes.jar && cd "$target/test-classes" && jar xf "$dir/classes.jar")
done
rm -rf "$target/test-classes/META-INF"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=aleksandar.mydiary
PROPS
