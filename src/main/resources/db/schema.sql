-- Tables of the injector bench (PostgreSQL).
CREATE TABLE tb_settings (
    name  varchar(64) PRIMARY KEY,
    value varchar(255)
);

CREATE TABLE tb_injectors (
    id               serial PRIMARY KEY,
    name             varchar(64) NOT NULL UNIQUE,
    ext              boolean NOT NULL DEFAULT false,
    injector_type    integer NOT NULL,
    piezo            integer NOT NULL,
    open_type        integer NOT NULL,
    pressure_control integer NOT NULL,
    blowing          boolean NOT NULL DEFAULT false,
    warming          boolean NOT NULL DEFAULT false,
    power            integer NOT NULL,
    serial_numb      varchar(64)
);

CREATE TABLE tb_test_plans (
    id          serial PRIMARY KEY,
    injector_id integer NOT NULL REFERENCES tb_injectors (id),
    pos         integer NOT NULL,
    name        varchar(32) NOT NULL,
    pressure    integer,
    duration    integer,
    filling     double precision,
    variation   double precision,
    valve       integer,
    cycles_idle integer,
    cycles_work integer,
    frequency   integer,
    outlet      boolean NOT NULL DEFAULT false
);

CREATE TABLE tb_test_log (
    id            serial PRIMARY KEY,
    stamp         timestamp NOT NULL DEFAULT now(),
    kind          integer,
    test_name     varchar(32),
    started       integer,
    injector_id   bigint,
    ext           integer,
    injector_name varchar(64),
    positions     integer,
    plans         integer
);

CREATE TABLE tb_injector_hist (
    id          serial PRIMARY KEY,
    verstamp    timestamp NOT NULL DEFAULT now(),
    key         varchar(128) NOT NULL,
    serial_numb varchar(64),
    local       integer NOT NULL DEFAULT 1,
    value       text
);
