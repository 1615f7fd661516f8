#!/usr/bin/env bash
# Throwaway PostgreSQL 15 and MariaDB servers on loopback, for the tests and the stand-in server.
# Usage: scripts/databases.sh start|stop|env
#   start: installs what is missing (apt-get), starts both servers in their own data folders,
#          creates the database and user, prints the settings as shell exports.
#   stop:  stops both servers.   env: prints the settings.
set -euo pipefail
DIR=${HP_DB_DIR:-/tmp/hyperprotect-databases}
PG_PORT=${HP_PG_PORT:-5432}
MYSQL_PORT=${HP_MYSQL_PORT:-3306}
NAME=hyperprotect
PG_BIN=/usr/lib/postgresql/15/bin

settings() {
    cat <<ENV
export HP_PG_HOST=127.0.0.1 HP_PG_PORT=$PG_PORT HP_PG_DATABASE=$NAME HP_PG_USER=$NAME HP_PG_PASSWORD=$NAME
export HP_MYSQL_HOST=127.0.0.1 HP_MYSQL_PORT=$MYSQL_PORT HP_MYSQL_DATABASE=$NAME HP_MYSQL_USER=$NAME HP_MYSQL_PASSWORD=$NAME
ENV
}

install_missing() {
    local packages=()
    [ -x "$PG_BIN/initdb" ] || packages+=(postgresql-15 postgresql-client-15)
    command -v mariadbd >/dev/null 2>&1 || packages+=(mariadb-server mariadb-client)
    if [ ${#packages[@]} -gt 0 ]; then
        apt-get update -qq
        DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${packages[@]}" >/dev/null
    fi
}

start_postgres() {
    local data=$DIR/postgres
    mkdir -p "$DIR"
    if [ ! -f "$data/PG_VERSION" ]; then
        mkdir -p "$data" && chown postgres "$data"
        echo postgres > "$DIR/pwfile" && chown postgres "$DIR/pwfile"
        su postgres -s /bin/sh -c "$PG_BIN/initdb -D '$data' --auth-local=trust --auth-host=scram-sha-256 -U postgres --pwfile='$DIR/pwfile'" >/dev/null
    fi
    chown postgres "$data"
    su postgres -s /bin/sh -c "$PG_BIN/pg_ctl -D '$data' status" >/dev/null 2>&1 || su postgres -s /bin/sh -c "$PG_BIN/pg_ctl -D '$data' -l '$data/server.log' -w \
        -o \"-p $PG_PORT -k /tmp -c listen_addresses=127.0.0.1\" start" >/dev/null
    local psql="env PGPASSWORD=postgres $PG_BIN/psql -h 127.0.0.1 -p $PG_PORT -U postgres -v ON_ERROR_STOP=1 -qtA"
    if [ -z "$($psql -c "SELECT 1 FROM pg_roles WHERE rolname='$NAME'")" ]; then
        $psql -c "CREATE ROLE $NAME LOGIN PASSWORD '$NAME'"
    fi
    if [ -z "$($psql -c "SELECT 1 FROM pg_database WHERE datname='$NAME'")" ]; then
        $psql -c "CREATE DATABASE $NAME OWNER $NAME"
    fi
}

start_mariadb() {
    local data=$DIR/mariadb
    mkdir -p "$data"
    if [ ! -d "$data/mysql" ]; then
        mariadb-install-db --user=root --datadir="$data" --auth-root-authentication-method=socket >/dev/null
    fi
    if ! mariadb --socket="$DIR/mariadb.sock" -e 'SELECT 1' >/dev/null 2>&1; then
        mariadbd --user=root --datadir="$data" --port="$MYSQL_PORT" --bind-address=127.0.0.1 \
            --socket="$DIR/mariadb.sock" --pid-file="$DIR/mariadb.pid" --log-error="$data/server.log" \
            >"$data/stdout.log" 2>&1 &
    fi
    for _ in $(seq 1 60); do
        mariadb --socket="$DIR/mariadb.sock" -e 'SELECT 1' >/dev/null 2>&1 && break
        sleep 0.5
    done
    mariadb --socket="$DIR/mariadb.sock" -e "CREATE DATABASE IF NOT EXISTS $NAME;
        CREATE USER IF NOT EXISTS '$NAME'@'127.0.0.1' IDENTIFIED BY '$NAME';
        CREATE USER IF NOT EXISTS '$NAME'@'localhost' IDENTIFIED BY '$NAME';
        GRANT ALL ON $NAME.* TO '$NAME'@'127.0.0.1';
        GRANT ALL ON $NAME.* TO '$NAME'@'localhost';"
}

case "${1:-}" in
    start)
        # Only the settings go to standard output: callers eval it.
        { install_missing; start_postgres; start_mariadb; } >&2
        settings
        ;;
    stop)
        [ -f "$DIR/postgres/postmaster.pid" ] && su postgres -s /bin/sh -c "$PG_BIN/pg_ctl -D '$DIR/postgres' -m fast -w stop" >/dev/null || true
        [ -f "$DIR/mariadb.pid" ] && kill "$(cat "$DIR/mariadb.pid")" 2>/dev/null || true
        ;;
    env)
        settings
        ;;
    *)
        echo "usage: $0 start|stop|env" >&2
        exit 2
        ;;
esac
