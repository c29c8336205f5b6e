#!/usr/bin/env bash
# Stand-in NAS for the app's SMB backup: Debian's samba (smbd), as a real SMB server with the
# share "photo" that the app writes to, a user that may use it, and its configuration and state
# under one folder. Needs root (smbd, and the system user it creates).
#
#   stubs/samba/samba.sh start [dir] [address] [port]   start smbd unless it runs (default
#        dir target/samba, address 127.0.0.1, port: the first free one from 44500)
#   stubs/samba/samba.sh stop [dir]
#
# start writes <dir>/nas.properties (host, port, username, password) for the tests and prints it.
# The share is the folder <dir>/photo.
set -euo pipefail
cmd=${1:-start}
dir=$(mkdir -p "${2:-target/samba}" && cd "${2:-target/samba}" && pwd)
addr=${3:-127.0.0.1}
user=veedifynas
password=nas-Passw0rd

running() {
    local pid
    for f in "$dir"/run/smbd*.pid; do
        [ -f "$f" ] && pid=$(cat "$f") && kill -0 "$pid" 2>/dev/null && echo "$pid" && return 0
    done
    return 1
}

listening() { (exec 3<>"/dev/tcp/$addr/$1") 2>/dev/null; }

if [ "$cmd" = stop ]; then
    if pid=$(running); then kill "$pid"; fi
    exit 0
fi

if ! running >/dev/null; then
    port=${4:-44500}
    if [ -z "${4:-}" ]; then
        while listening "$port"; do port=$((port + 1)); done
    fi
    mkdir -p "$dir"/{private,lock,state,cache,run,log,photo,bind-dns}
    id "$user" >/dev/null 2>&1 || useradd --system --no-create-home --shell /usr/sbin/nologin "$user"
    chown "$user" "$dir/photo"
    cat >"$dir/smb.conf" <<EOF
[global]
   server role = standalone server
   workgroup = WORKGROUP
   netbios name = VEEDIFYNAS
   interfaces = $addr
   bind interfaces only = yes
   smb ports = $port
   disable netbios = yes
   server min protocol = SMB2_02
   passdb backend = tdbsam:$dir/private/passdb.tdb
   private dir = $dir/private
   lock directory = $dir/lock
   state directory = $dir/state
   cache directory = $dir/cache
   pid directory = $dir/run
   ncalrpc dir = $dir/run/ncalrpc
   binddns dir = $dir/bind-dns
   log file = $dir/log/%m.log
   logging = file
   load printers = no
   printing = bsd
   printcap name = /dev/null
   disable spoolss = yes
   map to guest = never
   obey pam restrictions = no
   unix password sync = no

[photo]
   path = $dir/photo
   read only = no
   valid users = $user
   force user = root
EOF
    printf '%s\n%s\n' "$password" "$password" | smbpasswd -c "$dir/smb.conf" -s -a "$user" >/dev/null
    smbd -D -s "$dir/smb.conf"
    for _ in $(seq 1 100); do listening "$port" && break; sleep 0.1; done
    listening "$port" || { echo "smbd did not start; see $dir/log" >&2; exit 1; }
    printf 'host=%s\nport=%s\nusername=%s\npassword=%s\n' "$addr" "$port" "$user" "$password" >"$dir/nas.properties"
fi
cat "$dir/nas.properties"
