#!/bin/sh
# Installs the single instance's schema (../etc/installDB.sql) into one database.
# Run by DBShardingManager.checkAndCreateTables: installDB.sh -h host -u user -pPASSWORD -Pport -d database
while getopts "h:u:p:P:d:" opt; do
    case $opt in
        h) host=$OPTARG ;;
        u) user=$OPTARG ;;
        p) password=$OPTARG ;;
        P) port=$OPTARG ;;
        d) database=$OPTARG ;;
        *) echo "usage: $0 -h host -u user -pPASSWORD -Pport -d database" >&2; exit 2 ;;
    esac
done
MYSQL_PWD=$password exec mysql -h "$host" -P "$port" -u "$user" "$database" < "$(dirname "$0")/../etc/installDB.sql"
