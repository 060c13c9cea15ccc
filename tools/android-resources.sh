#!/usr/bin/env bash
# Unpacks the AARs (classes for the class path, res/ for aapt), builds R.java for the app and the
# libraries with Debian's aapt, and the binary resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/aar-classes $T/aar-test-classes $T/generated-sources/r
mkdir -p $T/aar $T/aar-classes $T/aar-test-classes $T/generated-sources/r $T/test-classes/com/android/tools
res_args=(); packages=(com.evvonia)
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar/$name
  unzip -qo "$aar" -d "$dir"
  classes=$T/aar-classes
  case "$name" in androidx.test.*) classes=$T/aar-test-classes;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*' 'module-info.class' 2>/dev/null || true
  done
  case "$name" in androidx.test.*|com.android.support.*) continue;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# aapt 1 rejects framework attributes that a library re-declares with a format.
for f in $T/aar/*constraintlayout*/res/values/values.xml; do
  [ -f "$f" ] && sed -i -E 's#<attr format="[^"]*" name="(android:[A-Za-z_]+)"#<attr name="\1"#g' "$f"
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I $FRAMEWORK --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.evvonia.nativeandroid
PROPS
