#!/usr/bin/env bash
# The start (README "Start"): the stand-ins come up, Robolectric creates MultiPlayerApplication and MainActivity,
# and the app runs its own start-up; the screen's texts are printed after the start and after each step.
#   scripts/start.sh ["STEP;STEP;..."] [more mvn arguments]
#   scripts/start.sh "type:Login=demo;type:Senha=demo123;click:Entrar;wait:5"
# Steps: click:TEXT, type:LABEL=VALUE, key:NAME (DPAD_UP/DOWN/LEFT/RIGHT/CENTER, BACK, ENTER), wait:SECONDS.
set -euo pipefail
cd "$(dirname "$0")/.."
steps="${1:-}"
shift || true
exec mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="$steps" "$@"
