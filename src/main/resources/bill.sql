-- Schema of one bill module instance; the host replaces ${mid} with the instance id when it installs it.
CREATE TABLE IF NOT EXISTS bill_data_${mid} (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, cid INT NOT NULL, type INT NOT NULL DEFAULT 0,
  account_id INT NOT NULL DEFAULT 0, number INT NOT NULL DEFAULT 0, number_in_month INT NOT NULL DEFAULT 0, number_in_year INT NOT NULL DEFAULT 0,
  format_number VARCHAR(100) NOT NULL DEFAULT '', uid INT NOT NULL DEFAULT 0, yy SMALLINT NOT NULL, mm TINYINT NOT NULL, create_dt DATE,
  pay_dt DATE NULL, status TINYINT NOT NULL DEFAULT 0, summ DECIMAL(15,2) NOT NULL DEFAULT 0, xml LONGBLOB, npid INT NOT NULL DEFAULT 1,
  unload_status TINYINT NOT NULL DEFAULT 0, payment_id INT NOT NULL DEFAULT 0, pay_uid INT NOT NULL DEFAULT 0, KEY (cid), KEY (yy, mm, npid));
CREATE TABLE IF NOT EXISTS bill_invoice_data_${mid} (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, cid INT NOT NULL, type INT NOT NULL DEFAULT 0,
  number INT NOT NULL DEFAULT 0, number_in_month INT NOT NULL DEFAULT 0, number_in_year INT NOT NULL DEFAULT 0,
  format_number VARCHAR(100) NOT NULL DEFAULT '', uid INT NOT NULL DEFAULT 0, yy SMALLINT NOT NULL, mm TINYINT NOT NULL, create_dt DATE,
  unload_status TINYINT NOT NULL DEFAULT 0, summ DECIMAL(15,2) NOT NULL DEFAULT 0, xml LONGBLOB, show_ready TINYINT NOT NULL DEFAULT 0,
  npid INT NOT NULL DEFAULT 2, KEY (cid), KEY (yy, mm, npid));
CREATE TABLE IF NOT EXISTS bill_attribute_${mid} (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, cid INT NOT NULL, name VARCHAR(100) NOT NULL,
  value TEXT, start DATE NULL, end DATE NULL, KEY (cid, name));
CREATE TABLE IF NOT EXISTS bill_attribute_type_${mid} (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, name VARCHAR(100) NOT NULL UNIQUE,
  title VARCHAR(255) NOT NULL, `check` VARCHAR(255) NULL);
CREATE TABLE IF NOT EXISTS bill_contract_doc_type_${mid} (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, cid INT NOT NULL, doc_type INT NOT NULL,
  KEY (cid, doc_type));
CREATE TABLE IF NOT EXISTS bill_doc_type_${mid} (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, title VARCHAR(255) NOT NULL DEFAULT '', pos_list TEXT,
  comment TEXT, pattern VARCHAR(255) NULL, opt INT NOT NULL DEFAULT 0, setup TEXT, npid INT NOT NULL DEFAULT 1,
  xmlConsist VARCHAR(255), type TINYINT NOT NULL);
CREATE TABLE IF NOT EXISTS bill_account_${mid} (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, title VARCHAR(255) NOT NULL DEFAULT '',
  bank_title VARCHAR(255) NOT NULL DEFAULT '', account VARCHAR(50) NOT NULL DEFAULT '', bik VARCHAR(20) NOT NULL DEFAULT '',
  corr_account VARCHAR(50) NOT NULL DEFAULT '', pid INT NOT NULL DEFAULT 0, gr BIGINT NOT NULL DEFAULT 0, comment TEXT);
CREATE TABLE IF NOT EXISTS bill_numeration_pool_${mid} (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, title VARCHAR(255) NOT NULL, pattern VARCHAR(255) NOT NULL DEFAULT '');
INSERT IGNORE INTO bill_numeration_pool_${mid} (id, title, pattern) VALUES (1, 'По умолчанию (счета)', '$number{1}'), (2, 'По умолчанию (счета-фактуры)', '$number{1}');
CREATE TABLE IF NOT EXISTS bill_link_${mid} (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  user_id INT NOT NULL DEFAULT 0, last_modified DATETIME(3) NOT NULL);
CREATE TABLE IF NOT EXISTS bill_link_block_${mid} (link_id INT NOT NULL, pos INT NOT NULL, type VARCHAR(20) NOT NULL, `key` VARCHAR(100) NULL,
  data TEXT, PRIMARY KEY (link_id, pos));
CREATE TABLE IF NOT EXISTS bill_link_doc_${mid} (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, link_id INT NOT NULL, dt DATETIME NOT NULL,
  `key` VARCHAR(100) NOT NULL, KEY (dt, `key`));
