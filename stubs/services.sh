#!/usr/bin/env bash
# Installs, starts, waits for and stops every server JoeLibUtil talks to, all on 127.0.0.1:
# MariaDB 3306 (db/user joelib), Redis 6379, RabbitMQ 5672, GreenMail SMTP 25 (REST 8025),
# a real Elasticsearch 7.17 node on 9200 (stubs/elasticsearch) and the ERNIE stand-in on 8190 (stubs/ernie).
# usage: stubs/services.sh start|stop   (as root, non-interactive)
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
HERE=$(cd "$(dirname "$0")" && pwd)
BASE=${SVC_BASE:-/tmp/joelib-services}
GM_VER=2.1.8
GM_JAR=$BASE/greenmail-standalone-$GM_VER.jar
ERNIE_PORT=8190
ERNIE_API_KEY=${ERNIE_API_KEY:-joelib-api-key}
ERNIE_SECRET_KEY=${ERNIE_SECRET_KEY:-joelib-secret-key}
export RABBITMQ_NODENAME=rabbit@localhost RABBITMQ_NODE_IP_ADDRESS=127.0.0.1
export RABBITMQ_MNESIA_BASE=$BASE/rabbitmq/mnesia RABBITMQ_LOG_BASE=$BASE/rabbitmq/log
export RABBITMQ_PID_FILE=$BASE/rabbitmq/rabbit.pid

t() { echo "[$(date +%T)] $*"; }
wait_for() { local n=$1; shift; for _ in $(seq 1 "$n"); do "$@" >/dev/null 2>&1 && return 0; sleep 1; done; return 1; }

