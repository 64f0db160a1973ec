#!/usr/bin/env bash
# Starts mView modernizer with the given arguments (e.g. Check_Update) in its working directory,
# target/run, building it first when needed. Unless something already answers on the port, the
# release host stand-in (stubs/update-server) is started for the run and stopped when the program ends.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${UPDATE_SERVER_PORT:-8443}
source scripts/java-env.sh
trust=(-Djavax.net.ssl.trustStore="$PWD/stubs/update-server/localhost.p12" -Djavax.net.ssl.trustStorePassword=changeit)

work=target/run
mkdir -p "$work"
cp src/main/config/modernizer_log_config.xml stubs/mview.exe "$work/"
[ -f "$work/config.json" ] ||
    printf '{ "modernizer" : { "update" : { "host" : "localhost:%s" } } }\n' "$port" > "$work/config.json"

if ! (exec 3<> "/dev/tcp/localhost/$port") 2> /dev/null; then
    java -cp "$CLASS_PATH" updateserver.UpdateServer "$port" stubs/update-server/releases stubs/update-server/localhost.p12 &
    server=$!
    trap 'kill $server' EXIT
    until (exec 3<> "/dev/tcp/localhost/$port") 2> /dev/null; do sleep 0.2; done
fi

cd "$work"
java "${JAVA_OPTS[@]}" "${trust[@]}" drarovex.ModernizerApp "$@"
