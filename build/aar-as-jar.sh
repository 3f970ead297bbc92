#!/bin/bash
# Makes Maven resolve AAR dependencies whose POMs name them as jars: repeats `mvn dependency:resolve`
# and, for each "G:A:jar:V" it cannot find, fetches G:A:V as an aar and puts the aar's classes.jar
# beside it in the local repository as the jar. Versions are pinned in pom.xml (dependencyManagement).
cd "$(dirname "$0")/.."
export repo=${MAVEN_REPO:-$HOME/.m2/repository}
fetch() {
  IFS=: read g a t v <<<"$1"
  d=$repo/$(echo "$g" | tr . /)/$a/$v
  mvn -q -B dependency:get -Dartifact="$g:$a:$v:aar" -Dtransitive=false >/dev/null 2>&1
  [ -f "$d/$a-$v.aar" ] || { echo "no aar for $1" >&2; return 0; }
  unzip -p "$d/$a-$v.aar" classes.jar > "$d/$a-$v.jar" && rm -f "$d"/*.lastUpdated && echo "aar as jar: $1"
}
export -f fetch
last=
for i in $(seq 1 40); do
  out=$(mvn -q -B dependency:resolve -Dsilent=true 2>&1)
  miss=$(echo "$out" | grep -oE "[a-zA-Z0-9_.-]+:[a-zA-Z0-9_.-]+:jar:[0-9][a-zA-Z0-9_.-]*" | grep -v '^im\.crisp:' | sort -u)
  if [ -z "$miss" ]; then
    echo "$out" | grep -q ERROR && { echo "$out" >&2; exit 1; }
    echo "resolved after $i rounds"; exit 0
  fi
  [ "$miss" = "$last" ] && { echo "$out" >&2; exit 1; }
  last=$miss
  echo "$miss" | xargs -P 4 -n 1 bash -c 'fetch "$0"'
done
echo "still unresolved" >&2; exit 1
