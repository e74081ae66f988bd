CREATE TABLE IF NOT EXISTS wms_record_task_business (
    id             BIGINT AUTO_INCREMENT PRIMARY KEY,
    task_no        VARCHAR(255) NOT NULL,
    task_robot_no  VARCHAR(64),
    task_desc      VARCHAR(255),
    task_status    VARCHAR(32),
    task_type      INT,
    auto_task_type INT,
    task_priority  INT,
    pallet_code    VARCHAR(64),
    start_node     VARCHAR(64),
    dest_node      VARCHAR(64),
    task_group     VARCHAR(64),
    start_floor    INT,
    dest_floor     INT,
    create_time    DATETIME,
    update_time    DATETIME,
    KEY idx_task_no (task_no)
);

CREATE TABLE IF NOT EXISTS wms_config_basic (
    id            BIGINT AUTO_INCREMENT PRIMARY KEY,
    basicKey      VARCHAR(64) NOT NULL UNIQUE,
    basicValue    VARCHAR(255),
    basicDesc     VARCHAR(255),
    basicEditFlag VARCHAR(8)
);

CREATE TABLE IF NOT EXISTS wms_config_station (
    id                       BIGINT AUTO_INCREMENT PRIMARY KEY,
    station_code             VARCHAR(64),
    station_position         VARCHAR(64),
    station_standby_position VARCHAR(64),
    station_group            VARCHAR(64),
    station_enabled          INT
);

CREATE TABLE IF NOT EXISTS wms_config_robot_allot_mod (
    id               BIGINT AUTO_INCREMENT PRIMARY KEY,
    robot_allot_mode VARCHAR(32) NOT NULL,
    group_a          VARCHAR(255),
    group_b          VARCHAR(255),
    mode_desc        VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS wms_config_robot_info (
    id                    BIGINT AUTO_INCREMENT PRIMARY KEY,
    robot_no              VARCHAR(64) NOT NULL UNIQUE,
    robot_maintenance     INT DEFAULT 0,
    normal_homing         VARCHAR(64),
    wait_homing           VARCHAR(64),
    wait_homing_a         VARCHAR(64),
    wait_homing_b         VARCHAR(64),
    wait_homing_a_partial VARCHAR(64),
    wait_homing_b_partial VARCHAR(64),
    out_homing            VARCHAR(64),
    out_homing_a          VARCHAR(64),
    out_homing_b          VARCHAR(64),
    out_homing_a_partial  VARCHAR(64),
    out_homing_b_partial  VARCHAR(64),
    update_time           DATETIME
);
