-- Tables with no entity and extra columns, run after the entities' tables (each statement ends with a semicolon)

-- session: attributes of a session, uploaded temporary files, app parameters
CREATE TABLE IF NOT EXISTS t_stub_session (fsessionid VARCHAR(255) NOT NULL, fkey VARCHAR(1000) NOT NULL, fvalue VARCHAR(4000));
CREATE TABLE IF NOT EXISTS t_stub_tempfile (furl VARCHAR(1000) NOT NULL, fname VARCHAR(1000), fcontent BLOB, PRIMARY KEY (furl));
CREATE TABLE IF NOT EXISTS t_bas_appparam (fappid VARCHAR(64) NOT NULL, forgid BIGINT NOT NULL, fviewtype VARCHAR(20) NOT NULL,
    fkey VARCHAR(255) NOT NULL, fvalue VARCHAR(4000));

-- metadata: an app's metadata beside its row, the menus' runtime rows, a form's deployed content
-- and permission control (JSON {"allowFrontAccess": true|false}), the metadata log
ALTER TABLE t_meta_bizapp ADD COLUMN IF NOT EXISTS fdata CLOB;
ALTER TABLE t_meta_formdesign ADD COLUMN IF NOT EXISTS fdata CLOB;
ALTER TABLE t_meta_formdesign ADD COLUMN IF NOT EXISTS fpermctrl VARCHAR(4000);
CREATE TABLE IF NOT EXISTS t_meta_menuruntime (fid VARCHAR(64) NOT NULL, fbizappid VARCHAR(64), fparentid VARCHAR(64), fseq INT,
    fformid VARCHAR(64), fdata CLOB, PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_meta_menuruntime_l (fpkid VARCHAR(64) NOT NULL, fid VARCHAR(64), flocaleid VARCHAR(20), fname VARCHAR(4000),
    PRIMARY KEY (fpkid));
CREATE TABLE IF NOT EXISTS t_meta_metalog (fid BIGINT NOT NULL, fmetaid VARCHAR(64), fnumber VARCHAR(255), flogtype VARCHAR(50),
    fmetatype VARCHAR(10), fcontent CLOB, fuserid BIGINT, fcreatetime TIMESTAMP, PRIMARY KEY (fid));

-- permissions: the items a user holds on an entity (PermissionServiceHelper)
CREATE TABLE IF NOT EXISTS t_perm_userperm (fuserid BIGINT NOT NULL, fentitynum VARCHAR(100) NOT NULL, fpermitemid VARCHAR(64) NOT NULL);
-- the administrators (PermissionServiceHelper.isAdminUser)
CREATE TABLE IF NOT EXISTS t_perm_admin (fuserid BIGINT NOT NULL, PRIMARY KEY (fuserid));

-- DCS (the designer's source-control service, when the setting dcs.enable is on): the check-ins
CREATE TABLE IF NOT EXISTS t_dcs_checkin (fid BIGINT NOT NULL, fnumber VARCHAR(255), ftype VARCHAR(20), fcloudnumber VARCHAR(255),
    fcontent CLOB, fmode VARCHAR(20), ftime TIMESTAMP, PRIMARY KEY (fid));

-- git: app custom parameters (the data-model version kd_datamodelversion)
CREATE TABLE IF NOT EXISTS t_svc_customparam (fid BIGINT NOT NULL, fnumber VARCHAR(255), fstatus VARCHAR(10), fcreatorid BIGINT,
    fenable VARCHAR(10), fcreatetime TIMESTAMP, fvalue VARCHAR(4000), PRIMARY KEY (fid));

-- the database instances apps may live in, and the organization functions an app may be limited to
MERGE INTO t_meta_dbinstance (fid, fnumber, fname) KEY (fid) VALUES ('sys', 'sys', '系统库'), ('secd', 'secd', '二开库');
MERGE INTO t_org_biz (fid, fnumber, fname) KEY (fid) VALUES ('01', '01', '行政组织'), ('02', '02', '核算组织');

-- app list: the pages a user has opened before (DevportalUtil.isFirstLogin), the unit-test results of
-- a form (UnitTestServiceHelper, fpassed 1 or 0)
CREATE TABLE IF NOT EXISTS t_devp_firstlogin (fuserid BIGINT NOT NULL, fformid VARCHAR(100) NOT NULL);
CREATE TABLE IF NOT EXISTS t_stub_unittest (fformid VARCHAR(100) NOT NULL, fpassed VARCHAR(1), fmsg VARCHAR(4000));

-- pages: the entity design of a form (t_meta_entitydesign, same fid and fnumber as its form, fistemplate '1'
-- marks a page template, ftype '2' an extension) and its names per language. The page wizard's template
-- queries join them with t_meta_formdesign on fnumber
CREATE TABLE IF NOT EXISTS t_meta_entitydesign (fid VARCHAR(64) NOT NULL, fnumber VARCHAR(255), fbizappid VARCHAR(64),
    fistemplate CHAR(1), fmodeltype VARCHAR(100), ftype CHAR(1), finheritpath VARCHAR(1000), fsubsysid INT, PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_meta_entitydesign_l (fpkid VARCHAR(64) NOT NULL, fid VARCHAR(64), fnumber VARCHAR(255),
    flocaleid VARCHAR(20), fname VARCHAR(4000), PRIMARY KEY (fpkid));

-- product versions installed, by product-line prefix (constellation_, galaxy_)
CREATE TABLE IF NOT EXISTS t_stub_industryversion (fprefix VARCHAR(50) NOT NULL, fproduct VARCHAR(100) NOT NULL, fversion VARCHAR(50));
