-- A small data set for the README's commands. Dates are relative to the current date (T), so the
-- results do not drift with the calendar: "T-20 08:00" is DATEADD('HOUR', 8, CURRENT_DATE - 20).

-- Users: 1 holds every grant and sees orgs 100 and 200; 2 holds no grant and sees org 100.
INSERT INTO t_bos_user (fid, fnumber, fname) VALUES (1, 'zhangsan', '张三'), (2, 'lisi', '李四');
INSERT INTO t_bos_org (fid, fnumber, fname) VALUES (100, 'ORG-A', '一厂'), (200, 'ORG-B', '二厂'),
  (601, 'DEPT-1', '装配部'), (602, 'DEPT-2', '机加部'), (701, 'WS-1', '装配车间'), (702, 'WS-2', '机加车间');

-- Base data: work centres (with their workshops), materials, units, operations.
INSERT INTO t_mpdm_workshopsetup (fid, fnumber, fname, fworkshoporg) VALUES (701, 'WS-1', '装配车间', 701),
  (702, 'WS-2', '机加车间', 702);
INSERT INTO t_mpdm_workcentre (fid, fnumber, fname, fworkshop) VALUES (501, 'WC-501', '装配线', 701),
  (502, 'WC-502', '包装线', 701), (503, 'WC-503', '数控线', 702);
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (901, 'MAT-901', '电机'), (902, 'MAT-902', '齿轮箱');
INSERT INTO t_bd_measureunits (fid, fnumber, fname, fconvrate) VALUES (1, 'PCS', '个', 1);
INSERT INTO t_mpdm_operation (fid, fnumber, fname) VALUES (11, 'OP-ASM', '装配'), (12, 'OP-PCK', '包装'),
  (13, 'OP-CNC', '数控加工');
INSERT INTO t_perm_permitem (fid, fnumber) VALUES ('PI_PROG', 'production-report-production'),
  ('PI_DELAY', 'delay-exception-locate'), ('PI_DAILY', 'production-report-daily'), ('PI_ORDER', 'production-report-order'),
  ('PI_MONITOR', 'delay-auto-monitor'), ('PI_QUERY', 'delay-complete-monitor-query'),
  ('PI_NOTIFY', 'delay-complete-monitor-notify');
INSERT INTO t_perm_userperm (fuserid, fentitynum, fpermitemid) VALUES (1, 'pom_ppanalysisagent', 'PI_PROG'),
  (1, 'pom_ppanalysisagent', 'PI_DELAY'), (1, 'pom_ppanalysisagent', 'PI_ORDER'), (1, 'pom_ppanalysisagent', 'PI_MONITOR'),
  (1, 'pom_ppanalysisagent', 'PI_QUERY'), (1, 'pom_ppanalysisagent', 'PI_NOTIFY');
INSERT INTO t_perm_dataperm (fuserid, forgid) VALUES (1, 100), (1, 200), (2, 100);

-- Orders: 1001 (org 100) with a late finished entry, an open late entry, an on-time finished entry
-- and an entry planned outside the window; 1002 (org 200) with an open entry; 1003 not audited.
INSERT INTO t_mpdm_transactype (fid, fnumber, fname, fisprocedure) VALUES (1, 'TT-P', '工序管理工单', TRUE),
  (2, 'TT-N', '普通工单', FALSE);
INSERT INTO t_pom_mftorder (fid, fbillno, fbillstatus, forg, ftransactiontype) VALUES (1001, 'MO-1001', 'C', 100, 1),
  (1002, 'MO-1002', 'C', 200, 1), (1003, 'MO-1003', 'A', 100, 1), (1004, 'MO-1004', 'C', 100, 2);
