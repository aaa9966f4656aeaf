#!/usr/bin/env bash
# Works out the compile set and writes it into pom.xml: starting from every .java file under
# src/main/java and stubs/java, javac drops each file that has an error until the rest compiles;
# the files dropped become the <excludes> between the compile-set marks of pom.xml (a whole
# folder as folder/*.java). Kotlin files are listed by hand between the kotlin-set marks.
# Needs one `mvn -q -DskipTests generate-sources` first (library classes, the jar list); with
# TARGET=DIR it reads a build made with -Dbuild.dir=DIR.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=${TARGET:-$base/target}
work=$target/compile-set
rm -rf "$work"; mkdir -p "$work/classes"
[ -s "$target/jars.txt" ] && [ -s "$target/aapt/link-args.txt" ] || {
  echo "run 'mvn -q -DskipTests generate-sources' first" >&2; exit 2; }
cp="$target/classes:$(cat "$target/jars.txt")"
find "$base/src/main/java" "$base/stubs/java" -name '*.java' | sort > "$work/set.txt"
# R from the current res/ (as scripts/compile-all.sh does)
mapfile -t link < "$target/aapt/link-args.txt"
mkdir -p "$work/gen"
aapt package -f -m --auto-add-overlay --max-res-version 29 -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${link[@]}" \
  -J "$work/gen" > "$work/aapt.log" 2>&1 || { echo "aapt failed:"; grep -i error "$work/aapt.log" | head -20; exit 1; }
find "$work/gen" -name '*.java' > "$work/gen.txt"
: > "$work/dropped.txt"
for round in $(seq 1 40); do
  rm -rf "$work/classes"; mkdir -p "$work/classes"
  if javac -nowarn -proc:none -implicit:none -encoding UTF-8 -Xmaxerrs 100000 -J-Xmx3g \
       -cp "$cp" -d "$work/classes" @"$work/set.txt" @"$work/gen.txt" > "$work/javac.log" 2>&1; then
    break
  fi
  grep -oP '^/[^:]+\.java(?=:[0-9]+: error:)' "$work/javac.log" | sort -u > "$work/bad.txt" || true
  [ -s "$work/bad.txt" ] || { echo "javac failed without a file error:"; head -20 "$work/javac.log"; exit 1; }
  cat "$work/bad.txt" >> "$work/dropped.txt"
  comm -23 "$work/set.txt" "$work/bad.txt" > "$work/next.txt"; mv "$work/next.txt" "$work/set.txt"
  echo "round $round: dropped $(wc -l < "$work/bad.txt"), $(wc -l < "$work/set.txt") left"
done
python3 - "$base" "$work" <<'PY'
import os, sys, collections
base, work = sys.argv[1], sys.argv[2]
roots = [base + "/src/main/java/", base + "/stubs/java/"]
def rel(p):
    for r in roots:
        if p.startswith(r): return p[len(r):]
dropped = sorted({rel(l.strip()) for l in open(work + "/dropped.txt") if l.strip()})
by_dir = collections.defaultdict(list)
for f in dropped: by_dir[os.path.dirname(f)].append(f)
lines = []
for d in sorted(by_dir):
    total = sum(1 for r in roots if os.path.isdir(r + d) for n in os.listdir(r + d) if n.endswith(".java"))
    if len(by_dir[d]) == total:
        lines.append(f"<exclude>{d}/*.java</exclude>" if d else "<exclude>*.java</exclude>")
    else:
        lines += [f"<exclude>{f}</exclude>" for f in by_dir[d]]
pom = open(base + "/pom.xml").read()
a, b = pom.index("<!-- compile-set -->") + len("<!-- compile-set -->"), pom.index("<!-- /compile-set -->")
indent = "\n                "
pom = pom[:a] + "".join(indent + l for l in lines) + indent + pom[b:]
open(base + "/pom.xml", "w").write(pom)
print(f"compile set: {len(dropped)} files left out, {len(lines)} exclude lines")
PY
