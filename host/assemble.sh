#!/bin/bash
# Run by `mvn -f host/pom.xml package`: lays out target/eclipse/ from the jars listed in
# target/runtime-jars.txt (plain jars are wrapped with bnd first), plus our own bundles if built.
set -euo pipefail
shopt -s nullglob
here=$(cd "$(dirname "$0")" && pwd)
repo=$(dirname "$here")
t=$here/target
out=$t/eclipse
bnd=$t/tools/bnd.jar
rm -rf "$out" "$t/wrapped"
mkdir -p "$out/plugins" "$out/configuration" "$t/wrapped"

# header value from a jar's manifest (continuation lines joined, attributes after ';' cut)
hdr() {
  unzip -p "$1" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | sed -e ':a' -e 'N' -e '$!ba' -e 's/\n //g' |
    sed -n "s/^$2: *//p" | head -1 | cut -d';' -f1 | tr -d ' '
}

jars=$(tr ':' '\n' < "$t/runtime-jars.txt")

# wrap FILE-PREFIX BSN VERSION [EXPORTS]: make a bundle from a plain jar of the list
wrap() {
  local in
  in=$(grep "/$1-[0-9][^/]*\.jar$" <<<"$jars" | head -1) || { echo "assemble: no $1 jar to wrap" >&2; exit 1; }
  jars=$(grep -v -x -F "$in" <<<"$jars")
  printf 'Export-Package: %s\nImport-Package: *;resolution:=optional\n' "${4:-*;version=$3}" > "$t/wrapped/$2.bnd"
  java -jar "$bnd" wrap -b "$2" -v "$3" -p "$t/wrapped/$2.bnd" -o "$t/wrapped/$2.jar" "$in" &
}
wrap batik-css org.apache.batik.css 1.19.0
wrap batik-util org.apache.batik.util 1.19.0
wrap batik-constants org.apache.batik.constants 1.19.0
wrap batik-i18n org.apache.batik.i18n 1.19.0
wrap batik-shared-resources org.apache.batik.shared.resources 1.19.0
wrap xmlgraphics-commons org.apache.xmlgraphics 2.11.0
wrap xml-apis-ext org.w3c.css.sac 1.3.4 'org.w3c.css.sac.*;version=1.3.0,org.w3c.dom.smil;version=1.0.0,org.w3c.dom.svg;version=1.1.0'
wrap xalan org.apache.xalan 2.7.3
wrap serializer org.apache.xml.serializer 2.7.3
for p in $(jobs -p); do wait "$p"; done

own=("$repo"/{001_cedarbridge,002_eclipse,003_zosbridge}/target/*.jar "$repo"/stubs/*/target/*.jar)
names=()
for j in $jars "$t"/wrapped/*.jar "${own[@]}"; do
  case $(basename "$j") in original-*|*-sources.jar|*-javadoc.jar|*-tests.jar) continue ;; esac
  bsn=$(hdr "$j" Bundle-SymbolicName)
  if [ -z "$bsn" ]; then
    case $j in "$repo"/0*|"$repo"/stubs/*) ;; *) echo "assemble: not a bundle, left out: $j" >&2 ;; esac
    continue
  fi
  cp "$j" "$out/plugins/${bsn}_$(hdr "$j" Bundle-Version).jar"
  case $bsn in org.eclipse.osgi|org.eclipse.equinox.launcher|org.apache.felix.scr|org.eclipse.core.runtime) ;;
    *) names+=("$bsn") ;; esac
done

swt=("$out"/plugins/org.eclipse.swt.gtk.linux.*_*.jar)
arch=$(basename "${swt[0]:-x.$(uname -m)_}" | sed 's/.*\.\([^.]*\)_.*/\1/')
bundles=$(printf ',%s' $(printf '%s\n' "${names[@]}" | sort -u))
cat > "$out/configuration/config.ini" <<EOF
osgi.bundles=org.apache.felix.scr@2:start,org.eclipse.core.runtime@start$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
osgi.ws=gtk
osgi.os=linux
osgi.arch=$arch
osgi.nl=en_US
EOF
echo "assemble: $(ls "$out/plugins" | wc -l) jars in $out/plugins (osgi.arch=$arch)"
