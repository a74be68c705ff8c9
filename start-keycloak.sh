#!/usr/bin/env bash
# Builds the plug-in, unpacks Keycloak 18.0.2 under target/ and starts it in dev mode with the
# plug-in chosen as brute-force protector. Further arguments are passed on to kc.sh.
# The admin account comes from KEYCLOAK_ADMIN and KEYCLOAK_ADMIN_PASSWORD.
set -e
cd "$(dirname "$0")"
KC=target/keycloak-18.0.2
mvn -B -q package -DskipTests
if [ ! -x $KC/bin/kc.sh ]; then
	mvn -B -q dependency:copy -Dartifact=org.keycloak:keycloak-quarkus-dist:18.0.2:tar.gz -DoutputDirectory=target
	tar xzf target/keycloak-quarkus-dist-18.0.2.tar.gz -C target
fi
cp target/banpro-brute-force-detector-*.jar $KC/providers/
P=--spi-brute-force-protector-banpro-brute-force-detector
exec $KC/bin/kc.sh start-dev \
	--spi-brute-force-protector-provider=banpro-brute-force-detector \
	$P-temporary-lockout-failure-factor=${TEMPORARY_LOCKOUT_FAILURE_FACTOR:-3} \
	$P-permanent-lockout-failure-factor=${PERMANENT_LOCKOUT_FAILURE_FACTOR:-2} \
	$P-temporary-lockout-failure-wait-seconds=${TEMPORARY_LOCKOUT_FAILURE_WAIT_SECONDS:-60} \
	$P-host-url=${RABBITMQ_HOST:-127.0.0.1} $P-port=${RABBITMQ_PORT:-5672} \
	$P-username=${RABBITMQ_USERNAME:-guest} $P-password=${RABBITMQ_PASSWORD:-guest} \
	$P-vhost=${RABBITMQ_VHOST:-/} $P-use-ssl=${RABBITMQ_USE_SSL:-false} $P-exchange=${RABBITMQ_EXCHANGE:-amq.topic} \
	"$@"
