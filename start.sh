#!/usr/bin/env bash
# Starts the app on its host (Robolectric) as a user opens it, with the API stand-in on this
# machine; see the README.
set -euo pipefail
cd "$(dirname "$0")"
api_port=${API_PORT:-8089}
mkdir -p app/target
python3 stubs/api_server.py --port "$api_port" --record app/target/api-requests.jsonl &
servers=$!
trap 'kill $servers' EXIT
mvn -q -B -pl app -am test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dapp.config.apiBaseUrl="http://localhost:$api_port/" \
  -Dapp.config.amplitudeServerUrl="http://localhost:$api_port/analytics"
