-- Schema of the single instance (task_conf), installed by bin/installDB.sh.
CREATE TABLE IF NOT EXISTS crawl_site (
    cid VARCHAR(32) NOT NULL PRIMARY KEY,
    name VARCHAR(255) NOT NULL
) DEFAULT CHARSET=utf8;
