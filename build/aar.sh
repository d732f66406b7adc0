#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): puts each AAR's classes.jar on the class path,
# runs aapt over the app's and the AARs' resources (R classes, target/resources.ap_) and
# writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
mkdir -p $T/aar $T/aar-classes $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FRAMEWORK ] || { echo "aapt and android-framework-res are needed (apt-get install aapt android-framework-res)"; exit 1; }

res_args=(); packages="com.brirotor.mkmbase:com.brirotor.mkmapp:com.brirotor.assessment:com.brirotor.blog:com.brirotor.timesheet:com.brirotor.dashboard:com.brirotor.feedback"
for aar in $T/aar-all/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar/$name
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  # the app's AARs go with its classes, test-only ones (androidx.test) with the tests'
  out=$T/test-classes; [ -f "$T/aar-main/$name.aar" ] && out=$T/aar-classes
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d $out
  [ -f "$T/aar-main/$name.aar" ] || continue
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # androidx.core.R is the project's own src/main/java/androidx/core/R.java
  if [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.core ]; then packages="$packages:$pkg"; fi
done

cp -r $T/aar-classes/. $T/classes/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$packages" -F $T/resources.ap_

root=$(pwd); apk=$T/resources.ap_; case "$T" in /*) ;; *) apk=$root/$apk;; esac
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_merged_assets=$root/src/main/assets
android_custom_package=com.brirotor.myprogress
PROPS
