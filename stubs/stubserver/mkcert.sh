#!/bin/sh
# Part of the stand-in for the SDK's backend (see StubServer.java), run at build time:
#   mkcert.sh OUTDIR [IP]
# writes OUTDIR/hosts (for -Djdk.net.hosts.file: the names in ./hostnames, the API host and its
# region-prefixed names, at IP, default 127.0.0.1), OUTDIR/server.p12 (a self-signed certificate
# for those names, for the server) and OUTDIR/trust.p12 (that certificate alone, for
# -Djavax.net.ssl.trustStore). Store password: stubserver.
set -e
dir=$(cd "$(dirname "$0")" && pwd)
out=$1
ip=${2:-127.0.0.1}
names=$(grep -v "^#" "$dir/hostnames")
mkdir -p "$out"
printf '%s %s\n127.0.0.1 localhost %s\n' "$ip" "$names" "$(hostname)" > "$out/hosts"
if [ ! -f "$out/trust.p12" ] || [ "$dir/hostnames" -nt "$out/trust.p12" ]; then
  rm -f "$out/server.p12" "$out/trust.p12" "$out/server.crt"
  san=$(for n in $names; do printf 'dns:%s,' "$n"; done)
  keytool -genkeypair -noprompt -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=$(echo $names | cut -d' ' -f1)" -ext "SAN=${san%,}" \
    -storetype PKCS12 -keystore "$out/server.p12" -storepass stubserver
  keytool -exportcert -alias stubserver -keystore "$out/server.p12" -storepass stubserver -file "$out/server.crt"
  keytool -importcert -noprompt -alias stubserver -file "$out/server.crt" \
    -storetype PKCS12 -keystore "$out/trust.p12" -storepass stubserver
fi
