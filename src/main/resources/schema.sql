-- Tables with no entity and extra columns, run after the entities' tables (each statement ends with a semicolon)

-- session: attributes of a session, uploaded temporary files, app parameters
CREATE TABLE IF NOT EXISTS t_stub_session (fsessionid VARCHAR(255) NOT NULL, fkey VARCHAR(1000) NOT NULL, fvalue VARCHAR(4000));
CREATE TABLE IF NOT EXISTS t_stub_tempfile (furl VARCHAR(1000) NOT NULL, fname VARCHAR(1000), fcontent BLOB, PRIMARY KEY (furl));
CREATE TABLE IF NOT EXISTS t_bas_appparam (fappid VARCHAR(64) NOT NULL, forgid BIGINT NOT NULL, fviewtype VARCHAR(20) NOT NULL,
    fkey VARCHAR(255) NOT NULL, fvalue VARCHAR(4000));
