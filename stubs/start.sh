#!/usr/bin/env bash
# Starts the stand-in page server, then THJava in MicroEmulator's window; run from the project root
# after `mvn package`. The hosts file points the client's server host at 127.0.0.1.
cd "$(dirname "$0")/.."
ME=$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar   # fetched by `mvn package`
java -Djdk.net.hosts.file=stubs/hosts stubs/PageServer.java 80 &
SERVER=$!
trap 'kill $SERVER' EXIT
for i in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null && break; sleep 0.2; done
RUN="java -Xms256m -Xmx256m -Djdk.net.hosts.file=stubs/hosts -jar $ME --appclasspath target/thjava-1.0.0.jar THJava --propertiesjad THJava.jad"
if [ -n "${DISPLAY:-}" ]; then $RUN; else xvfb-run -a $RUN; fi
