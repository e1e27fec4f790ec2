#!/usr/bin/env bash
# Stand-in of the host billing server: installs the print views' DejaVu font where missing, brings up MariaDB (installed and started only where none answers)
# and creates the database and user that data.data names, with rights on every database named bill*.
set -euo pipefail
cd "$(dirname "$0")/.."
# the print views' font (Cyrillic glyphs)
[ -d /usr/share/fonts/truetype/dejavu ] || { apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y fonts-dejavu-core; }
if ! mysqladmin -uroot ping >/dev/null 2>&1; then
  if [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
  fi
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
  for _ in $(seq 60); do mysqladmin -uroot ping >/dev/null 2>&1 && break; sleep 1; done
fi
key() { sed -n "s/^$1=//p" data.data; }
db=$(key db.url | sed 's|.*/||; s|?.*||')
user=$(key db.user)
pswd=$(key db.pswd)
mysql -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`$db\` CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$pswd';
CREATE USER IF NOT EXISTS '$user'@'127.0.0.1' IDENTIFIED BY '$pswd';
GRANT ALL PRIVILEGES ON \`bill%\`.* TO '$user'@'localhost';
GRANT ALL PRIVILEGES ON \`bill%\`.* TO '$user'@'127.0.0.1';
SQL
