#!/bin/bash
# Starts the Eclipse workbench built by `mvn -f host/pom.xml package` (in host/target/eclipse).
#   host/run.sh [workspace-dir] [eclipse args...] [-vmargs jvm args...]
# No workspace (or "") = a fresh one in /tmp. The z/OS logical projects are the subfolders of
# ZOS_PROJECTS (default: <workspace>/zos-projects); the workbench's install folder is RMW_RESCUEDIR
# (default: the stand-in's, stubs/workbench/target/install). JVM settings can also come from
# HOST_VMARGS, e.g. HOST_VMARGS="-Dx.test.mode=script -Xmx2g". Uses Xvfb only when $DISPLAY is empty.
set -euo pipefail
home=$(cd "$(dirname "$0")" && pwd)/target/eclipse
launcher=$(ls "$home"/plugins/org.eclipse.equinox.launcher_*.jar 2>/dev/null | tail -1) ||
  { echo "run.sh: no launcher in $home; build first: mvn -f host/pom.xml package" >&2; exit 1; }

ws=${1:-}
[ $# -gt 0 ] && shift
[ -n "$ws" ] || ws=$(mktemp -d /tmp/host-ws.XXXXXX)
mkdir -p "$ws"
ws=$(cd "$ws" && pwd)

# The stand-ins' settings: the folder whose subfolders are the z/OS logical projects.
zos=${ZOS_PROJECTS:-$ws/zos-projects}
mkdir -p "$zos"

# The launcher runs inside this JVM (java -jar), so JVM settings go before -jar.
vm=(-Dftt.projects="$zos" ${HOST_VMARGS:-})
[ "${vm[1]:-}" = -vmargs ] && vm=("${vm[0]}" "${vm[@]:2}")
repo=$(cd "$(dirname "$0")/.." && pwd)
vm=(-Drmw.rescuedir="${RMW_RESCUEDIR:-$repo/stubs/workbench/target/install}" -Djava.library.path="$repo/stubs/jawinhelper/target" "${vm[@]}")
args=()
while [ $# -gt 0 ]; do
  if [ "$1" = -vmargs ]; then shift; vm+=("$@"); break; fi
  args+=("$1"); shift
done

cmd=(java ${vm[@]+"${vm[@]}"} -jar "$launcher" -data "$ws" -consoleLog -clean ${args[@]+"${args[@]}"})
echo "run.sh: workspace $ws" >&2
if [ -z "${DISPLAY:-}" ]; then
  exec xvfb-run -a -s "-screen 0 1600x1000x24" "${cmd[@]}"
fi
exec "${cmd[@]}"
