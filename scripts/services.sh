#!/usr/bin/env bash
# Installs, where missing, and starts RabbitMQ, Redis and a Celery worker on worker/tasks.py
# (queues celery and q2). Each one already running is left as it is.
set -euo pipefail
cd "$(dirname "$0")/.."

missing=""
for pkg in rabbitmq-server redis-server python3-celery; do
    dpkg -s "$pkg" >/dev/null 2>&1 || missing="$missing $pkg"
done
if [ -n "$missing" ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y $missing
fi

if ! rabbitmqctl status >/dev/null 2>&1; then
    rabbitmq-server -detached
fi
for i in $(seq 60); do
    rabbitmqctl await_startup >/dev/null 2>&1 && break
    sleep 2
done
rabbitmqctl await_startup >/dev/null

redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes --bind 127.0.0.1 --port 6379

if ! pgrep -f "celery -A tasks worker" >/dev/null; then
    log=/tmp/celery-worker.log
    : > "$log"
    (cd worker && nohup /usr/bin/python3 -m celery -A tasks worker --pool=solo -Q celery,q2 \
        --loglevel=info > "$log" 2>&1 &)
    for i in $(seq 60); do
        grep -q "ready" "$log" && break
        sleep 1
    done
    grep -q "ready" "$log" || { cat "$log"; exit 1; }
fi
echo "RabbitMQ, Redis and the Celery worker are up"
