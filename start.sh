#!/usr/bin/env bash
# Starts the app in its host here: the ad service stand-in from stubs/ in the background (its
# arguments are this script's: [port] [ads file]), then the launcher in Robolectric, which takes
# commands on standard input (see README.md).
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java stubs/AdServer.java "$@" &
trap 'kill $! 2>/dev/null' EXIT
sleep 2
java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" dradeno.lock.screen.rose.AppHost
