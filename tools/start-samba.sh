#!/usr/bin/env bash
# Starts Debian's samba on this machine as the shelf-label system's SMB share (jobs 28-29):
# share PFI in /tmp/genesis-pfi, user pfi / password pfi123, smbd on 127.0.0.1 port 445.
# Needs root. Safe to run again: an smbd already answering on 445 is left running.
set -euo pipefail
SHARE_DIR=${PFI_SHARE_DIR:-/tmp/genesis-pfi}
SMB_USER=${PFI_SMB_USER:-pfi}
SMB_PASS=${PFI_SMB_PASS:-pfi123}
CONF=/tmp/genesis-smb/smb.conf

if ! command -v smbd >/dev/null || ! command -v pdbedit >/dev/null; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get install -y samba || { apt-get update && apt-get install -y samba; }
fi

mkdir -p "$SHARE_DIR" /tmp/genesis-smb/private /tmp/genesis-smb/lock /tmp/genesis-smb/state /tmp/genesis-smb/cache /tmp/genesis-smb/pid
id "$SMB_USER" >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin "$SMB_USER"
chown "$SMB_USER" "$SHARE_DIR"
chmod 0777 "$SHARE_DIR"

cat > "$CONF" <<EOF
[global]
   server role = standalone server
   workgroup = WORKGROUP
   interfaces = lo 127.0.0.1
   bind interfaces only = yes
   smb ports = 445
   server min protocol = SMB2
   passdb backend = tdbsam:/tmp/genesis-smb/private/passdb.tdb
   private dir = /tmp/genesis-smb/private
   lock directory = /tmp/genesis-smb/lock
   state directory = /tmp/genesis-smb/state
   cache directory = /tmp/genesis-smb/cache
   pid directory = /tmp/genesis-smb/pid
   log file = /tmp/genesis-smb/log.%m
   map to guest = never
   load printers = no
   printing = bsd
   printcap name = /dev/null
   disable spoolss = yes

[PFI]
   path = $SHARE_DIR
   valid users = $SMB_USER
   read only = no
   create mask = 0666
   force user = $SMB_USER
EOF

printf '%s\n%s\n' "$SMB_PASS" "$SMB_PASS" | smbpasswd -c "$CONF" -s -a "$SMB_USER" >/dev/null

if ! (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null; then
  smbd -s "$CONF" -D
  for _ in $(seq 1 50); do
    (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && break
    sleep 0.2
  done
fi
(exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null || { echo "smbd did not start" >&2; exit 1; }
echo "SMB share //127.0.0.1/PFI -> $SHARE_DIR (user $SMB_USER)"
