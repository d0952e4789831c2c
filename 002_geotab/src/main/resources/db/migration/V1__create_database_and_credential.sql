-- Tenants' Geotab databases and the Geotab credentials of platform users (schema geotab_connector).
CREATE SEQUENCE database_id_seq;

CREATE TABLE database (
    id          INTEGER PRIMARY KEY,
    uptake_uuid VARCHAR(255) NOT NULL,
    uptake_code VARCHAR(255) NOT NULL,
    name        VARCHAR(255) NOT NULL,
    UNIQUE (uptake_code, name)
);

CREATE SEQUENCE credential_id_seq;

CREATE TABLE credential (
    id              INTEGER PRIMARY KEY,
    uptake_uuid     VARCHAR(255) NOT NULL,
    uptake_username VARCHAR(255) NOT NULL UNIQUE,
    username        VARCHAR(255) NOT NULL,
    password        TEXT         NOT NULL,
    database_id     INTEGER      NOT NULL REFERENCES database (id)
);
