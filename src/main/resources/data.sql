INSERT IGNORE INTO wms_config_basic (basicKey, basicValue, basicDesc, basicEditFlag) VALUES
    ('random_param', '0', '随机参数', '1'),
    ('http_request_print_switch', 'false', 'http接口请求输出控制', '1'),
    ('task_choose_rules', 'all', '机器人选择规则 all/mixed/idle', '1'),
    ('robot_auto_charging', 'false', '空闲机器人充电设置', '1'),
    ('robot_auto_standby', 'false', '空闲机器人待机设置', '1'),
    ('run_mode', 'normal', '分配模式设置 normal/wait/out', '1'),
    ('charging_station_number', '0', '充电区容量', '1'),
    ('robot_allot_mode', 'balance', '机器人分配模式 balance/A/B/A_PARTIAL/B_PARTIAL', '1'),
    ('wait_mode_choose_robot_layer', '1', '待命模式选取机器人楼层', '1'),
    ('shuttle_run_mode_check', 'false', '穿梭车调度模式检测', '1'),
    ('out_mode_choose_current_layer_robot', 'false', '出库模式选择当前层机器人', '1'),
    ('mixed_cost_print', 'false', '混合策略占比显示', '1');
