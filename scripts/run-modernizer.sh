#!/usr/bin/env bash
# Starts mView modernizer with the given arguments (e.g. Check_Update) in its working directory,
# target/run, building it first when needed.
set -euo pipefail
cd "$(dirname "$0")/.."
source scripts/java-env.sh
work=target/run
mkdir -p "$work"
cp src/main/config/modernizer_log_config.xml "$work/"
cd "$work"
exec java "${JAVA_OPTS[@]}" drarovex.ModernizerApp "$@"
