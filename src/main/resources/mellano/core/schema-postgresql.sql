-- Tables of the licence tracker, the notifier and the object-id generator, for PostgreSQL.
-- Applied by scripts/start-db.sh; safe to apply again.

CREATE TABLE IF NOT EXISTS bbbp_license (id VARCHAR(64) PRIMARY KEY, name VARCHAR(255),
  since TIMESTAMP NOT NULL);
CREATE TABLE IF NOT EXISTS bbbp_tracker (objid VARCHAR(40) PRIMARY KEY, tracker VARCHAR(255) NOT NULL,
  enabled CHAR(1) NOT NULL, status CHAR(1) NOT NULL, reported TIMESTAMP NOT NULL, notified TIMESTAMP);
CREATE TABLE IF NOT EXISTS bbbp_violation (objid VARCHAR(40) PRIMARY KEY, bbbp_id VARCHAR(64) NOT NULL,
  bbbp_name VARCHAR(255), application VARCHAR(255) NOT NULL, module VARCHAR(255) NOT NULL,
  stacktrace VARCHAR(4000), status CHAR(1) NOT NULL, reported TIMESTAMP NOT NULL, notified TIMESTAMP);

CREATE TABLE IF NOT EXISTS adp_header (site_id INTEGER NOT NULL, flags INTEGER NOT NULL,
  database_id VARCHAR(32), generator_id BIGINT NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS adp_object (type_id INTEGER PRIMARY KEY, type_name VARCHAR(64) NOT NULL,
  type_flags INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS adp_tbl_oid (type_id INTEGER PRIMARY KEY, obj_num BIGINT NOT NULL);
CREATE TABLE IF NOT EXISTS adp_tbl_oid_unused (type_id INTEGER NOT NULL, min_obj BIGINT NOT NULL,
  num_obj INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS adp_comment (comments VARCHAR(255), comment_date TIMESTAMP);

INSERT INTO adp_header (site_id, flags, database_id, generator_id)
  SELECT 0, 0, 'DB1', 0 WHERE NOT EXISTS (SELECT 1 FROM adp_header);
