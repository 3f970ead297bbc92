#!/bin/bash
# Run once on a fresh machine (and after changing dependencies): serves the AARs to Maven as jars,
# then writes target/classpath.txt and generates R.java + target/resources.ap_ (build/gen-r.sh).
# After it, plain javac works:
#   javac -d /tmp/out -cp "$(cat target/classpath.txt)" $(find src/main/java target/generated-sources -name '*.java')
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/aar-as-jar.sh
mvn -q -B generate-sources