INSERT INTO t_pom_mftorderentry (fentryid, fid, fseq, ftaskstatus, fplanbegintime, fplanendtime, fbaseqty,
  fquainwaqty, funquainwaqty, fscrinwaqty, finwarmin, fpickingpairs, fworkcenter, fproducedept, fqualifiedqty, fscrapqty,
  freworkqty, frepairqty, fmaterielmasterid, funit, fbaseunit) VALUES
  (2001, 1001, 1, 'C', DATEADD('HOUR', 8, CURRENT_DATE - 20), DATEADD('HOUR', 17, CURRENT_DATE - 10), 100, 80, 10, 10, 100, 5, 501, 601, 80, 10, 6, 0, 901, 1, 1),
  (2002, 1001, 2, 'D', DATEADD('HOUR', 8, CURRENT_DATE - 15), DATEADD('HOUR', 17, CURRENT_DATE - 5), 50, 20, 0, 0, 50, 3, 501, 601, 20, 0, 0, 0, 901, 1, 1),
  (2003, 1001, 3, 'C', DATEADD('HOUR', 8, CURRENT_DATE - 10), DATEADD('HOUR', 17, CURRENT_DATE - 2), 40, 40, 0, 0, 40, 2, 502, 601, 40, 0, 0, 0, 901, 1, 1),
  (2004, 1001, 4, 'A', DATEADD('HOUR', 8, CURRENT_DATE + 5), DATEADD('HOUR', 17, CURRENT_DATE + 60), 10, 0, 0, 0, 10, 1, 501, 601, 0, 0, 0, 0, 901, 1, 1),
  (2005, 1002, 1, 'B', DATEADD('HOUR', 8, CURRENT_DATE - 3), DATEADD('HOUR', 17, CURRENT_DATE + 10), 60, 0, 0, 0, 60, 4, 503, 602, 0, 0, 3, 0, 902, 1, 1),
  (2006, 1003, 1, 'A', DATEADD('HOUR', 8, CURRENT_DATE - 3), DATEADD('HOUR', 17, CURRENT_DATE + 3), 70, 0, 0, 0, 70, 0, 501, 601, 0, 0, 0, 0, 901, 1, 1),
  (2007, 1004, 1, 'C', DATEADD('HOUR', 8, CURRENT_DATE - 12), DATEADD('HOUR', 17, CURRENT_DATE - 6), 30, 28, 0, 2, 30, 2, 502, 601, 28, 2, 0, 0, 902, 1, 1),
  (2008, 1004, 2, 'B', DATEADD('HOUR', 8, CURRENT_DATE - 8), DATEADD('HOUR', 17, CURRENT_DATE - 3), 20, 5, 0, 0, 20, 1, 502, 601, 5, 0, 0, 0, 902, 1, 1),
  (2009, 1004, 3, 'A', DATEADD('HOUR', 8, CURRENT_DATE - 4), DATEADD('HOUR', 17, CURRENT_DATE - 1), 10, 0, 0, 0, 10, 0, 502, 601, 0, 0, 0, 0, 902, 1, 1);
-- Release times: entry 2002 was released a day after its planned start.
UPDATE t_pom_mftorderentry SET ftransmittime = DATEADD('HOUR', 9, CURRENT_DATE - 14) WHERE fentryid = 2002;
UPDATE t_pom_mftorderentry SET ftransmittime = fplanbegintime WHERE fentryid <> 2002;
INSERT INTO t_pom_mftorderentry_e (fentryid, fstartworktime, fendworktime) VALUES
  (2001, DATEADD('HOUR', 7, CURRENT_DATE - 20), DATEADD('HOUR', 10, CURRENT_DATE - 8)),
  (2002, DATEADD('HOUR', 9, CURRENT_DATE - 14), NULL),
  (2003, DATEADD('HOUR', 8, CURRENT_DATE - 10), DATEADD('HOUR', 12, CURRENT_DATE - 3)),
  (2005, DATEADD('HOUR', 9, CURRENT_DATE - 2), NULL),
  (2007, DATEADD('HOUR', 8, CURRENT_DATE - 12), DATEADD('HOUR', 10, CURRENT_DATE - 4)),
  (2008, DATEADD('HOUR', 9, CURRENT_DATE - 8), NULL);

-- Process routes: 3001 for entry 2001 (workshop 701), 3002 for entry 2005 (workshop 702), 3003 for entry 2008,
-- whose operation has run three days against a plan of one.
INSERT INTO t_sfc_manftech (fid, fbillno, fbillstatus, forg, fproductionworkshop, fmanufactureorderid, fmftentryseq,
  fplanfinishtime, fmaterial) VALUES
  (3001, 'MT-3001', 'C', 100, 601, '1001', 2001, DATEADD('HOUR', 17, CURRENT_DATE - 2), 901),
  (3002, 'MT-3002', 'C', 200, 602, '1002', 2005, DATEADD('HOUR', 17, CURRENT_DATE + 5), 902),
  (3003, 'MT-3003', 'C', 100, 601, '1004', 2008, DATEADD('HOUR', 17, CURRENT_DATE - 3), 902);
