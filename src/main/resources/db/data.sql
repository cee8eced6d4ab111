INSERT IGNORE INTO t_sys_role (id, role_name, role, description, create_by, create_time, update_by, update_time)
VALUES ('-1', '默认角色', 'default', '注册用户的默认角色', '-1', NOW(), '-1', NOW()),
       ('1', '超级管理员', '**', '拥有全部权限', '-1', NOW(), '-1', NOW());

INSERT IGNORE INTO t_sys_user (id, user_name, nick_name, password, password_expire_time, status, email, phone,
                               user_type, role_id, create_by, create_time, del_flag)
VALUES ('1792822890089938944', 'admin', '管理员', '$2a$10$ZZH/TeRiNo0ydk/g9h.jqOzOenamSJN2If8tkLcBGRM9fYIF0gMvG',
        '2099-12-31 00:00:00', '0', 'admin@joelib.local', '10000000000', '0', '1', '-1', NOW(), '0');
