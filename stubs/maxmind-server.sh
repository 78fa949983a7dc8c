#!/usr/bin/env bash
# Stand-in for the MaxMind download server that WorldIpData fetches
# https://www.maxmind.com/download/geoip/database/GeoIP.dat.gz from (no machine here reaches it).
# It serves the gzip of Debian's /usr/share/GeoIP/GeoIP.dat (package geoip-database) with
# `openssl s_server -WWW` on 127.0.0.1:443, under a self-signed certificate for www.maxmind.com.
# Run the program with
#   -Djdk.net.hosts.file=stubs/maxmind/hosts -Djavax.net.ssl.trustStore=stubs/maxmind/truststore.jks
# Needs root (port 443), openssl and keytool. Stops with Ctrl-C.
set -e
cd "$(dirname "$0")"
mkdir -p maxmind/www/download/geoip/database
gzip -c /usr/share/GeoIP/GeoIP.dat > maxmind/www/download/geoip/database/GeoIP.dat.gz
cd maxmind
if [ ! -f truststore.jks ]; then
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=www.maxmind.com \
		-addext subjectAltName=DNS:www.maxmind.com -keyout key.pem -out cert.pem 2>/dev/null
	keytool -importcert -noprompt -storetype JKS -alias maxmind -file cert.pem \
		-keystore truststore.jks -storepass changeit
fi
printf '127.0.0.1 www.maxmind.com\n127.0.0.1 localhost\n' > hosts
cd www
exec openssl s_server -quiet -accept 127.0.0.1:443 -WWW -cert ../cert.pem -key ../key.pem
