-- Stand-in for the platform's database: the tables that the module reads and writes.
-- Entity x_y is table t_x_y with key fid; an entry is its own table with key fentryid and parent
-- key fid (names in orm.properties). Decimal columns are NOT NULL DEFAULT 0, as on the platform.
CREATE SEQUENCE IF NOT EXISTS seq_id START WITH 900000;

-- Users, permission items, grants and data permission (orgs a user may see)
CREATE TABLE IF NOT EXISTS t_bos_user (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_bos_org (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_perm_permitem (fid VARCHAR(50) PRIMARY KEY, fnumber VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_perm_userperm (fuserid BIGINT, fentitynum VARCHAR(100), fpermitemid VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_perm_dataperm (fuserid BIGINT, forgid BIGINT);

-- Manufacturing order (pom_mftorder) and its entry treeentryentity, with the extension table
CREATE TABLE IF NOT EXISTS t_pom_mftorder (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fbillstatus VARCHAR(10),
  forg BIGINT, ftransactiontype BIGINT);
CREATE TABLE IF NOT EXISTS t_pom_mftorderentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT,
  ftaskstatus VARCHAR(10), fplanbegintime TIMESTAMP, fplanendtime TIMESTAMP,
  fbaseqty DECIMAL(23,10) NOT NULL DEFAULT 0, fquainwaqty DECIMAL(23,10) NOT NULL DEFAULT 0,
  funquainwaqty DECIMAL(23,10) NOT NULL DEFAULT 0, fscrinwaqty DECIMAL(23,10) NOT NULL DEFAULT 0,
  finwarmin DECIMAL(23,10) NOT NULL DEFAULT 0, fpickingpairs DECIMAL(23,10) NOT NULL DEFAULT 0,
  fworkcenter BIGINT, fproducedept BIGINT, fqualifiedqty DECIMAL(23,10) NOT NULL DEFAULT 0, fscrapqty DECIMAL(23,10) NOT NULL DEFAULT 0,
  freworkqty DECIMAL(23,10) NOT NULL DEFAULT 0, frepairqty DECIMAL(23,10) NOT NULL DEFAULT 0, fmaterielmasterid BIGINT, funit BIGINT, fbaseunit BIGINT,
  ftransmittime TIMESTAMP, fqty DECIMAL(23,10) NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_pom_mftorderentry_e (fentryid BIGINT PRIMARY KEY, fstartworktime TIMESTAMP,
  fendworktime TIMESTAMP);

-- Process route (sfc_manftech) and its operations oprentryentity
CREATE TABLE IF NOT EXISTS t_sfc_manftech (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fbillstatus VARCHAR(10),
  forg BIGINT, fproductionworkshop BIGINT, fmanufactureorderid VARCHAR(50), fmftentryseq BIGINT,
  fplanfinishtime TIMESTAMP, fmaterial BIGINT);
CREATE TABLE IF NOT EXISTS t_sfc_manftech_oprentryentity (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT,
  foprqty DECIMAL(23,10) NOT NULL DEFAULT 0, foprtotalreportbaseqty DECIMAL(23,10) NOT NULL DEFAULT 0,
  foprtotalreworkbaseqty DECIMAL(23,10) NOT NULL DEFAULT 0, foprtotalqualifiedbaseqty DECIMAL(23,10) NOT NULL DEFAULT 0,
  factualstarttime TIMESTAMP, foprplanbegintime TIMESTAMP, factualcompletiontime TIMESTAMP,
  foprplanfinishtime TIMESTAMP, foprworkcenter BIGINT, foprworkshop BIGINT, foprno VARCHAR(20),
  foproperation BIGINT, foprdescription VARCHAR(200), foprstatus VARCHAR(10),
  foprtotaljunkbaseqty DECIMAL(23,10) NOT NULL DEFAULT 0, foprrepairedbaseqty DECIMAL(23,10) NOT NULL DEFAULT 0,
  fentrymftentryseq BIGINT);

-- Manufacturing inbound bill (im_mdc_mftmanuinbill) and its lines billentry
CREATE TABLE IF NOT EXISTS t_im_mdc_mftmanuinbill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50),
  fbillstatus VARCHAR(10), fbiztime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_im_mdc_mftmanuinbill_billentry (fentryid BIGINT PRIMARY KEY, fid BIGINT,
  fmanuentryid BIGINT, fmanubillid BIGINT, fbaseqty DECIMAL(23,10) NOT NULL DEFAULT 0,
  fqty DECIMAL(23,10) NOT NULL DEFAULT 0, fqualitystatus VARCHAR(10));

-- Order completion report (pom_mftorderreport) and its entry sumentry
CREATE TABLE IF NOT EXISTS t_pom_mftorderreport (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50),
  fbillstatus VARCHAR(10), freportdate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_pom_mftorderreport_sumentry (fentryid BIGINT PRIMARY KEY, fid BIGINT,
  fmftentryid VARCHAR(50), freworkbsqty DECIMAL(23,10) NOT NULL DEFAULT 0, fqualifybsqty DECIMAL(23,10) NOT NULL DEFAULT 0,
  fscrappedbsqty DECIMAL(23,10) NOT NULL DEFAULT 0, frepairbsqty DECIMAL(23,10) NOT NULL DEFAULT 0, fworkwasteqty DECIMAL(23,10) NOT NULL DEFAULT 0);

-- Operation report bill (sfc_processreportbill) and its entry sumentry
CREATE TABLE IF NOT EXISTS t_sfc_processreportbill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50),
  fbillstatus VARCHAR(10), freportdate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_sfc_processreportbill_sumentry (fentryid BIGINT PRIMARY KEY, fid BIGINT,
  fmanufactureid VARCHAR(50), foprno VARCHAR(20), fcompletbaseqty DECIMAL(23,10) NOT NULL DEFAULT 0, fqualifybaseqty DECIMAL(23,10) NOT NULL DEFAULT 0,
  fjunkbaseqty DECIMAL(23,10) NOT NULL DEFAULT 0, fcheckreworkbaseqty DECIMAL(23,10) NOT NULL DEFAULT 0, frepairbaseqty DECIMAL(23,10) NOT NULL DEFAULT 0);

-- Base data: materials, units, operations, work centres and workshops
CREATE TABLE IF NOT EXISTS t_bd_material (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_bd_measureunits (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100),
  fconvrate DECIMAL(23,10) NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_mpdm_operation (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_mpdm_workcentre (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100),
  fworkshop BIGINT);
CREATE TABLE IF NOT EXISTS t_mpdm_workshopsetup (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100),
  fworkshoporg BIGINT);

-- Transaction types of orders (isprocedure: the order is managed by operations)
CREATE TABLE IF NOT EXISTS t_mpdm_transactype (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100),
  fisprocedure BOOLEAN DEFAULT FALSE);

-- Order change bills (pom_xmftorder) and route change bills (sfc_xmanftech)
CREATE TABLE IF NOT EXISTS t_pom_xmftorder (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fbillstatus VARCHAR(10));
CREATE TABLE IF NOT EXISTS t_pom_xmftorder_treeentryentity (fentryid BIGINT PRIMARY KEY, fid BIGINT,
  fsrcbillentryid BIGINT);
CREATE TABLE IF NOT EXISTS t_sfc_xmanftech (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fbillstatus VARCHAR(10));
CREATE TABLE IF NOT EXISTS t_sfc_xmanftech_oprentryentity (fentryid BIGINT PRIMARY KEY, fid BIGINT,
  foprorderentryid BIGINT, foprentryid BIGINT);

-- Kitting analysis (mpdm_kittinganalysis) and its entry entryentity
CREATE TABLE IF NOT EXISTS t_mpdm_kittinganalysis (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fplanopnumber BIGINT);
CREATE TABLE IF NOT EXISTS t_mpdm_kittinganalysis_entryentity (fentryid BIGINT PRIMARY KEY, fid BIGINT,
  forderid BIGINT, forderentryid BIGINT, fkittingstatus VARCHAR(10), fpriority INT, fcankittingqty DECIMAL(23,10) NOT NULL DEFAULT 0,
  fneedkittingqty DECIMAL(23,10) NOT NULL DEFAULT 0);

-- Kitting calculation logs (mrp_caculate_log) and, for the kitting report service, each log's
-- requirement and supply per order entry and material
CREATE TABLE IF NOT EXISTS t_mrp_caculate_log (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fstartdate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_mrp_cps_result (fid BIGINT PRIMARY KEY, flogid BIGINT, fbillentryid BIGINT,
  fmaterial BIGINT, frequireqty DECIMAL(23,10) NOT NULL DEFAULT 0, fsupplyqty DECIMAL(23,10) NOT NULL DEFAULT 0);

-- Order stock (pom_mftstock) and its lines stockentry
CREATE TABLE IF NOT EXISTS t_pom_mftstock (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fbillstatus VARCHAR(10),
  forderid VARCHAR(50), forderentryid BIGINT, fbaseqty DECIMAL(23,10) NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_pom_mftstock_stockentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fmaterialid BIGINT,
  fmanftechentryid BIGINT);

-- Agent notices (responsible person and confirmation per order entry), business data and categories
CREATE TABLE IF NOT EXISTS t_mpdm_ag_notify (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fbillid BIGINT,
  fbillentryid BIGINT, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, freceiverid BIGINT, fmsgtype VARCHAR(50),
  fagentconfigid BIGINT, fentitynumber VARCHAR(100), funiquetype VARCHAR(100), funiqueid BIGINT,
  funiquesub_aid BIGINT, funiquesub_bid BIGINT);
CREATE TABLE IF NOT EXISTS t_mpdm_ag_bizdata (fid BIGINT PRIMARY KEY, fmsgtype VARCHAR(50), funiquetype VARCHAR(100),
  funiqueid BIGINT, fbizdata_tag VARCHAR(1000));
CREATE TABLE IF NOT EXISTS t_mpdm_ag_category (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100));

-- System parameters (form, key, value)
CREATE TABLE IF NOT EXISTS t_sys_parameter (fformid VARCHAR(100), fkey VARCHAR(100), fvalue VARCHAR(500));

-- Agent configurations (the monitor settings as JSON in fconfig)
CREATE TABLE IF NOT EXISTS t_mpdm_ag_config (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fconfig VARCHAR(10000));

-- Scheduler jobs and plans (ids as text), and the messages sent
CREATE TABLE IF NOT EXISTS t_sch_job (fid VARCHAR(50) PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200),
  fappid VARCHAR(50), fjobtype VARCHAR(20), ftaskdefineid VARCHAR(50), ftaskclassname VARCHAR(200),
  frunconcurrently BOOLEAN, frunbyuserid BIGINT, fparams VARCHAR(2000));
CREATE TABLE IF NOT EXISTS t_sch_schedule (fid VARCHAR(50) PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200),
  fjobid VARCHAR(50), fstarttime TIMESTAMP, fendtime TIMESTAMP, frepeatmode VARCHAR(20), fperiod INT,
  fweekdaysexp VARCHAR(100), fdaysexp VARCHAR(200), fenable BOOLEAN);
CREATE TABLE IF NOT EXISTS t_msg_message (fid BIGINT PRIMARY KEY, freceivers VARCHAR(1000), ftype VARCHAR(100),
  ftitle VARCHAR(500), fcontent VARCHAR(20000), fsendtime TIMESTAMP);
