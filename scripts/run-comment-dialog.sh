#!/usr/bin/env bash
# Example: opens the preset dialog (elbelor.ctr.CommentWriteController) of the bus plug-in on
# target/comment-dialog/config.json (made with a few presets unless one is there), building first when needed.
set -euo pipefail
cd "$(dirname "$0")/.."
source scripts/java-env.sh
work=target/comment-dialog
mkdir -p "$work"
[ -f "$work/config.json" ] || cat > "$work/config.json" << 'JSON'
{ "bus" : { "reportdata" : {
    "commenttemplete" : "No abnormal finding.//Follow-up in 6 months.//",
    "breasttemplete" : "Simple cyst.//Fibroadenoma.//",
    "axillatemplete" : "No enlarged lymph node.//" } } }
JSON
cd "$work"
exec java "${JAVA_OPTS[@]}" elbelor.ctr.CommentWriteExample
