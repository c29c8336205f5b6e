#!/usr/bin/env bash
# Runs the NAS screen's network-scan test (NasScanInNamespace) where the scan can reach nothing
# but a NAS made for it: two network namespaces joined by a veth pair, 10.77.0.1/24 for the app
# (the test JVM) and 10.77.0.2/24 for samba (stubs/samba/samba.sh) on port 445. The screen sends
# to every address of each local /24, so it never runs on the machine's own network. Needs root
# and iproute2; Maven runs offline in the namespace (dependencies must be in the local repository).
set -euo pipefail
cd "$(dirname "$0")/../.."
app=veedify-app
nas=veedify-nas
dir=target/samba-netns

cleanup() {
    stubs/samba/samba.sh stop "$dir" || true
    ip netns del "$app" 2>/dev/null || true
    ip netns del "$nas" 2>/dev/null || true
}
cleanup
trap cleanup EXIT

ip netns add "$app"
ip netns add "$nas"
ip link add veth-app netns "$app" type veth peer name veth-nas netns "$nas"
ip -n "$app" addr add 10.77.0.1/24 dev veth-app
ip -n "$nas" addr add 10.77.0.2/24 dev veth-nas
for ns in "$app" "$nas"; do
    ip -n "$ns" link set lo up
done
ip -n "$app" link set veth-app up
ip -n "$nas" link set veth-nas up

ip netns exec "$nas" stubs/samba/samba.sh start "$dir" 10.77.0.2 445
ip netns exec "$app" mvn -B -q -o test -Dtest=NasScanInNamespace -Dsurefire.failIfNoSpecifiedTests=false
