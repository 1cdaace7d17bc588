#!/bin/sh
# Starts (start) or stops (stop) the Explorer Embedded service in Debian's jsvc, the commons-daemon
# launcher; bin/launchd_wrapper.sh, written by the settings window, calls it the same way.
# The install folder holds lib/ (the jars), bin/, Resources/ and service/ (pid and output files).
# EEM_OPTS passes JVM options, e.g. -Deem.portal.url=https://127.0.0.1:8443
OBERON_HOME=${OBERON_HOME:-$(cd "$(dirname "$0")/.." && pwd)}
OBERON_PID=${OBERON_PID:-$OBERON_HOME/service/ExplorerEmbedded.pid}
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
JSVC=${JSVC:-$(command -v jsvc)}
EEM_CP=$(ls "$OBERON_HOME"/lib/*.jar | tr '\n' ':')

case "$1" in
  start)
    "$JSVC" -home "$JAVA_HOME" -cwd "$OBERON_HOME" -procname ExplorerE -pidfile "$OBERON_PID" \
      -outfile "$OBERON_HOME/service/service.stdout" -errfile "$OBERON_HOME/service/service.stderr" \
      -cp "$EEM_CP" $EEM_OPTS it.oberon.eem.Activator
    ;;
  stop)
    "$JSVC" -home "$JAVA_HOME" -stop -pidfile "$OBERON_PID" -cp "$EEM_CP" it.oberon.eem.Activator
    ;;
  *)
    echo "usage: $0 start|stop"
    ;;
esac
