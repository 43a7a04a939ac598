#!/bin/bash
# Local NTLM setup for the ntlm_auth (winbind) tests, as root, no Windows domain.
# start: installs winbind if missing, writes a minimal /etc/samba/smb.conf (netbios name NTLMTEST),
#        makes the Unix user ntlmuser with Samba password secret, starts winbindd in the background
#        (PID in target/ntlm/winbindd.pid) and waits until `wbinfo -p` succeeds; writes target/ntlm/user
#        (lines: user, domain, password), which the tests read.
# stop:  kills that winbindd (and removes target/ntlm/user, so the tests skip).
set -e
cd "$(dirname "$0")/.."
DIR=$PWD/target/ntlm
NTLM_USER=ntlmuser
NTLM_DOMAIN=NTLMTEST
NTLM_PASS=secret

case "$1" in
start)
  if ! command -v ntlm_auth >/dev/null || ! command -v winbindd >/dev/null; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq
    apt-get install -y -qq --no-install-recommends winbind >/dev/null
  fi
  "$0" stop >/dev/null 2>&1 || true
  mkdir -p "$DIR" /etc/samba
  cat > /etc/samba/smb.conf <<EOF
[global]
  workgroup = WORKGROUP
  netbios name = $NTLM_DOMAIN
  server role = standalone server
  security = user
  passdb backend = tdbsam
  rpc start on demand helpers = no
EOF
  id $NTLM_USER >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin $NTLM_USER
  printf '%s\n%s\n' $NTLM_PASS $NTLM_PASS | smbpasswd -s -a $NTLM_USER >/dev/null
  winbindd --foreground --no-process-group >"$DIR/winbindd.log" 2>&1 &
  echo $! > "$DIR/winbindd.pid"
  for i in $(seq 100); do wbinfo -p >/dev/null 2>&1 && break; sleep 0.2; done
  wbinfo -p >/dev/null
  printf '%s\n%s\n%s\n' $NTLM_USER $NTLM_DOMAIN $NTLM_PASS > "$DIR/user"
  ;;
stop)
  if [ -s "$DIR/winbindd.pid" ]; then kill "$(cat "$DIR/winbindd.pid")" || true; fi
  rm -f "$DIR/winbindd.pid" "$DIR/user"
  ;;
*)
  echo "usage: $0 start|stop" >&2; exit 2
  ;;
esac
