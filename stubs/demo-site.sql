-- Demo site for the stand-in's robots (stubs/robots.json): robot info, stations and robot groups.
-- Load it once the service has created its tables: mariadb -uroot simba < stubs/demo-site.sql
DELETE FROM wms_config_robot_info WHERE robot_no IN ('R1', 'R2', 'R3');
INSERT INTO wms_config_robot_info (robot_no, robot_maintenance, normal_homing, wait_homing, wait_homing_a, wait_homing_b,
    wait_homing_a_partial, wait_homing_b_partial, out_homing, out_homing_a, out_homing_b, out_homing_a_partial,
    out_homing_b_partial, update_time) VALUES
    ('R1', 0, 'X1Y1Z1', 'X1Y2Z1', 'X1Y2Z1', 'X1Y3Z1', 'X1Y2Z1', 'X1Y3Z1', 'X2Y1Z1', 'X2Y1Z1', 'X2Y3Z1', 'X2Y1Z1', 'X2Y3Z1', NOW()),
    ('R2', 0, 'X8Y1Z1', 'X8Y2Z1', 'X8Y2Z1', 'X8Y3Z1', 'X8Y2Z1', 'X8Y3Z1', 'X7Y1Z1', 'X7Y1Z1', 'X7Y3Z1', 'X7Y1Z1', 'X7Y3Z1', NOW()),
    ('R3', 0, 'X1Y1Z2', 'X1Y2Z2', 'X1Y2Z2', 'X1Y3Z2', 'X1Y2Z2', 'X1Y3Z2', 'X2Y1Z2', 'X2Y1Z2', 'X2Y3Z2', 'X2Y1Z2', 'X2Y3Z2', NOW());

DELETE FROM wms_config_station WHERE station_code IN ('S1', 'S2', 'S3');
INSERT INTO wms_config_station (station_code, station_position, station_standby_position, station_group, station_enabled) VALUES
    ('S1', 'X1Y5Z1', 'X2Y5Z1', 'A', 1),
    ('S2', 'X1Y6Z1', 'X2Y6Z1', 'A', 1),
    ('S3', 'X8Y5Z1', 'X7Y5Z1', 'B', 1);

DELETE FROM wms_config_robot_allot_mod WHERE robot_allot_mode IN ('balance', 'A', 'B');
INSERT INTO wms_config_robot_allot_mod (robot_allot_mode, group_a, group_b, mode_desc) VALUES
    ('balance', 'R1,R3', 'R2', '均衡分配'),
    ('A', 'R1,R2,R3', '', 'A区优先'),
    ('B', '', 'R1,R2,R3', 'B区优先');