INSERT INTO t_sfc_manftech_oprentryentity (fentryid, fid, fseq, foprqty, foprtotalreportbaseqty,
  foprtotalreworkbaseqty, foprtotalqualifiedbaseqty, factualstarttime, foprplanbegintime, factualcompletiontime,
  foprplanfinishtime, foprworkcenter, foprworkshop, foprno, foproperation, foprdescription, foprstatus,
  foprtotaljunkbaseqty, foprrepairedbaseqty) VALUES
  (3101, 3001, 1, 100, 90, 2, 85, DATEADD('HOUR', 7, CURRENT_DATE - 20), DATEADD('HOUR', 8, CURRENT_DATE - 20),
   DATEADD('HOUR', 12, CURRENT_DATE - 11), DATEADD('HOUR', 17, CURRENT_DATE - 10), 501, 701, '10', 11, '总装', 'F', 3, 0),
  (3102, 3001, 2, 50, 30, 0, 30, DATEADD('HOUR', 8, CURRENT_DATE - 9), DATEADD('HOUR', 8, CURRENT_DATE - 10),
   DATEADD('HOUR', 12, CURRENT_DATE - 1), DATEADD('HOUR', 17, CURRENT_DATE - 2), 502, 701, '20', 12, '包装', 'F', 0, 0),
  (3201, 3002, 1, 60, 20, 1, 18, DATEADD('HOUR', 9, CURRENT_DATE - 2), DATEADD('HOUR', 8, CURRENT_DATE - 3),
   NULL, DATEADD('HOUR', 17, CURRENT_DATE + 5), 503, 702, '10', 13, '粗加工', 'B', 1, 0),
  (3301, 3003, 1, 20, 5, 0, 5, DATEADD('HOUR', 8, CURRENT_DATE - 3), DATEADD('HOUR', 8, CURRENT_DATE - 4),
   NULL, DATEADD('HOUR', 8, CURRENT_DATE - 3), 502, 701, '10', 12, '包装', 'E', 0, 0);

-- Causes of delay: kitting shortage of 2002, plan change of 2007, operation change of 2008.
-- Two kitting calculations: 7000 (older) and 7001 (latest, which the risk query reads).
INSERT INTO t_mrp_caculate_log (fid, fnumber, fstartdate) VALUES (7000, 'CPS-7000', CURRENT_DATE - 10),
  (7001, 'CPS-7001', CURRENT_DATE - 2);
INSERT INTO t_mpdm_kittinganalysis (fid, fbillno, fplanopnumber) VALUES (8000, 'KA-8000', 7000), (8001, 'KA-8001', 7001);
INSERT INTO t_mpdm_kittinganalysis_entryentity (fentryid, fid, forderid, forderentryid, fkittingstatus, fpriority,
  fcankittingqty, fneedkittingqty) VALUES
  (8001, 8000, 1001, 2002, 'C', 1, 10, 50), (8101, 8001, 1001, 2002, 'D', 1, 20, 30), (8102, 8001, 1002, 2005, 'A', 1, 60, 60);
INSERT INTO t_pom_xmftorder (fid, fbillno, fbillstatus) VALUES (9001, 'XMO-9001', 'C');
INSERT INTO t_pom_xmftorder_treeentryentity (fentryid, fid, fsrcbillentryid) VALUES (9101, 9001, 2007);
INSERT INTO t_sfc_xmanftech (fid, fbillno, fbillstatus) VALUES (9002, 'XMT-9002', 'C');
INSERT INTO t_sfc_xmanftech_oprentryentity (fentryid, fid, foprorderentryid) VALUES (9201, 9002, 2008);

-- Operation reports of the routes' operations.
INSERT INTO t_sfc_processreportbill (fid, fbillno, fbillstatus, freportdate) VALUES
  (6001, 'PR-6001', 'C', CURRENT_DATE - 11), (6002, 'PR-6002', 'C', CURRENT_DATE - 1);
INSERT INTO t_sfc_processreportbill_sumentry (fentryid, fid, fmanufactureid, foprno, fcompletbaseqty, fqualifybaseqty,
  fjunkbaseqty, fcheckreworkbaseqty, frepairbaseqty) VALUES
  (6101, 6001, '2001', '10', 90, 85, 3, 2, 0), (6201, 6002, '2005', '10', 20, 18, 1, 1, 0);

-- Inbound bills: 2001 received after its plan end (same day), 2002 and 2003 on time; 4004 not audited.
INSERT INTO t_im_mdc_mftmanuinbill (fid, fbillno, fbillstatus, fbiztime) VALUES
  (4001, 'IN-4001', 'C', DATEADD('HOUR', 20, CURRENT_DATE - 10)), (4002, 'IN-4002', 'C', CURRENT_DATE - 6),
  (4003, 'IN-4003', 'C', CURRENT_DATE - 3), (4004, 'IN-4004', 'A', CURRENT_DATE - 3);
