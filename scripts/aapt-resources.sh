#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin):
#   aapt-resources.sh BASEDIR BUILD_DIR [FRAMEWORK_RES_APK] [AAPT] [MAX_RES_API]
#
# 1. Unpacks every AAR listed by dependency:build-classpath (target/aar-main.txt,
#    target/aar-test.txt; paths into the local Maven repository) into target/aars/NNN-name/,
#    and merges each AAR's classes.jar (+ libs/*.jar) into target/classes (main AARs)
#    or target/test-classes (androidx.test AARs), where kotlinc, javac and surefire see them.
# 2. Links the app's res/ plus the res/ of every AAR with Debian's aapt (v1) against the
#    API 29 framework-res.apk, writing
#      target/generated-sources/aapt/**/R.java  R for the app package and for every AAR
#                                               package whose code uses resources
#      target/aapt/app.ap_                      resources APK for Robolectric
#      target/aapt/R.txt                        symbol table (ids, for checking)
#      target/aapt/link-args.txt                the AAR res dirs and packages (scripts/compile-all.sh)
# 3. Builds each stubs/native/NAME.c into target/native/libNAME.so (the stand-in native libraries).
set -euo pipefail
trap 'echo "error: scripts/aapt-resources.sh failed at line $LINENO: $BASH_COMMAND" >&2' ERR

basedir=$1
build=$2
framework=${3:-/usr/share/android-framework-res/framework-res.apk}
aapt=${4:-aapt}
# Resource dirs qualified for a newer API than the framework we link against (e.g. material
# >= 1.6's values-v31 -> @android:color/system_neutral1_1000, API 31) cannot link: aapt's
# --max-res-version skips them ("max res 29, skipping values-v31"). 29 = framework-res.apk.
max_res_api=${5:-29}

manifest=$basedir/src/main/AndroidManifest.xml
aars=$build/aars
gen=$build/generated-sources/aapt
out=$build/aapt
classes=$build/classes
test_classes=$build/test-classes

need() {
  command -v "$1" >/dev/null 2>&1 || {
    echo "error: '$1' not found: run ./setup.sh (apt-get install aapt android-framework-res unzip)" >&2
    exit 1
  }
}
need "$aapt"
need unzip
[ -f "$framework" ] || { echo "error: $framework not found: run ./setup.sh" >&2; exit 1; }

# --- 1. AARs -----------------------------------------------------------------------------
# AAR classes are merged into target/classes: if the set of AARs changed since the last
# build (e.g. a version bump without "mvn clean"), start from empty class dirs so that no
# stale library classes survive.
stamp=$build/aar-classes.stamp
current=$(cat "$build/aar-main.txt" "$build/aar-test.txt" 2>/dev/null || true)
if [ -f "$stamp" ] && [ "$(cat "$stamp")" != "$current" ]; then
  rm -rf "$classes" "$test_classes"
fi
rm -rf "$aars" "$gen" "$out"
mkdir -p "$aars" "$gen" "$out" "$classes" "$test_classes"
printf '%s' "$current" > "$stamp"

# sanitize_res RES_DIR: rewrite the constructs in AAR resources (written by AGP/aapt2-era
# tooling) that aapt v1 rejects, each seen in the AARs named below:
#   <id name="x"/>                         -> <item type="id" name="x"/>
#       (lifecycle, savedstate; aapt v1: "Found tag id where item is expected")
#   <attr format="float" name="android:alpha"/> inside a declare-styleable
#                                          -> <attr name="android:alpha"/>
#       (constraintlayout; aapt v1: 'Attribute "android:alpha" has already been defined')
#   <dimen name="x">30%</dimen>            -> <item type="dimen" name="x" format="fraction">30%</item>
#       (material >= 1.6; aapt v1: "Fraction types not allowed (at 'm3_fab_corner_size'
#        with value '30%')")
#   <attr name="android:lStar"/> (androidx.core >= 1.7.0, styleable ColorStateListItem)
#                                          -> <attr name="android_lStar" format="float"/>
#       (aapt v1 vs API 29: "In <declare-styleable> ColorStateListItem, unable to find
#        attribute android:lStar" - lStar is API 31. The local attr yields the same R field
#        name, R.styleable.ColorStateListItem_android_lStar, that core's code reads; only an
#        android:lStar written in a color XML is then ignored, and no resource linked against
#        API 29 can contain one.)
#   "@id/x" in layouts/menus/xml           -> "@+id/x"
#       (material >= 1.4; aapt2 allows forward references to ids declared later in the file,
#        aapt v1: "No resource found that matches the given name (at 'checkedButton' with
#        value '@id/material_clock_period_am_button')")
sanitize_res() {
  local f
  find "$1" -path '*/values*' -name '*.xml' -print0 |
  while IFS= read -r -d '' f; do
    sed -E -i \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">([^<]*%)</dimen>#<item type="dimen" name="\1" format="fraction">\2</item>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
      "$f"
  done
  find "$1" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i 's#"@id/#"@+id/#g'
}

