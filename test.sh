#!/bin/bash
# Builds the app and runs its tests; installs Debian's aapt and framework resources when missing.
set -e
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update
  apt-get install -y aapt android-framework-res
fi
mvn -B test "$@"
