#!/bin/sh
# Stand-in for the seeing monitor, a device on a serial port that is not part of this project.
# It makes a pseudo-terminal with socat, links its port side as PORT (default COM3) in the working
# directory, and writes the lines of FILE to it over and over, one every SECONDS (default 0.5),
# each ended with CR LF. A plug-in's JVM that runs in the same directory finds the port with
# -Dgnu.io.rxtx.SerialPorts=PORT.
# Usage: seeing-monitor.sh FILE [PORT] [SECONDS]
file=$1
port=${2:-COM3}
pace=${3:-0.5}
while :; do
	while IFS= read -r line; do
		printf '%s\r\n' "$line"
		sleep "$pace"
	done < "$file"
done | socat -u STDIN PTY,raw,echo=0,link="$port" &
# stopping this script stops socat, and the writer with it
trap 'kill $! 2> /dev/null' INT TERM
wait
