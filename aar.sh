#!/usr/bin/env bash
# Build step (generate-sources): puts the classes of each AAR dependency on the class path and makes
# R.java and the resource apk with Debian's aapt from src/main/res and the AARs' res/.
set -euo pipefail
cd "$(dirname "$0")"
t=target
# nothing to do when the AARs are those of the last run and the resource apk is newer than our own
aars=$(ls $t/aar/all $t/aar/main)
if [ -f $t/resources.ap_ ] && [ "$aars" = "$(cat $t/aar/list 2>/dev/null)" ] \
    && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml -newer $t/resources.ap_ | head -1)" ]; then
  exit 0
fi
rm -rf $t/aar/x $t/aar/res
mkdir -p $t/classes $t/test-classes $t/aar/x $t/aar/res $t/generated-sources/r
res_args=() packages=()
for aar in $t/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  out=$t/classes
  [ -f "$t/aar/main/$name.aar" ] || out=$t/test-classes
  x=$t/aar/x/$name
  unzip -qo "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  # the support library's resources repeat androidx's; only its classes are wanted
  if [ "$out" = $t/classes ] && [ -d "$x/res" ] && [[ $name != com.android.support.* && $name != android.arch.* ]]; then
    # aapt v1 reads neither <id name=".."/> nor a format= on an android: attribute of a styleable
    find "$x/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]+")\s+format="[^"]+"#\1#g' \
      -e 's#<attr format="[^"]+"\s+(name="android:[^"]+")#<attr \1#g' {} +
    res_args+=(-S "$x/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-crunch --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I $t/aar/android-14.jar -J $t/generated-sources/r --extra-packages "$extra" \
  -F $t/resources.ap_
echo "$aars" > $t/aar/list
