#!/usr/bin/env bash
# Android side of the Maven build (run by exec-maven-plugin in generate-sources):
#  1. the source tree that is compiled: src/main/java less the files that build/left-out.txt lists;
#  2. each AAR's classes into target/classes (test-only AARs into target/test-classes), its res for aapt;
#  3. Debian's aapt: R classes for the app's packages and every AAR's, and the resources apk Robolectric loads.
set -euo pipefail
base=$1
target=$2
src=$base/src/main/java

# 1. included sources (symlinks to the real files, so compiler errors point at files one can edit)
inc=$target/included-src
rm -rf "$inc"
mkdir -p "$inc"
grep -v '^#' "$base/build/left-out.txt" | sed 's/[[:space:]]*#.*$//; /^[[:space:]]*$/d' | sort -u > "$target/left-out.sorted"
(cd "$src" && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | sort) \
  | comm -23 - "$target/left-out.sorted" | while IFS= read -r f; do
    mkdir -p "$inc/$(dirname "$f")"
    ln -s "$src/$f" "$inc/$f"
  done

# 2. AARs
aar_dir=$target/aar
mkdir -p "$aar_dir" "$target/classes" "$target/test-classes"
unpack() { # aar file, classes dir
  local aar=$1 classes=$2 name out
  name=$(basename "$aar" .aar)
  out=$aar_dir/$name
  [ -f "$out/.done" ] && return 0
  rm -rf "$out"; mkdir -p "$out"
  unzip -q -o "$aar" -d "$out/raw"
  [ -f "$out/raw/classes.jar" ] && unzip -q -o "$out/raw/classes.jar" -d "$classes" -x 'META-INF/MANIFEST.MF'
  for j in "$out"/raw/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$classes" -x 'META-INF/MANIFEST.MF'; done
  [ -f "$out/raw/AndroidManifest.xml" ] && cp "$out/raw/AndroidManifest.xml" "$out/"
  [ -f "$out/raw/R.txt" ] && cp "$out/raw/R.txt" "$out/"
  if [ -d "$out/raw/res" ]; then
    cp -r "$out/raw/res" "$out/res"
    # aapt1 cannot read a few forms that current AARs use: rewrite the unpacked copies
    find "$out/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<declare-styleable/,/<\/declare-styleable>/ s#(<attr name="android:[^"]+")[[:space:]]+format="[^"]*"#\1#g' \
      -e '/<declare-styleable/,/<\/declare-styleable>/ s#<attr format="[^"]*"[[:space:]]+(name="android:[^"]+")#<attr \1#g' \
      -e '/android:lStar/d'
    find "$out/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -E \
      -e 's#"@id/#"@+id/#g' -e 's#[[:space:]]android:lStar="[^"]*"##g'
  fi
  rm -rf "$out/raw"
  touch "$out/.done"
}
declare -A in_main=()
for aar in "$target"/aar-files/main/*.aar; do [ -f "$aar" ] || continue; in_main[$(basename "$aar")]=1; unpack "$aar" "$target/classes"; done
for aar in "$target"/aar-files/test/*.aar; do [ -f "$aar" ] || continue; [ -n "${in_main[$(basename "$aar")]:-}" ] && continue; unpack "$aar" "$target/test-classes"; done

# 3. aapt
res_args=()
[ -d "$base/src/main/res" ] && res_args+=(-S "$base/src/main/res")
pkgs="j0kx.s3hll.bejj.kt49g.d1782290508550164148:resources:app.resources.generated.ids.main"
for d in "$aar_dir"/*/; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && pkgs="$pkgs:$p"
  fi
done
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r" "$target/generated-test-resources/aapt/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$pkgs" \
  -F "$target/resources.ap_"
python3 "$base/build/r-lstar.py" "$target/generated-sources/r"
[ -d "$base/src/main/assets" ] && assets=$base/src/main/assets || assets=$target/no-assets
mkdir -p "$assets"
cat > "$target/generated-test-resources/aapt/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.miveza.mh
PROPS
