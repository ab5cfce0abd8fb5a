#!/usr/bin/env bash
# Starts the PostgreSQL server behind the SQL Server stand-in (Debian's cluster, on port 5432) and
# makes what the tests and the start connect to: the role prisma (password prisma, which may
# create the tests' databases) and the database prisma, holding schema.sql.
set -euo pipefail
ici=$(cd "$(dirname "$0")" && pwd)
if ! pg_lsclusters -h | grep -q .; then
    pg_createcluster "$(ls /usr/lib/postgresql | sort -V | tail -n 1)" main
fi
read -r version cluster port etat _ < <(pg_lsclusters -h | head -n 1)
[ "$etat" = online ] || pg_ctlcluster "$version" "$cluster" start
runuser -u postgres -- psql -p "$port" -v ON_ERROR_STOP=1 -q <<'SQL'
DO $$ BEGIN
    IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'prisma') THEN
        CREATE ROLE prisma LOGIN CREATEDB PASSWORD 'prisma';
    END IF;
END $$;
-- The tests' DROP DATABASE ... WITH (FORCE) may have to end an autovacuum worker still on the old database.
GRANT pg_signal_backend TO prisma;
DROP DATABASE IF EXISTS prisma WITH (FORCE);
CREATE DATABASE prisma OWNER prisma;
SQL
PGPASSWORD=prisma psql -h localhost -p "$port" -U prisma -d prisma -v ON_ERROR_STOP=1 -q -f "$ici/schema.sql"
echo "PostgreSQL (port $port): database prisma ready for jdbc:sqlserver://localhost:$port;databaseName=prisma;user=prisma;password=prisma"
