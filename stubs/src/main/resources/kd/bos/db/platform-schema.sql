-- Stand-in for the Cosmic platform's own tables that this product's raw SQL reads (kd.bos.db.DB runs it on H2 at
-- first use). Only the columns the product's SQL names, plus the key.

-- Form/entity designs (DBRoute.meta): EpmAllFuncPermTreeUtil lists the entity forms of an app.
CREATE TABLE t_meta_entitydesign (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) NOT NULL,
    fmodeltype VARCHAR(50) DEFAULT '' NOT NULL,
    fistemplate CHAR(1) DEFAULT '0' NOT NULL,
    ftype CHAR(1) DEFAULT '0' NOT NULL
);

-- Business clouds and their apps (DBRoute.meta).
CREATE TABLE t_meta_bizcloud (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) NOT NULL
);

CREATE TABLE t_meta_bizapp (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) NOT NULL,
    findustry VARCHAR(50) DEFAULT '' NOT NULL,
    fbizcloudid VARCHAR(36) NOT NULL
);

-- Function permissions (DBRoute.permission): the permission entity of an entity number.
CREATE TABLE t_perm_functionperm (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fentitytypeid VARCHAR(100) NOT NULL,
    fdentitytypeid VARCHAR(100) NOT NULL
);

-- Workflow process definitions and their resources (DBRoute.workflow): the BPMN JSON of a definition.
CREATE TABLE t_wf_procdef (
    fid BIGINT NOT NULL PRIMARY KEY,
    fresourceid BIGINT NOT NULL
);

CREATE TABLE t_wf_gebytearray (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcontent CLOB
);
