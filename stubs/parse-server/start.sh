#!/usr/bin/env bash
# Starts the open-source Parse server (npm parse-server, on Debian's PostgreSQL) that serves the
# app's AppConfig row at http://localhost:1337/parse/, and seeds that row. Safe to run again.
set -euo pipefail
cd "$(dirname "$0")"
health=http://localhost:1337/parse/health

if ! command -v pg_ctlcluster > /dev/null; then
  apt-get install -y -q postgresql
fi
version=$(ls /etc/postgresql | sort -n | tail -n 1)
pg_ctlcluster "$version" main start 2> /dev/null || true
for _ in $(seq 30); do pg_isready -q -h 127.0.0.1 && break; sleep 1; done
sql() { runuser -u postgres -- psql -q -tA -v ON_ERROR_STOP=1 "$@"; }
if [ "$(sql -c "SELECT count(*) FROM pg_roles WHERE rolname = 'parse'")" = 0 ]; then
  echo "CREATE ROLE parse LOGIN PASSWORD :'password'" | sql -v password=parse
fi
if [ "$(sql -c "SELECT count(*) FROM pg_database WHERE datname = 'wificharger'")" = 0 ]; then
  runuser -u postgres -- createdb -O parse wificharger
fi

if ! curl -sf "$health" > /dev/null; then
  [ -d node_modules/parse-server ] || npm ci --no-audit --no-fund
  nohup node_modules/.bin/parse-server config.json > parse-server.log 2>&1 &
  pid=$!
  for _ in $(seq 60); do
    curl -sf "$health" > /dev/null && break
    if ! kill -0 "$pid" 2> /dev/null; then cat parse-server.log; echo "parse-server exited" >&2; exit 1; fi
    sleep 1
  done
  curl -sf "$health" > /dev/null || { cat parse-server.log; exit 1; }
fi

headers=(-H "X-Parse-Application-Id: YOUR_PARSE_APPLICATION_ID"
  -H "X-Parse-Master-Key: $(node -p 'require("./config.json").masterKey')" -H "Content-Type: application/json")
row=http://localhost:1337/parse/classes/AppConfig
if ! curl -sf -X PUT "${headers[@]}" -d @seed.json "$row/tyCYvDuAWo" > /dev/null; then
  curl -sf -X POST "${headers[@]}" -d @seed.json "$row" > /dev/null
fi
echo "Parse server ready at http://localhost:1337/parse/ with AppConfig/tyCYvDuAWo"
