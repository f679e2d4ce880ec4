#!/usr/bin/env bash
# Starts the app in its host here: the ad service stand-in from stubs/ in the background (its
# arguments are this script's: [port] [ads file]; its log goes to target/ad-server.log), then the
# launcher in Robolectric, which takes commands on standard input (see README.md).
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java stubs/AdServer.java "$@" > target/ad-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 100); do grep -q "stand-in on" target/ad-server.log && break; sleep 0.2; done
java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" dradeno.lock.screen.rose.AppHost
