#!/usr/bin/env bash
# Compiles the whole tree, nothing left out, and prints the error count per folder.
#   scripts/compile-all.sh [OUT_DIR]      (default: target/compile-all)
# Needs one `mvn -q -DskipTests generate-sources` first (with TARGET=DIR: one made with
# -Dbuild.dir=DIR) (it unpacks the AARs into target/classes
# and lists the jars in target/jars.txt). Resources are linked anew from src/main/res into
# OUT_DIR, so R reflects the current res/. Writes nothing else under target/: several people can
# run it at once with their own OUT_DIR. Full logs: OUT_DIR/kotlinc.log, OUT_DIR/javac.log.
set -uo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
out=$(realpath -m "${1:-$base/target/compile-all}")
target=${TARGET:-$base/target}
[ -s "$target/jars.txt" ] && [ -s "$target/aapt/link-args.txt" ] || {
  echo "run 'mvn -q -DskipTests generate-sources' first" >&2; exit 2; }
rm -rf "$out"; mkdir -p "$out/gen" "$out/libs" "$out/classes"

# the library classes: the AARs' jars (target/classes also holds the project's own classes)
for jar in "$target"/aars/*/classes.jar "$target"/aars/*/libs/*.jar; do
  [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/libs" 2>/dev/null || true
done

mapfile -t link < "$target/aapt/link-args.txt"
aapt package -f -m --auto-add-overlay --max-res-version 29 -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${link[@]}" \
  -J "$out/gen" > "$out/aapt.log" 2>&1 || { echo "aapt failed:"; grep -i error "$out/aapt.log" | head -20; }

cp="$out/libs:$(cat "$target/jars.txt")"
m2=${HOME}/.m2/repository
kv=$(sed -n 's:.*<kotlin.version>\(.*\)</kotlin.version>.*:\1:p' "$base/pom.xml")
kcp=$(ls "$m2/org/jetbrains/kotlin/kotlin-compiler-embeddable/$kv/"*.jar "$m2/org/jetbrains/kotlin/kotlin-stdlib/$kv/kotlin-stdlib-$kv.jar" \
  "$m2/org/jetbrains/kotlin/kotlin-script-runtime/$kv/"*.jar "$m2/org/jetbrains/kotlin/kotlin-daemon-embeddable/$kv/"*.jar \
  "$m2"/org/jetbrains/kotlin/kotlin-reflect/*/*.jar "$m2"/org/jetbrains/intellij/deps/trove4j/*/*.jar \
  "$m2"/org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/*/*.jar "$m2"/org/jetbrains/annotations/13.0/*.jar 2>/dev/null | paste -sd: -)
mapfile -t kts < <(find "$base/src/main/java" "$base/stubs/java" -name '*.kt' 2>/dev/null | sort)
if [ ${#kts[@]} -gt 0 ]; then
  java -cp "$kcp" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -nowarn -jvm-target 17 -no-stdlib -no-reflect \
    -cp "$cp:$kcp" -d "$out/classes" \
    -Xjava-source-roots="$base/src/main/java,$base/stubs/java,$out/gen" \
    "${kts[@]}" "$out/gen" > "$out/kotlinc.log" 2>&1
fi
find "$base/src/main/java" "$base/stubs/java" "$out/gen" -name '*.java' > "$out/sources.txt"
javac -nowarn -proc:none -implicit:none -encoding UTF-8 -Xmaxerrs 100000 -J-Xmx2g \
  -cp "$out/classes:$cp" -d "$out/classes" @"$out/sources.txt" > "$out/javac.log" 2>&1

# error count per folder
{
  grep -E '^[^ ]+\.kt:[0-9]+:[0-9]+: error:' "$out/kotlinc.log" 2>/dev/null | sed -E 's#:[0-9]+:[0-9]+: error:.*##' || true
  grep -E '^/.*\.java:[0-9]+: error:' "$out/javac.log" | sed -E 's#:[0-9]+: error:.*##' || true
} | sed -E "s#^$base/##; s#^\./##; s#/[^/]*\$##" | sort | uniq -c | sort -k2 > "$out/counts.txt"
cat "$out/counts.txt"
echo "total: $(awk '{s+=$1} END {print s+0}' "$out/counts.txt") errors in $(wc -l < "$out/counts.txt") folders"
