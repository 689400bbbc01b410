#!/usr/bin/env bash
# Starts the app on its host (Robolectric) as a user opens it, with the API stand-in and the IP
# location replacement on this machine; see the README.
set -euo pipefail
cd "$(dirname "$0")"
api_port=${API_PORT:-8089}
ip_port=${IP_PORT:-8090}
mkdir -p app/target
python3 stubs/api_server.py --port "$api_port" --record app/target/api-requests.jsonl &
api=$!
python3 stubs/ip_location_server.py --port "$ip_port" &
ip=$!
trap 'kill $api $ip' EXIT
mvn -q -B -pl app -am test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dapp.config.apiBaseUrl="http://localhost:$api_port/" \
  -Dapp.config.amplitudeServerUrl="http://localhost:$api_port/analytics" \
  -Dapp.config.ipApiBaseUrl="http://localhost:$ip_port/" \
  -Dstart.activity="${1:-}"