INSERT INTO t_im_mdc_mftmanuinbill_billentry (fentryid, fid, fmanuentryid, fmanubillid, fbaseqty, fqty, fqualitystatus)
  VALUES (4101, 4001, 2001, 1001, 90, 90, 'A'), (4201, 4002, 2002, 1001, 20, 20, 'A'),
  (4301, 4003, 2003, 1001, 40, 40, 'A'), (4401, 4004, 2005, 1002, 10, 10, 'A');

-- Order reports: rework of entries 2001 and 2005, scrap of the finished product of 2007.
INSERT INTO t_pom_mftorderreport (fid, fbillno, fbillstatus, freportdate) VALUES (5001, 'RP-5001', 'C', CURRENT_DATE - 8);
INSERT INTO t_pom_mftorderreport_sumentry (fentryid, fid, fmftentryid, freworkbsqty, fqualifybsqty, fscrappedbsqty,
  frepairbsqty) VALUES (5101, 5001, '2001', 6, 80, 10, 0), (5102, 5001, '2005', 3, 0, 0, 1),
  (5103, 5001, '2007', 0, 28, 2, 0);

-- Kitting calculation 7001: 2002 is short of 8 gear boxes (MAT-902), 2005 is fully supplied.
INSERT INTO t_mrp_cps_result (fid, flogid, fbillentryid, fmaterial, frequireqty, fsupplyqty) VALUES
  (7101, 7001, 2002, 902, 30, 22), (7102, 7001, 2002, 901, 1, 1), (7103, 7001, 2005, 902, 60, 60);
-- Stock lines of the orders, tied to the route operations.
INSERT INTO t_pom_mftstock (fid, fbillno, fbillstatus, forderid, forderentryid, fbaseqty) VALUES
  (7501, 'ST-7501', 'C', '1001', 2002, 30), (7502, 'ST-7502', 'C', '1001', 2001, 100);
INSERT INTO t_pom_mftstock_stockentry (fentryid, fid, fmaterialid, fmanftechentryid) VALUES
  (7511, 7501, 902, NULL), (7521, 7502, 902, 3101);

-- Notices of responsible persons: the shortage of 2002 (by its stock line) and the long operation of 2008.
INSERT INTO t_mpdm_ag_notify (fid, fbillno, fbillid, fbillentryid, fcreatetime, fmodifytime, freceiverid, fmsgtype,
  funiquetype, funiqueid, funiquesub_aid, funiquesub_bid) VALUES
  (7601, 'MO-1001', 1001, 2002, CURRENT_DATE - 5, CURRENT_DATE - 5, 1, 'delay', 'MATERIAL_SHORTAGE', 2002, 7511, NULL),
  (7603, 'MO-1001', 1001, 2002, CURRENT_DATE - 4, DATEADD('HOUR', 9, CURRENT_DATE - 4), 2, 'monitor', 'PA_DEALY_MONITOR', 2002, NULL, NULL),
  (7604, 'MO-1001', 1001, 2002, CURRENT_DATE - 1, DATEADD('HOUR', 9, CURRENT_DATE - 1), 1, 'monitor', 'PA_DEALY_MONITOR', 2002, NULL, NULL),
  (7602, 'MO-1004', 1004, 2008, CURRENT_DATE - 2, CURRENT_DATE - 2, 2, 'delay', 'EQUIPMENT_PROCESS_LONG', 2008, NULL, 3301);
-- Other exception reasons recorded against entry 2007, and their categories.
INSERT INTO t_mpdm_ag_bizdata (fid, fmsgtype, funiquetype, funiqueid, fbizdata_tag) VALUES
  (7701, 'singledelay', 'reasonentry', 2007, '7801###7802');
INSERT INTO t_mpdm_ag_category (fid, fnumber, fname) VALUES (7801, 'R-DESIGN', '设计变更'), (7802, 'R-QUALITY', '来料质量');

-- Delay-risk monitoring: agent configuration 1001 (enabled, default receiver user 2, urgent and high risks only).
INSERT INTO t_mpdm_ag_config (fid, fnumber, fconfig) VALUES (1001, 'AG-1001',
  '{"enabled":true,"notifyTypes":["message","email"],"notifyUsers":[2],"riskRange":["urgent","high"],"pastDays":30,"futureDays":30}');
