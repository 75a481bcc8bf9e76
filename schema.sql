CREATE DATABASE IF NOT EXISTS dbSunIOT;
CREATE USER IF NOT EXISTS 'dbSun'@'localhost' IDENTIFIED BY 'DB_PASSWORD';
GRANT ALL ON dbSunIOT.* TO 'dbSun'@'localhost';
USE dbSunIOT;
DROP TABLE IF EXISTS cpuusage;
CREATE TABLE cpuusage (server1 INT, server2 INT, server3 INT, server4 INT);
INSERT INTO cpuusage VALUES (0, 0, 0, 0);