install() {
  local need=()
  command -v mariadbd >/dev/null     || need+=(mariadb-server mariadb-client)
  command -v redis-server >/dev/null || need+=(redis-server)
  command -v rabbitmq-server >/dev/null || need+=(rabbitmq-server)
  command -v curl >/dev/null || need+=(curl)
  if ((${#need[@]})); then
    apt-get update -qq
    apt-get install -y -qq --no-install-recommends "${need[@]}" >/dev/null
  fi
  [ -f "$GM_JAR" ] || mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy \
      -Dartifact=com.icegreen:greenmail-standalone:$GM_VER -DoutputDirectory="$BASE"
  if [ ! -f "$BASE/es/classpath.txt" ] || [ ! -f "$(cut -d: -f1 "$BASE/es/classpath.txt")" ]; then
    mkdir -p "$BASE/es"
    (cd "$HERE/elasticsearch" && mvn -B -q package -DskipTests -Dmaven.test.skip=true \
        dependency:build-classpath -Dmdep.outputFile="$BASE/es/classpath.txt")
    cp "$HERE/elasticsearch/target/es-node-1.jar" "$BASE/es/" && rm -rf "$HERE/elasticsearch/target"
  fi
}

start() {
  mkdir -p "$BASE"; t install; install; t installed
  # MariaDB: fresh datadir each run
  rm -rf "$BASE/mysql"; mkdir -p "$BASE/mysql/data" "$BASE/mysql/run"; chown -R mysql:mysql "$BASE/mysql"
  mariadb-install-db --user=mysql --datadir="$BASE/mysql/data" --auth-root-authentication-method=socket --skip-test-db >"$BASE/mysql-install.log" 2>&1
  nohup mariadbd --no-defaults --user=mysql --datadir="$BASE/mysql/data" --socket="$BASE/mysql/run/mysqld.sock" \
     --pid-file="$BASE/mysql/run/mysqld.pid" --bind-address=127.0.0.1 --port=3306 \
     --character-set-server=utf8mb4 --collation-server=utf8mb4_unicode_ci >"$BASE/mariadb.log" 2>&1 &
  echo $! >"$BASE/mariadb.pid"
  mkdir -p "$BASE/redis"
  redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --dir "$BASE/redis" --save '' --appendonly no \
     --pidfile "$BASE/redis.pid" --logfile "$BASE/redis.log"
  rm -rf "$BASE/rabbitmq"; mkdir -p "$BASE/rabbitmq"; chown -R rabbitmq:rabbitmq "$BASE/rabbitmq"
  rabbitmq-server -detached
  nohup java -Dgreenmail.smtp.hostname=127.0.0.1 -Dgreenmail.smtp.port=25 \
     -Dgreenmail.auth.disabled -Dgreenmail.api.hostname=127.0.0.1 -Dgreenmail.api.port=8025 \
     -jar "$GM_JAR" >"$BASE/greenmail.log" 2>&1 &
  echo $! >"$BASE/greenmail.pid"
  rm -rf "$BASE/es/home"; mkdir -p "$BASE/es/home"
  nohup java -Xms256m -Xmx256m -cp "$BASE/es/es-node-1.jar:$(cat "$BASE/es/classpath.txt")" stub.EsNode \
     path.home="$BASE/es/home" >"$BASE/es.log" 2>&1 &
  echo $! >"$BASE/es.pid"
  nohup java "$HERE/ernie/ErnieStub.java" $ERNIE_PORT "$ERNIE_API_KEY" "$ERNIE_SECRET_KEY" >"$BASE/ernie.log" 2>&1 &
  echo $! >"$BASE/ernie.pid"
  t started
  wait_for 60 mariadb-admin --socket="$BASE/mysql/run/mysqld.sock" ping || { cat "$BASE/mariadb.log"; exit 1; }
  mariadb --socket="$BASE/mysql/run/mysqld.sock" -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS joelib CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
CREATE USER IF NOT EXISTS 'joelib'@'localhost' IDENTIFIED BY 'joelib';
CREATE USER IF NOT EXISTS 'joelib'@'127.0.0.1' IDENTIFIED BY 'joelib';
GRANT ALL PRIVILEGES ON joelib.* TO 'joelib'@'localhost';
GRANT ALL PRIVILEGES ON joelib.* TO 'joelib'@'127.0.0.1';
SQL
  t mariadb ready
  wait_for 30 sh -c '[ "$(redis-cli -h 127.0.0.1 -p 6379 ping)" = PONG ]' || { cat "$BASE/redis.log"; exit 1; }
  t redis ready
  rabbitmqctl -q wait "$RABBITMQ_PID_FILE" --timeout 120 || { cat "$BASE"/rabbitmq/log/*.log; exit 1; }
  t rabbitmq ready
  wait_for 60 curl -sf http://127.0.0.1:8025/api/service/readiness || { cat "$BASE/greenmail.log"; exit 1; }
  t greenmail ready
  wait_for 120 curl -sf 'http://127.0.0.1:9200/_cluster/health?wait_for_status=yellow&timeout=1s' || { cat "$BASE/es.log"; exit 1; }
  t elasticsearch ready
  wait_for 60 grep -q ERNIE_STUB_STARTED "$BASE/ernie.log" || { cat "$BASE/ernie.log"; exit 1; }
  t ernie stand-in ready
}

stop_pid() { # pid-file  timeout-seconds
  [ -f "$1" ] || return 0; local p; p=$(cat "$1"); kill -TERM "$p" 2>/dev/null || return 0
  for _ in $(seq 1 $(( $2 * 4 ))); do kill -0 "$p" 2>/dev/null || return 0; sleep 0.25; done
  kill -KILL "$p" 2>/dev/null || true
}
stop() {
  stop_pid "$BASE/ernie.pid" 10
  stop_pid "$BASE/es.pid" 30
  stop_pid "$BASE/greenmail.pid" 20
  stop_pid "$RABBITMQ_PID_FILE" 30
  local e; e=$(ss -ltnpH 'sport = :4369' 2>/dev/null | grep -o 'pid=[0-9]*' | head -1 | cut -d= -f2 || true); [ -n "$e" ] && kill "$e" || true
  stop_pid "$BASE/redis.pid" 10
  stop_pid "$BASE/mariadb.pid" 60
  t stopped
}
"$@"
