CREATE TABLE hsms (
	hsm_id INTEGER,
	ip_address VARCHAR(64),
	hsm_status CHAR(1),
	hsm_protocol VARCHAR(32),
	port_id VARCHAR(10)
);

CREATE TABLE card_programs (
	card_prg_id VARCHAR(32),
	service_code VARCHAR(3)
);

CREATE TABLE card_prog_keys (
	card_prg_id VARCHAR(32),
	pvk_hsm_index INTEGER,
	cvk_hsm_index INTEGER
);

CREATE TABLE cards (
	card_no VARCHAR(19),
	card_prg_id VARCHAR(32),
	pin_offset VARCHAR(16),
	expiry_on DATE
);
