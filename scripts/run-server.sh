#!/usr/bin/env bash
# Starts the stand-in server with the built plug-in jar (mvn -B verify first) and the data folder run/.
# Console lines come from standard input; extra arguments go to the server (e.g. --with WorldEdit,CraftEngine).
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
bash scripts/databases.sh start >/dev/null
exec "$JAVA_HOME/bin/java" -jar stubs/target/hyperprotect-stubs-*-server.jar --root "${HP_ROOT:-run}" "$@" plugin/target/hyperprotect-[0-9]*.jar
