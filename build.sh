#!/usr/bin/env bash
# Builds every module and runs all tests: the plain unit tests, then the in-Eclipse tests.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B install
tests/run.sh
