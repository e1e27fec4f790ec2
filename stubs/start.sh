#!/usr/bin/env bash
# Stand-in of the host billing server: builds the module, brings up MariaDB and runs the server from the project root.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/db-start.sh
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/classes:.:$(cat target/classpath.txt)" seltevo.billing.server.Server
