#!/usr/bin/env bash
# Starts the app as Android would, with Robolectric as the host (src/test/java/.../AppStart.java):
# the stand-in report server on a free loopback port, the manifest's launcher activity under the
# real MstrApplication, or with LINK ({base} standing for the server's address) the activity the
# manifest's VIEW intent names; prints what each screen shows and what it starts next.
#   scripts/start.sh [LINK]      e.g. 'ralrerix://config?url={base}/ReportPortal/...'
# Needs the build (`mvn -q test`, or `mvn -q -DskipTests test-compile`; TARGET=DIR reads one made
# with -Dbuild.dir=DIR).
set -euo pipefail
cd "$(dirname "$0")/.."
target=${TARGET:-target}
[ -s "$target/test-jars.txt" ] && [ -d "$target/test-classes" ] || {
  echo "build first: mvn -q -DskipTests test-compile" >&2; exit 2; }
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path="$target/native" \
  -cp "$target/test-classes:$target/classes:$(cat "$target/test-jars.txt")" com.ralrerix.android.AppStart "$@"
