CREATE TABLE IF NOT EXISTS t_sys_user (
    id                   VARCHAR(64)  NOT NULL PRIMARY KEY,
    user_name            VARCHAR(64)  NOT NULL UNIQUE,
    nick_name            VARCHAR(64)  NOT NULL UNIQUE,
    password             VARCHAR(128) NOT NULL,
    password_expire_time DATETIME,
    status               CHAR(1)      NOT NULL DEFAULT '0' COMMENT '0 正常 1 停用',
    email                VARCHAR(128) UNIQUE,
    phone                VARCHAR(32)  UNIQUE,
    avatar               VARCHAR(512),
    user_type            CHAR(1)      NOT NULL DEFAULT '1' COMMENT '0 管理员 1 普通用户',
    role_id              VARCHAR(64)  NOT NULL,
    last_login_time      DATETIME,
    create_by            VARCHAR(64),
    create_time          DATETIME,
    update_by            VARCHAR(64),
    update_time          DATETIME,
    del_flag             CHAR(1)      NOT NULL DEFAULT '0'
) COMMENT '用户表';

CREATE TABLE IF NOT EXISTS t_sys_role (
    id          VARCHAR(64)  NOT NULL PRIMARY KEY,
    role_name   VARCHAR(64)  NOT NULL,
    role        VARCHAR(128),
    description VARCHAR(255),
    create_by   VARCHAR(64),
    create_time DATETIME,
    update_by   VARCHAR(64),
    update_time DATETIME
) COMMENT '角色表';

CREATE TABLE IF NOT EXISTS t_sys_permission (
    id              VARCHAR(64)  NOT NULL PRIMARY KEY,
    permission_name VARCHAR(64)  NOT NULL,
    permission      VARCHAR(128) NOT NULL,
    description     VARCHAR(255)
) COMMENT '权限表';

CREATE TABLE IF NOT EXISTS t_sys_role_permission (
    id            VARCHAR(64) NOT NULL PRIMARY KEY,
    role_id       VARCHAR(64) NOT NULL,
    permission_id VARCHAR(64) NOT NULL,
    UNIQUE KEY uk_role_permission (role_id, permission_id)
) COMMENT '角色权限中间表';

CREATE TABLE IF NOT EXISTS t_logs (
    id          VARCHAR(64) NOT NULL PRIMARY KEY,
    timestamp   DATETIME(3) NOT NULL,
    level       VARCHAR(16) NOT NULL,
    message     TEXT,
    source      TEXT,
    param       TEXT,
    user_id     VARCHAR(64),
    ip_address  VARCHAR(64),
    stack_trace MEDIUMTEXT,
    KEY idx_logs_timestamp (timestamp)
) COMMENT '日志表';

CREATE TABLE IF NOT EXISTS t_sql_log (
    id          VARCHAR(64) NOT NULL PRIMARY KEY,
    jdbc_url    VARCHAR(512),
    username    VARCHAR(64),
    `sql`       MEDIUMTEXT,
    sql_type    VARCHAR(16),
    create_time DATETIME(3),
    durable     BIGINT,
    origin      MEDIUMTEXT,
    KEY idx_sql_log_create_time (create_time)
) COMMENT 'SQL日志表';

CREATE TABLE IF NOT EXISTS t_warnings (
    id                    VARCHAR(64) NOT NULL PRIMARY KEY,
    cause                 VARCHAR(255),
    level                 INT,
    timestamp             DATETIME(3),
    system_name           VARCHAR(64),
    log_link              VARCHAR(255),
    contact_info          VARCHAR(255),
    resolution_suggestion VARCHAR(255),
    source_ip             VARCHAR(64),
    metadata              MEDIUMTEXT
) COMMENT '预警表';

CREATE TABLE IF NOT EXISTS t_log_monitor (
    id          VARCHAR(64)  NOT NULL PRIMARY KEY,
    class_name  VARCHAR(255) NOT NULL,
    method_name VARCHAR(255) NOT NULL
) COMMENT '日志监控-类方法';

CREATE TABLE IF NOT EXISTS t_ai_content (
    id           VARCHAR(64) NOT NULL PRIMARY KEY,
    role         INT         NOT NULL COMMENT '0 用户 1 AI',
    content      MEDIUMTEXT,
    user_id      VARCHAR(64),
    relationship VARCHAR(64) NOT NULL,
    create_time  DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    KEY idx_ai_content_user (user_id)
) COMMENT 'AI交互内容表';
