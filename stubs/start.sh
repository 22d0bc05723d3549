#!/usr/bin/env bash
# Starts the stand-in for downloads.example (StubServer.java serving www/ on 127.0.0.1:443) in
# the background and waits until it answers. At the first start it makes a self-signed key for
# downloads.example and the trust store that the tests' JVM reads (tls/, git-ignored); the
# server's pid goes to tls/server.pid.
set -eu
cd "$(dirname "$0")"
mkdir -p tls
if [ ! -f tls/truststore.p12 ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=downloads.example \
        -ext SAN=dns:downloads.example -keystore tls/server.p12 -storetype PKCS12 -storepass changeit
    keytool -exportcert -alias stub -keystore tls/server.p12 -storepass changeit -file tls/server.cer
    keytool -importcert -noprompt -alias stub -file tls/server.cer -keystore tls/truststore.p12 \
        -storetype PKCS12 -storepass changeit
fi
if [ -f tls/server.pid ]; then kill "$(cat tls/server.pid)" 2>/dev/null || true; sleep 1; fi
java StubServer.java www tls/server.p12 changeit > tls/server.log 2>&1 &
echo $! > tls/server.pid
for _ in $(seq 1 60); do
    if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then exit 0; fi
    sleep 1
done
echo "the stub server did not answer; see stubs/tls/server.log" >&2
exit 1