# inline_macros DIR...: aapt2's <macro name="m">value</macro> (AGP 7.2+, e.g. material >= 1.9)
# is unknown to aapt v1 ("Found tag macro where item is expected"). aapt2 substitutes each
# @macro/m reference at compile time; do the same textually, then delete the definitions.
inline_macros() {
  local script=$out/macros.sed i
  { grep -rhoE '<macro name="[^"]+">[^<]*</macro>' --include='*.xml' "$@" || true; } |
    sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#\1\t\2#' |
    while IFS=$'\t' read -r name value; do
      value=${value//\\/\\\\}; value=${value//&/\\&}; value=${value//#/\\#}
      printf 's#@macro/%s\\b#%s#g\n' "$name" "$value"
    done > "$script"
  [ -s "$script" ] || return 0
  echo "aapt: inlining $(wc -l < "$script") <macro> definitions"
  for i in 1 2 3 4 5; do   # macros may refer to macros
    { grep -rlZ --include='*.xml' '@macro/' "$@" || true; } | xargs -0 -r sed -i -f "$script"
  done
  { grep -rlZ --include='*.xml' '<macro name=' "$@" || true; } |
    xargs -0 -r sed -E -i '/<macro name="[^"]+">[^<]*<\/macro>/d'
}

# unpack_list LISTFILE CLASSES_DIR: unpack each AAR of a ':'-separated list, in list order
# (dependency order: direct dependencies first), and merge its jars into CLASSES_DIR.
unpacked=()
unpack_list() {
  local list=$1 dest=$2 f name dir jar n=${#unpacked[@]}
  [ -s "$list" ] || return 0
  IFS=: read -r -a files < "$list" || true   # no trailing newline -> read returns 1
  for f in "${files[@]}"; do
    [ -n "$f" ] || continue
    n=$((n + 1))
    name=$(printf '%03d-%s' "$n" "$(basename "$f" .aar)")
    dir=$aars/$name
    unzip -q -o "$f" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      # META-INF is kept: kotlinc needs the libraries' META-INF/*.kotlin_module files
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
    done
    if [ -d "$dir/res" ]; then sanitize_res "$dir/res"; fi
    unpacked+=("$dir")
  done
}
unpack_list "$build/aar-main.txt" "$classes"
main_count=${#unpacked[@]}
unpack_list "$build/aar-test.txt" "$test_classes"
if [ "$main_count" -gt 0 ]; then inline_macros "$aars"; fi

# --- 2. type-id pins ----------------------------------------------------------------------
# aapt v1 aborts with "First type is not attr!" unless type id 0x01 is attr or empty. Apps
# built by aapt2 have attr at 0x04 (anim=01, animator=02, array=03, attr=04, ...), so pinning
# e.g. attr 0x7f0401da in public.xml leaves 0x01 to the first unpinned type -> abort.
# Fix: give every resource type aapt v1 knows a fixed type id != 0x01 through one dummy
# resource "aapt_type_pin" per type not already pinned by the app's own <public> entries.
# Type 0x01 then stays empty, which aapt v1 (and Android/Robolectric) accept.
pins=$out/pins-res
mkdir -p "$pins/values"
declare -A pinned=()     # type -> type id (decimal) pinned by the app
declare -A used_ids=()
while IFS= read -r line; do
  t=$(grep -o ' type="[^"]*"' <<<"$line" | cut -d'"' -f2 || true)
  id=$(grep -o ' id="0x[0-9a-fA-F]*"' <<<"$line" | cut -d'"' -f2 || true)
  [ -n "$t" ] && [ -n "$id" ] || continue
  tid=$(( (id >> 16) & 0xff ))
  pinned[$t]=$tid
  used_ids[$tid]=1
done < <(grep -h '<public [^>]*id=' "$basedir"/src/main/res/values*/*.xml 2>/dev/null || true)

ns='xmlns:android="http://schemas.android.com/apk/res/android"'
next_id=2
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<!-- generated by scripts/aapt-resources.sh: type-id pins for aapt v1 -->'
  echo '<resources>'
  for t in anim animator array attr bool color dimen drawable font fraction id integer \
           interpolator layout menu mipmap plurals raw string style transition xml; do
    [ -n "${pinned[$t]:-}" ] && continue
    while [ -n "${used_ids[$next_id]:-}" ]; do next_id=$((next_id + 1)); done
    used_ids[$next_id]=1
    case $t in
      array)    echo '  <integer-array name="aapt_type_pin"><item>0</item></integer-array>' ;;
      attr)     echo '  <attr name="aapt_type_pin" format="boolean" />' ;;
      bool)     echo '  <bool name="aapt_type_pin">false</bool>' ;;
      color)    echo '  <color name="aapt_type_pin">#00000000</color>' ;;
      dimen)    echo '  <dimen name="aapt_type_pin">0dp</dimen>' ;;
      drawable) echo '  <drawable name="aapt_type_pin">#00000000</drawable>' ;;
      fraction) echo '  <fraction name="aapt_type_pin">0%</fraction>' ;;
      id)       echo '  <item type="id" name="aapt_type_pin" />' ;;
      integer)  echo '  <integer name="aapt_type_pin">0</integer>' ;;
      plurals)  echo '  <plurals name="aapt_type_pin"><item quantity="other">x</item></plurals>' ;;
      string)   echo '  <string name="aapt_type_pin" translatable="false">x</string>' ;;
      style)    echo '  <style name="aapt_type_pin" />' ;;
      raw)      mkdir -p "$pins/raw"; echo x > "$pins/raw/aapt_type_pin.txt" ;;
      *)        mkdir -p "$pins/$t"
                case $t in
                  anim)         root="alpha $ns android:fromAlpha=\"1\" android:toAlpha=\"1\"" ;;
                  animator)     root="objectAnimator $ns" ;;
                  font)         root="font-family $ns" ;;
                  interpolator) root="linearInterpolator $ns" ;;
                  layout)       root="merge $ns" ;;
                  menu)         root="menu $ns" ;;
                  mipmap)       root="color $ns android:color=\"#00000000\"" ;;
                  transition)   root="transitionSet $ns" ;;
                  *)            root="aapt-type-pin" ;;
                esac
                echo "<$root />" > "$pins/$t/aapt_type_pin.xml" ;;
    esac
    printf '  <public type="%s" name="aapt_type_pin" id="0x7f%02x0000" />\n' "$t" "$next_id"
  done
  echo '</resources>'
} > "$pins/values/public.xml"

# --- 3. aapt -----------------------------------------------------------------------------
# The app's res first: with several -S dirs the first one wins on duplicate resources.
res_args=(-S "$basedir/src/main/res" -S "$pins")
packages=()
for dir in "${unpacked[@]:0:$main_count}"; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  # An AAR needs its own R class when its code references resources (non-empty R.txt).
  if [ -s "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n1 | cut -d'"' -f2 || true)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done

extra=()
if [ ${#packages[@]} -gt 0 ]; then
  extra=(--extra-packages "$(printf '%s\n' "${packages[@]}" | LC_ALL=C sort -u | paste -sd: -)")
fi

# the same link arguments, for scripts/compile-all.sh
printf '%s\n' "${res_args[@]:4}" "${extra[@]}" > "$out/link-args.txt"

assets=()
[ -d "$basedir/src/main/assets" ] && assets=(-A "$basedir/src/main/assets")

"$aapt" package -f -m \
  --auto-add-overlay \
  --max-res-version "$max_res_api" \
  -M "$manifest" \
  -I "$framework" \
  "${res_args[@]}" \
  -J "$gen" \
  --output-text-symbols "$out" \
  "${extra[@]}" \
  "${assets[@]}" \
  -F "$out/app.ap_"

echo "aapt: ${main_count} main AARs + $(( ${#unpacked[@]} - main_count )) test AARs unpacked;" \
  "$(( ${#res_args[@]} / 2 )) res dirs linked; R.java for the app + ${#packages[@]} AAR packages"

# --- 4. stand-in native libraries -----------------------------------------------------------
mkdir -p "$build/native"
for c in "$basedir"/stubs/native/*.c; do
  [ -f "$c" ] || continue
  gcc -shared -fPIC -o "$build/native/lib$(basename "$c" .c).so" "$c"
done
