#!/usr/bin/env bash
# Developer check: links the resources as they stand now and javac-compiles the given sources
# (with everything they reach through the source path) into a private temporary folder.
# Needs one full `mvn test-compile` run first (for target/classes and target/cp.txt).
# Usage: bash tools/check-compile.sh FILE.java...
set -u
base=$(cd "$(dirname "$0")/.." && pwd)
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
r="$tmp/generated-sources/r"
if ! python3 "$base/tools/prepare.py" "$tmp" >"$tmp/aapt.log" 2>&1; then
  echo "aapt link failed (compiling against the last linked R of target/):"
  grep -E 'error' "$tmp/aapt.log" | grep -v Traceback | sort -u | head -20
  r="$base/target/generated-sources/r"
fi
javac -nowarn -proc:none -Xmaxerrs 2000 -encoding UTF-8 -d "$tmp/out" \
  -cp "$base/target/classes:$(cat "$base/target/cp.txt")" \
  -sourcepath "$base/src/main/java:$base/stubs/java:$r" "$@" 2>&1 | grep -v '^Note:'
exit "${PIPESTATUS[0]}"
