#!/usr/bin/env bash
# Starts Debian's rabbitmq-server on this machine as the push-message broker (job 54):
# AMQP on 127.0.0.1:5672, user genesis / password genesis123 with all rights on vhost genesis.
# Needs root. Safe to run again: a broker already answering is left running.
set -euo pipefail
RMQ_USER=${RABBITMQ_TEST_USER:-genesis}
RMQ_PASS=${RABBITMQ_TEST_PASS:-genesis123}
RMQ_VHOST=${RABBITMQ_TEST_VHOST:-genesis}

if ! command -v rabbitmqctl >/dev/null; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update
  apt-get install -y rabbitmq-server
fi

# Listen on localhost only (read by rabbitmq-server when it starts).
mkdir -p /etc/rabbitmq
grep -qs '^NODE_IP_ADDRESS=' /etc/rabbitmq/rabbitmq-env.conf || echo 'NODE_IP_ADDRESS=127.0.0.1' >> /etc/rabbitmq/rabbitmq-env.conf

if ! rabbitmqctl -q status >/dev/null 2>&1; then
  rabbitmq-server -detached
fi
for _ in $(seq 1 120); do
  rabbitmqctl -q status >/dev/null 2>&1 && break
  sleep 0.5
done
rabbitmqctl -q await_startup --timeout 60 >/dev/null

rabbitmqctl -q list_vhosts | grep -qx "$RMQ_VHOST" || rabbitmqctl -q add_vhost "$RMQ_VHOST"
if rabbitmqctl -q list_users | awk '{print $1}' | grep -qx "$RMQ_USER"; then
  rabbitmqctl -q change_password "$RMQ_USER" "$RMQ_PASS"
else
  rabbitmqctl -q add_user "$RMQ_USER" "$RMQ_PASS"
fi
rabbitmqctl -q set_permissions -p "$RMQ_VHOST" "$RMQ_USER" '.*' '.*' '.*'
(exec 3<>/dev/tcp/127.0.0.1/5672) 2>/dev/null || { echo "rabbitmq did not start" >&2; exit 1; }
echo "RabbitMQ amqp://$RMQ_USER@127.0.0.1:5672/$RMQ_VHOST"
