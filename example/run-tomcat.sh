#!/usr/bin/env bash
# Unpacks Tomcat 9 into run/ (once), deploys the example web application and starts Tomcat with
# the agent. EG_BTM_HOME is run/btm-home, a copy of conf/ with the files of the folder in BTM_CONF
# (conf-offload, say) laid over it, and the logs go to run/logs. Stop it with: run/apache-tomcat-9.0.98/bin/shutdown.sh
set -euo pipefail
cd "$(dirname "$0")/.."
TOMCAT_VERSION=9.0.98
RUN=$PWD/run
TOMCAT=$RUN/apache-tomcat-$TOMCAT_VERSION
mkdir -p "$RUN/logs"
if [ ! -d "$TOMCAT" ]; then
  mvn -B -q dependency:copy -Dartifact=org.apache.tomcat:tomcat:$TOMCAT_VERSION:tar.gz -DoutputDirectory="$RUN"
  tar xzf "$RUN/tomcat-$TOMCAT_VERSION.tar.gz" -C "$RUN"
fi
cp example/target/example.war "$TOMCAT/webapps/"
# Tomcat reads the agent jar while it runs: a copy lets the build replace the original.
cp agent/target/eg-btm-agent.jar "$RUN/"
# Kept across restarts with the same BTM_CONF (learning.xml, settings edited while running), made
# anew when BTM_CONF changes.
if [ "$(cat "$RUN/btm-home/.btm-conf" 2>/dev/null)" != "conf ${BTM_CONF:-}" ]; then
  rm -rf "$RUN/btm-home"
  cp -r conf "$RUN/btm-home"
  if [ -n "${BTM_CONF:-}" ]; then cp "$BTM_CONF"/* "$RUN/btm-home/"; fi
  echo "conf ${BTM_CONF:-}" > "$RUN/btm-home/.btm-conf"
fi
# The agent reads the JDK's HTTP connection and LDAP client fields by reflection and the RMI
# endpoint directly.
JDK_OPENS="--add-opens=java.base/java.net=ALL-UNNAMED --add-opens=java.base/sun.net.www.protocol.http=ALL-UNNAMED --add-opens=java.base/sun.net.www=ALL-UNNAMED --add-opens=java.naming/com.sun.jndi.ldap=ALL-UNNAMED --add-exports=java.rmi/sun.rmi.transport.tcp=ALL-UNNAMED"
export CATALINA_OPTS="${CATALINA_OPTS:-} $JDK_OPENS -javaagent:$RUN/eg-btm-agent.jar -DEG_BTM_HOME=$RUN/btm-home -DEG_LOG_HOME=$RUN/logs"
"$TOMCAT/bin/startup.sh"
