-- Sample settings, injectors and their test plans.
INSERT INTO tb_settings (name, value) VALUES
    ('CHANEL_COUNT', '1'),
    ('TEST_WAIT_RUNOFF', '2'),
    ('TEST_BREAK_OUTLET', '0'),
    ('TEST_CHECK_OUTLET_BY_TIME', '0'),
    ('TEST_FAST_TEST', '0'),
    ('TEST_WARMING_LL', '0'),
    ('TEST_WARMING_VE', '0'),
    ('BENCH_PORT', '/tmp/injbench-bench'),
    ('C2I_PORT', '/tmp/injbench-c2i'),
    ('MEASURE_FACTOR', '300');

-- one of each kind: solenoid (catalog 04701d, f02), piezo type 1 (01801A, f17), piezo type 2 (03101d, f14)
INSERT INTO tb_injectors (id, name, ext, injector_type, piezo, open_type, pressure_control, blowing, warming, power, serial_numb) VALUES
    (1, 'SOL-04701D', false, 2, 0, 0, 1, false, false, 80, 'S0001'),
    (2, 'PZ1-01801A', false, 1, 1, 0, 1, true, true, 140, 'P1001'),
    (3, 'PZ2-03101D', false, 2, 1, 0, 1, false, false, 130, 'P2001');
SELECT setval('tb_injectors_id_seq', 3);

INSERT INTO tb_test_plans (injector_id, pos, name, pressure, duration, filling, variation, valve, cycles_idle, cycles_work, frequency, outlet) VALUES
    (1, 1, 'LT',   1000, 0,    3.0,  3.0, 0, 250, 1000, 1000, false),
    (1, 2, 'VE',   1600, 1100, 45.0, 5.0, 1, 250, 200,  1000, false),
    (1, 3, 'LL',   300,  500,  8.0,  3.0, 1, 250, 1000, 1000, false),
    (1, 4, 'VE-B', 1600, 1100, 12.0, 4.0, 2, 250, 400,  1000, true),
    (1, 5, 'C2I',  1600, 1000, 50.0, 5.0, 1, 250, 200,  3000, false),
    (2, 1, 'ISA',  800,  600,  30.0, 6.0, 1, 250, 200,  1000, false),
    (2, 2, 'LT',   1000, 0,    3.0,  3.0, 0, 250, 1000, 1000, false),
    (2, 3, 'VE',   1600, 1000, 40.0, 5.0, 1, 250, 200,  1000, false),
    (2, 4, 'LL',   300,  400,  6.0,  3.0, 1, 250, 1000, 1000, false),
    (2, 5, 'ST',   1000, 800,  20.0, 5.0, 1, 250, 10,   1000, false),
    (3, 1, 'ISA',  800,  600,  30.0, 6.0, 1, 250, 200,  1000, false),
    (3, 2, 'LT',   1000, 0,    3.0,  3.0, 0, 250, 1000, 1000, false),
    (3, 3, 'VE',   1600, 1000, 40.0, 5.0, 1, 250, 200,  1000, false),
    (3, 4, 'LL',   300,  400,  6.0,  3.0, 1, 250, 1000, 1000, false),
    (3, 5, 'C2I',  1600, 1000, 50.0, 5.0, 1, 250, 200,  3000, false);
