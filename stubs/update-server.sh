#!/usr/bin/env bash
# Stand-in for the update server, a host these machines lack; not part of the program.
# Publishes JAR as VERSION: signs it with the publisher's private key (SHA256withRSA, Base64),
# writes latest-version.json as LatestVersion reads it and serves both on 127.0.0.1:PORT until stopped.
# Usage: stubs/update-server.sh JAR VERSION PRIVATE_KEY [PORT]
set -euo pipefail
jar=$1 version=$2 key=$3 port=${4:-8081}
dir=$(mktemp -d)
cp "$jar" "$dir/app.jar"
signature=$(openssl dgst -sha256 -sign "$key" "$dir/app.jar" | base64 -w0)
printf '{"version": "%s", "downloadUrl": "http://127.0.0.1:%s/app.jar", "signature": "%s"}\n' \
	"$version" "$port" "$signature" > "$dir/latest-version.json"
echo "$jar gepubliceerd als $version op http://127.0.0.1:$port/latest-version.json"
exec python3 -m http.server "$port" --bind 127.0.0.1 --directory "$dir"
