#!/usr/bin/env bash
# Installs what a clean checkout lacks (Debian's aapt and framework resources, the npm packages),
# then builds and runs the tests. Extra arguments go to Maven, e.g. -Dtest=MainActivityTest.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip
fi
npm ci --ignore-scripts --no-audit --no-fund
mvn -B test "$@"
