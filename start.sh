#!/usr/bin/env bash
# Starts the app on its host (Robolectric) as a user opens it; see the README.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -pl app -am test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dsurefire.printSummary=false -DtrimStackTrace=false
