#!/bin/bash
# Builds the app and runs every test: Maven resolves all it needs first, then the tests run offline
# inside a private network namespace (only loopback and one veth address, 10.231.0.1/24, which the
# LAN scan test scans), with Samba on 127.0.0.1:445 standing in for the user's NAS.
# Needs root and the Debian packages aapt android-framework-res unzip samba iproute2 util-linux.
set -euo pipefail
cd "$(dirname "$0")"
if [ "${1:-}" != --inside ]; then
  # resolves everything, the test runner's own parts too; the start test touches no network
  mvn -B -q test -Dtest=StartTest
  exec unshare -n "$0" --inside
fi

ip link set lo up
ip link add veth0 type veth peer name veth1
ip addr add 10.231.0.1/24 dev veth0 noprefixroute
ip link set veth0 up
ip link set veth1 up
ip route add unreachable 10.231.0.0/24

# Samba: users apeuser / apepass and nasuser / a/b#c%d?e@f, share "share" at target/smb/share,
# guests (no login) only in its folder "public", NTLMv2 only
D=$(pwd)/target/smb
rm -rf "$D"; mkdir -p "$D"/{run,lock,state,cache,private,ncalrpc,share/public}; chmod 777 "$D/share" "$D/share/public"
cat > "$D/smb.conf" <<CONF
[global]
  pid directory = $D/run
  lock directory = $D/lock
  state directory = $D/state
  cache directory = $D/cache
  private dir = $D/private
  ncalrpc dir = $D/ncalrpc
  log file = $D/log.%m
  interfaces = 127.0.0.1/8
  bind interfaces only = yes
  smb ports = 445
  disable netbios = yes
  ntlm auth = ntlmv2-only
  server min protocol = NT1
  server role = standalone server
  map to guest = bad user
[share]
  path = $D/share
  read only = no
  create mask = 0666
  directory mask = 0777
[public]
  path = $D/share/public
  guest ok = yes
  read only = no
CONF
id apeuser >/dev/null 2>&1 || useradd -M apeuser
printf 'apepass\napepass\n' | smbpasswd -c "$D/smb.conf" -s -a apeuser >/dev/null
id nasuser >/dev/null 2>&1 || useradd -M nasuser
printf '%s\n%s\n' 'a/b#c%d?e@f' 'a/b#c%d?e@f' | smbpasswd -c "$D/smb.conf" -s -a nasuser >/dev/null
setsid smbd --foreground --no-process-group -s "$D/smb.conf" &
SMBD=$!
stop_samba() {
  kill "$SMBD" 2>/dev/null || true
  [ -f "$D/run/samba-dcerpcd.pid" ] && kill "$(cat "$D/run/samba-dcerpcd.pid")" 2>/dev/null || true
}
trap stop_samba EXIT
for _ in $(seq 100); do (echo > /dev/tcp/127.0.0.1/445) 2>/dev/null && break; sleep 0.1; done

mvn -B -o test ${TEST:+-Dtest=$TEST}
