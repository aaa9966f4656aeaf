#!/usr/bin/env bash
# Works out the compile set and writes it into pom.xml:
#  1. Kotlin: kotlinc drops each .kt file with an error until the rest compile; the rest are
#     listed between the kotlin-set marks.
#  2. Java: starting from every .java file under src/main/java and stubs/java, javac drops each
#     file that has an error until the rest compiles; the files dropped become the <excludes>
#     between the compile-set marks (a whole folder as folder/*.java).
#  3. Tests: each test file that doesn't compile against that set goes between the test-set marks.
# Needs one `mvn -q -DskipTests generate-sources` first (library classes, the jar lists); with
# TARGET=DIR it reads a build made with -Dbuild.dir=DIR.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=${TARGET:-$base/target}
work=$target/compile-set
rm -rf "$work"; mkdir -p "$work/classes" "$work/gen"
[ -s "$target/jars.txt" ] && [ -s "$target/test-jars.txt" ] && [ -s "$target/aapt/link-args.txt" ] || {
  echo "run 'mvn -q -DskipTests generate-sources' first" >&2; exit 2; }

# R from the current res/ (as scripts/compile-all.sh does)
mapfile -t link < "$target/aapt/link-args.txt"
aapt package -f -m --auto-add-overlay --max-res-version 29 -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${link[@]}" \
  -J "$work/gen" > "$work/aapt.log" 2>&1 || { echo "aapt failed:"; grep -i error "$work/aapt.log" | head -20; exit 1; }
