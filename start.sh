#!/usr/bin/env bash
# Starts the app under Robolectric (its Android host here) with the server stand-in stubs/TzServer.java:
#   ./start.sh              the launcher: consent guide, game screen, then login and pay as the game's JS does
#   ./start.sh demo [PRICE] the channel demo screen (MainActivity): types PRICE (default 6), taps login and pay
set -euo pipefail
cd "$(dirname "$0")"
exec mvn -B -q test -Dtest=StartApp -Dstart.screen="${1:-game}" -Dstart.price="${2:-6}"
