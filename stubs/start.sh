#!/bin/bash
# Builds the launcher, publishes version 1.0 on the stand-in download server unless a version is published,
# starts the stand-in web server (stubs/StubWebServer.java) and then the launcher against it, on a fresh
# user.home unless LOA_HOME names one.  PORT sets the server's port (8080).
set -e
cd "$(dirname "$0")/.."
port=${PORT:-8080}
mvn -q -B package -DskipTests
[ -f target/www/downloads.vendor.example/sw/downloads/current_version ] || stubs/publish.sh 1.0
java stubs/StubWebServer.java "$port" target/www stubs/www > target/stub-server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
until (echo > /dev/tcp/localhost/$port) 2>/dev/null; do sleep 0.2; done
home=${LOA_HOME:-$(mktemp -d)}
echo "user.home: $home"
java -Duser.home="$home" -Dhttp.proxyHost=localhost -Dhttp.proxyPort="$port" -jar target/loatools.jar "$@"
