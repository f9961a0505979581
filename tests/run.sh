#!/usr/bin/env bash
# Runs the in-Eclipse tests: the Eclipse of host/target/eclipse plus this bundle, on a scratch
# workspace, under Xvfb when there is no display, with the workbench's install folder RMW_RESCUEDIR
# (default: the stand-in's). Exits non-zero when a test fails.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
home=$here/../host/target/eclipse
scratch=$(mktemp -d /tmp/rmw-tests.XXXXXX)
mkdir -p "$scratch/configuration"
sed "s|^osgi.bundles=.*|&,reference:file:$(ls "$here"/target/eclipse-tests-*.jar)|" "$home/configuration/config.ini" > "$scratch/configuration/config.ini"
cmd=(java -Drmw.rescuedir="${RMW_RESCUEDIR:-$(dirname "$here")/stubs/workbench/target/install}" -Djava.library.path="$(dirname "$here")/stubs/jawinhelper/target" ${RMW_VMARGS:-} -Dosgi.install.area="$home" -jar "$(ls "$home"/plugins/org.eclipse.equinox.launcher_*.jar)"
  -configuration "$scratch/configuration" -data "$scratch/workspace" -application com.garvero.eclipse.tests.app -consoleLog -nosplash)
if [ -z "${DISPLAY:-}" ]; then
  xvfb-run -a -s "-screen 0 1600x1000x24" "${cmd[@]}"
else
  "${cmd[@]}"
fi
