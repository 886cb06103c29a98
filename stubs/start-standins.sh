#!/usr/bin/env bash
# Starts the stand-ins of the bench and of the C2I coder (simulated devices, see stubs/standin)
# on socat pty pairs, and prints the line names for the settings BENCH_PORT and C2I_PORT.
# Usage: stubs/start-standins.sh [speed]   (simulated time runs `speed` times faster)
set -euo pipefail
cd "$(dirname "$0")/standin"
speed=${1:-1}
rm -f /tmp/injbench-bench /tmp/injbench-bench-sim /tmp/injbench-c2i /tmp/injbench-c2i-sim
trap 'kill $(jobs -p) 2>/dev/null' EXIT
socat pty,raw,echo=0,link=/tmp/injbench-bench pty,raw,echo=0,link=/tmp/injbench-bench-sim &
socat pty,raw,echo=0,link=/tmp/injbench-c2i pty,raw,echo=0,link=/tmp/injbench-c2i-sim &
for i in $(seq 1 50); do
	[ -e /tmp/injbench-bench-sim ] && [ -e /tmp/injbench-c2i-sim ] && break
	sleep 0.1
done
java BenchStandIn.java /tmp/injbench-bench-sim --speed "$speed" &
java CoderStandIn.java /tmp/injbench-c2i-sim &
echo "BENCH_PORT=/tmp/injbench-bench"
echo "C2I_PORT=/tmp/injbench-c2i"
wait
