#!/usr/bin/env bash
# Starts the stand-ins for the Agileone server and its database, for local runs and tests only:
# installs MariaDB from Debian's packages when absent, starts it, loads stubs/agileone.sql, lets
# root log in over TCP with an empty password, then (re)starts stubs/AgileoneServer.java on port 80.
set -eu
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null && ! [ -x /usr/sbin/mariadbd ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
service mariadb start
mariadb < stubs/agileone.sql
mariadb -e "ALTER USER root@localhost IDENTIFIED VIA mysql_native_password USING PASSWORD('')"

mkdir -p target
mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
# The pid file lies outside the checkout, so that a stand-in started from another one stops too.
pidfile=/tmp/agileone-stand-in.pid
if [ -f $pidfile ] && kill "$(cat $pidfile)" 2>/dev/null; then
	while kill -0 "$(cat $pidfile)" 2>/dev/null; do sleep 0.2; done
fi
nohup java -cp "$(cat target/classpath.txt)" stubs/AgileoneServer.java > target/agileone.log 2>&1 &
echo $! > $pidfile
for i in $(seq 60); do
	if (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; then
		exit 0
	fi
	sleep 1
done
echo "the Agileone stand-in did not answer on port 80; see target/agileone.log" >&2
exit 1
