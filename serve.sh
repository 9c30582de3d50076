#!/usr/bin/env bash
# Builds the war and starts it in the local App Engine server 1.9.98 on 127.0.0.1:$PORT (8080).
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8080}
SDK=target/appengine-java-sdk-1.9.98
mvn -B -q package -DskipTests
if [ ! -d "$SDK" ]; then
	mvn -B -q dependency:copy -Dartifact=com.google.appengine:appengine-java-sdk:1.9.98:zip -DoutputDirectory=target
	(cd target && unzip -q appengine-java-sdk-1.9.98.zip)
fi
mvn -B -q dependency:copy -Dartifact=com.sun.activation:javax.activation:1.2.0 -DoutputDirectory=target
exec java -cp $SDK/lib/appengine-tools-api.jar com.google.appengine.tools.KickStart \
	com.google.appengine.tools.development.DevAppServerMain --sdk_root=$SDK \
	--jvm_flag=--add-opens=java.base/java.net=ALL-UNNAMED \
	--jvm_flag=--add-opens=java.base/sun.net.www.protocol.http=ALL-UNNAMED \
	--jvm_flag=--add-opens=java.base/sun.net.www.protocol.https=ALL-UNNAMED \
	--jvm_flag=-Xbootclasspath/a:$PWD/target/javax.activation-1.2.0.jar \
	--jvm_flag=-Ddatastore.default_high_rep_job_policy_unapplied_job_pct=0 \
	--disable_update_check --address=127.0.0.1 --port=$PORT target/gae-tools-1.0