find "$work/gen" -name '*.java' > "$work/gen.txt"
libs=$work/libs; mkdir -p "$libs"
# the library classes: the AARs' jars (target/classes also holds the project's own classes)
for jar in "$target"/aars/*/classes.jar "$target"/aars/*/libs/*.jar; do
  [ -f "$jar" ] && unzip -q -o "$jar" -d "$libs" 2>/dev/null || true
done
cp="$libs:$(cat "$target/jars.txt")"

# 1. Kotlin
m2=${HOME}/.m2/repository
kv=$(sed -n 's:.*<kotlin.version>\(.*\)</kotlin.version>.*:\1:p' "$base/pom.xml")
kcp=$(ls "$m2/org/jetbrains/kotlin/kotlin-compiler-embeddable/$kv/"*.jar "$m2/org/jetbrains/kotlin/kotlin-stdlib/$kv/kotlin-stdlib-$kv.jar" \
  "$m2/org/jetbrains/kotlin/kotlin-script-runtime/$kv/"*.jar "$m2/org/jetbrains/kotlin/kotlin-daemon-embeddable/$kv/"*.jar \
  "$m2"/org/jetbrains/kotlin/kotlin-reflect/*/*.jar "$m2"/org/jetbrains/intellij/deps/trove4j/*/*.jar \
  "$m2"/org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/*/*.jar "$m2"/org/jetbrains/annotations/13.0/*.jar 2>/dev/null | paste -sd: -)
find "$base/src/main/java" "$base/stubs/java" -name '*.kt' | sort > "$work/kt.txt"
while [ -s "$work/kt.txt" ]; do
  rm -rf "$work/kclasses"; mkdir -p "$work/kclasses"
  mapfile -t kts < "$work/kt.txt"
  if java -cp "$kcp" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -nowarn -jvm-target 17 -no-stdlib -no-reflect \
      -cp "$cp:$kcp" -d "$work/kclasses" -Xjava-source-roots="$base/src/main/java,$base/stubs/java,$work/gen" \
      "${kts[@]}" "$work/gen" > "$work/kotlinc.log" 2>&1; then break; fi
  grep -oP '^[^ :]+\.kt(?=:[0-9]+:[0-9]+: error:)' "$work/kotlinc.log" | xargs -r realpath | sort -u > "$work/kbad.txt" || true
  [ -s "$work/kbad.txt" ] || { echo "kotlinc failed without a file error:"; head -20 "$work/kotlinc.log"; exit 1; }
  comm -23 "$work/kt.txt" "$work/kbad.txt" > "$work/next.txt"; mv "$work/next.txt" "$work/kt.txt"
done
echo "kotlin: $(wc -l < "$work/kt.txt") files compile"
kcp_out="$work/kclasses"; [ -s "$work/kt.txt" ] || kcp_out=""

# 2. Java
find "$base/src/main/java" "$base/stubs/java" -name '*.java' | sort > "$work/set.txt"
: > "$work/dropped.txt"
for round in $(seq 1 40); do
  rm -rf "$work/classes"; mkdir -p "$work/classes"
  if javac -nowarn -proc:none -implicit:none -encoding UTF-8 -Xmaxerrs 100000 -J-Xmx3g \
       -cp "$kcp_out:$cp" -d "$work/classes" @"$work/set.txt" @"$work/gen.txt" > "$work/javac.log" 2>&1; then
    break
  fi
  grep -oP '^/[^:]+\.java(?=:[0-9]+: error:)' "$work/javac.log" | sort -u > "$work/bad.txt" || true
  [ -s "$work/bad.txt" ] || { echo "javac failed without a file error:"; head -20 "$work/javac.log"; exit 1; }
  cat "$work/bad.txt" >> "$work/dropped.txt"
  comm -23 "$work/set.txt" "$work/bad.txt" > "$work/next.txt"; mv "$work/next.txt" "$work/set.txt"
  echo "round $round: dropped $(wc -l < "$work/bad.txt"), $(wc -l < "$work/set.txt") left"
done

# 3. Tests: each one alone against the set
: > "$work/tests-dropped.txt"
tcp="$work/classes:$kcp_out:$libs:$target/test-classes:$(cat "$target/test-jars.txt")"
find "$base/src/test/java" -name '*.java' 2>/dev/null | sort | while read -r t; do
  mkdir -p "$work/tclasses"
  javac -nowarn -proc:none -implicit:none -encoding UTF-8 -cp "$tcp" -sourcepath "$base/src/test/java" \
    -d "$work/tclasses" "$t" > "$work/tjavac.log" 2>&1 || echo "$t" >> "$work/tests-dropped.txt"
done

python3 - "$base" "$work" <<'PY'
import os, sys, collections
base, work = sys.argv[1], sys.argv[2]
roots = [base + "/src/main/java/", base + "/stubs/java/"]
def rel(p, rs):
    for r in rs:
        if p.startswith(r): return p[len(r):]
def block(pom, mark, lines):
    a = pom.index(f"<!-- {mark} -->") + len(f"<!-- {mark} -->")
    b = pom.index(f"<!-- /{mark} -->")
    indent = pom[pom.rindex("\n", 0, a - len(f"<!-- {mark} -->")):a - len(f"<!-- {mark} -->")]
    return pom[:a] + "".join(indent + l for l in lines) + indent + pom[b:]
dropped = sorted({rel(l.strip(), roots) for l in open(work + "/dropped.txt") if l.strip()})
by_dir = collections.defaultdict(list)
for f in dropped: by_dir[os.path.dirname(f)].append(f)
lines = []
for d in sorted(by_dir):
    total = sum(1 for r in roots if os.path.isdir(r + d) for n in os.listdir(r + d) if n.endswith(".java"))
    if len(by_dir[d]) == total:
        lines.append(f"<exclude>{d}/*.java</exclude>" if d else "<exclude>*.java</exclude>")
    else:
        lines += [f"<exclude>{f}</exclude>" for f in by_dir[d]]
kts = ["<sourceDir>${project.basedir}/" + os.path.relpath(l.strip(), base) + "</sourceDir>"
       for l in open(work + "/kt.txt") if l.strip()]
tests = ["<testExclude>" + rel(l.strip(), [base + "/src/test/java/"]) + "</testExclude>"
         for l in open(work + "/tests-dropped.txt") if l.strip()]
pom = open(base + "/pom.xml").read()
pom = block(pom, "compile-set", lines)
pom = block(pom, "kotlin-set", kts)
pom = block(pom, "test-set", tests)
open(base + "/pom.xml", "w").write(pom)
print(f"compile set: {len(dropped)} Java files left out ({len(lines)} exclude lines), "
      f"{len(kts)} Kotlin files in, {len(tests)} test files left out")
PY
