#!/bin/bash
# Stand-in for the vendor's release step: publishes a version of the stand-in application (stubs/edgar)
# on the stand-in download server, as the launcher reads it: <version>/edgar.jar, <version>/manifest2
# ("name md5 size" lines), <version>/manifest ("name md5" lines) and current_version.
#
# Usage:  stubs/publish.sh VERSION [DEPLOYMENT]
# The served folder is $WWW (target/www by default); a deployment other than the default one is
# published under downloads_<DEPLOYMENT>/.
set -e
cd "$(dirname "$0")/.."
version=$1
www=$(mkdir -p "${WWW:-target/www}" && cd "${WWW:-target/www}" && pwd)
downloads=$www/downloads.vendor.example/sw/downloads${2:+_$2}
classes=$(mktemp -d)
mkdir -p "$downloads/$version"
javac -d "$classes" stubs/edgar/com/zalberix/edgar/Edgar.java
jar cf "$downloads/$version/edgar.jar" -C "$classes" .
rm -rf "$classes"
cd "$downloads/$version"
sum=$(md5sum edgar.jar | cut -d' ' -f1)
echo "edgar.jar $sum $(stat -c %s edgar.jar)" > manifest2
echo "edgar.jar $sum" > manifest
echo "$version" > ../current_version
echo "published version $version in $downloads"
