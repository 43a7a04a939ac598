#!/bin/bash
# Local MIT KDC for the Kerberos tests: realm TELRATOR.TEST on localhost, port KDC_PORT (default 60088).
# start: installs krb5-kdc/krb5-admin-server/krb5-user if missing, writes target/kdc/{krb5.conf,kdc.conf},
#        creates alice (password secret, keytab alice.keytab) and HTTP/localhost (keytab http.keytab), starts krb5kdc.
# stop:  kills the krb5kdc whose PID is in target/kdc/krb5kdc.pid.
# Java reads the config through -Djava.security.krb5.conf=target/kdc/krb5.conf (printed by start).
set -e
cd "$(dirname "$0")/.."
DIR=$PWD/target/kdc
REALM=TELRATOR.TEST
PORT=${KDC_PORT:-60088}
PASS=secret

case "$1" in
start)
  if ! command -v krb5kdc >/dev/null || ! command -v kadmin.local >/dev/null || ! command -v kinit >/dev/null; then
    echo "krb5-config krb5-config/default_realm string $REALM" | debconf-set-selections
    echo "krb5-config krb5-config/add_servers_realm string $REALM" | debconf-set-selections
    echo "krb5-config krb5-config/kerberos_servers string localhost" | debconf-set-selections
    echo "krb5-config krb5-config/admin_server string localhost" | debconf-set-selections
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq
    apt-get install -y -qq krb5-kdc krb5-admin-server krb5-user >/dev/null
  fi
  "$0" stop >/dev/null 2>&1 || true
  rm -rf "$DIR"; mkdir -p "$DIR"
  cat > "$DIR/krb5.conf" <<EOF
[libdefaults]
  default_realm = $REALM
  forwardable = true
  dns_lookup_kdc = false
  dns_lookup_realm = false
  rdns = false
  dns_canonicalize_hostname = false
  udp_preference_limit = 1
[realms]
  $REALM = {
    kdc = localhost:$PORT
  }
[domain_realm]
  localhost = $REALM
EOF
  cat > "$DIR/kdc.conf" <<EOF
[kdcdefaults]
  kdc_ports = $PORT
  kdc_tcp_ports = $PORT
[realms]
  $REALM = {
    database_name = $DIR/principal
    key_stash_file = $DIR/stash
    acl_file = $DIR/kadm5.acl
    max_renewable_life = 7d
    supported_enctypes = aes256-cts-hmac-sha1-96:normal aes128-cts-hmac-sha1-96:normal
  }
[logging]
  kdc = FILE:$DIR/kdc.log
EOF
  export KRB5_CONFIG=$DIR/krb5.conf KRB5_KDC_PROFILE=$DIR/kdc.conf
  kdb5_util create -r $REALM -s -P masterkey >/dev/null
  kadmin.local -r $REALM -q "addprinc -pw $PASS alice" >/dev/null 2>&1
  kadmin.local -r $REALM -q "addprinc -randkey HTTP/localhost" >/dev/null 2>&1
  kadmin.local -r $REALM -q "ktadd -k $DIR/http.keytab HTTP/localhost" >/dev/null
  # -norandkey keeps alice's password valid beside her keytab
  kadmin.local -r $REALM -q "ktadd -norandkey -k $DIR/alice.keytab alice" >/dev/null
  krb5kdc -P "$DIR/krb5kdc.pid"
  for i in $(seq 50); do [ -s "$DIR/krb5kdc.pid" ] && break; sleep 0.1; done
  echo "$PASS" | kinit -c "$DIR/ccache.check" alice@$REALM >/dev/null
  rm -f "$DIR/ccache.check"
  echo "-Djava.security.krb5.conf=$DIR/krb5.conf"
  ;;
stop)
  if [ -s "$DIR/krb5kdc.pid" ]; then kill "$(cat "$DIR/krb5kdc.pid")" || true; fi
  rm -f "$DIR/krb5kdc.pid"
  ;;
*)
  echo "usage: $0 start|stop" >&2; exit 2
  ;;
esac
