-- Tables under their default names, with the columns the code reads or writes.
CREATE TABLE IF NOT EXISTS Dcstudy (
    STYIUID VARCHAR(64) PRIMARY KEY,
    NUMOFOBJ INT DEFAULT 0,
    ISORDER VARCHAR(3) DEFAULT 'no',
    MODALITY VARCHAR(64) DEFAULT '',
    -- A DICOM media's info.txt writes no null
    PNAME VARCHAR(255) DEFAULT '', PID VARCHAR(64) DEFAULT '', STYDATE VARCHAR(8) DEFAULT '',
    STYTIME VARCHAR(16) DEFAULT '', ACCNO VARCHAR(64) DEFAULT '',
    -- Date and time of the study, yyyyMMdd_HHmmss (field DATE)
    STYDATETIME VARCHAR(16),
    -- Prior studies (MAINST the study's status, Dcstudy_D 'yes' once deleted)
    MAINST INT DEFAULT 0, Dcstudy_D VARCHAR(3) DEFAULT 'no', STATUS VARCHAR(16), STYDESC VARCHAR(255), REFPHYS VARCHAR(255), READPHYS VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS Dcobject (
    STYIUID VARCHAR(64) NOT NULL,
    FNAME VARCHAR(255) NOT NULL,
    PRIMARY KEY (STYIUID, FNAME),
    SOPCLUID VARCHAR(64),
    SERIUID VARCHAR(64), SOPIUID VARCHAR(64), DOCTYPE VARCHAR(16), ISATTACH VARCHAR(3) DEFAULT 'no'
);
CREATE TABLE IF NOT EXISTS Dcreport (
    SRCSTUDY VARCHAR(64) NOT NULL,
    FNAME VARCHAR(255),
    -- The report's instance UID, status, author, approval (yyyyMMdd_HHmmss) and key images
    SOPIUID VARCHAR(64), STATUS VARCHAR(16), AUTHOR VARCHAR(64), APPROVEDT VARCHAR(16), APPROVER VARCHAR(64), KEYIMAGES VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS Task (
    1TID VARCHAR(64) PRIMARY KEY, 1QUE VARCHAR(64), 1JID VARCHAR(64), 1SID VARCHAR(64),
    1PRI INT DEFAULT 0, 1DAT VARCHAR(64), 1JNA VARCHAR(255), 1SCN VARCHAR(255), 1COM TEXT,
    1SNA VARCHAR(255), 1TYP VARCHAR(64), 1BPR INT DEFAULT 0, 1RPR INT DEFAULT 0,
    1RET INT DEFAULT 0, 1RTI VARCHAR(64), 1RES TEXT, 1PPE TEXT, 1PST TEXT, 1USE TEXT
);
CREATE TABLE IF NOT EXISTS Subjob (
    1JID VARCHAR(64), 1SID VARCHAR(64) PRIMARY KEY, 1JNA VARCHAR(255), 1SNA VARCHAR(255),
    1RPR INT DEFAULT 0, 1RES TEXT, 1QUE VARCHAR(64), 1TNO INT DEFAULT 0, 1PRI INT DEFAULT 0,
    1COM TEXT, 1TYP VARCHAR(64), 1BPR INT DEFAULT 0, 1SCN VARCHAR(255), 1PPE TEXT, 1PST TEXT,
    1USE TEXT, 1DAT VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS Job (
    1JID VARCHAR(64) PRIMARY KEY, 1JNA VARCHAR(255), 1QUE VARCHAR(64), 1RPR INT DEFAULT 0,
    1BPR INT DEFAULT 0, 1PRI INT DEFAULT 0, 1SNO INT DEFAULT 0, 1TNO INT DEFAULT 0,
    1TYP VARCHAR(64), 1SCN VARCHAR(255), 1RES TEXT, 1PST TEXT, 1USE TEXT, 1PPE TEXT, 1DAT VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS SystemMessages (LUSR VARCHAR(64), MESG VARCHAR(255), ACTV VARCHAR(8));
CREATE TABLE IF NOT EXISTS UserFilterLists (LUSR VARCHAR(64), LLST VARCHAR(255));
CREATE TABLE IF NOT EXISTS UsersFolders (LUSR VARCHAR(64), LFOL VARCHAR(255), LITM INT DEFAULT 0);
-- Field descriptors: one row a field and table, and the database type and length of each VR.
-- Rows are added with INSERT IGNORE, so that loading the schema again adds only missing ones.
CREATE TABLE IF NOT EXISTS Fields (
    COLID VARCHAR(16), TABLENAME VARCHAR(64), DBNAME VARCHAR(255), UINAME VARCHAR(255),
    VR VARCHAR(16), DICOMTAG VARCHAR(64), PRIMARY KEY (COLID, TABLENAME)
);
CREATE TABLE IF NOT EXISTS Types (VR VARCHAR(16) PRIMARY KEY, DBTYPE VARCHAR(16), LENGTH VARCHAR(16));
-- Signed-in users: signing in is not part of this program; rows are inserted by hand.
CREATE TABLE IF NOT EXISTS Sessions (SID VARCHAR(64) PRIMARY KEY, USERID VARCHAR(64));
CREATE TABLE IF NOT EXISTS Access (ID VARCHAR(64) PRIMARY KEY, RIGHTS VARCHAR(64), AGROUP VARCHAR(64));
-- Forward action and user lists. Targets: the devices a study can be forwarded to
-- (TYPE D a DICOM peer at AETITLE/HOST/PORT, H, W and V others), DevServ: their services.
CREATE TABLE IF NOT EXISTS Targets (ID VARCHAR(64) PRIMARY KEY, TYPE VARCHAR(8), AETITLE VARCHAR(16), HOST VARCHAR(255), PORT INT);
CREATE TABLE IF NOT EXISTS DevServ (DEVICE VARCHAR(64), SERVICE VARCHAR(16));
CREATE TABLE IF NOT EXISTS UsersLists (LUSR VARCHAR(64), LLST VARCHAR(255), LITM INT DEFAULT 0, AFWD VARCHAR(8));
-- The study fields that the layout edit.xml shows.
INSERT IGNORE INTO Fields VALUES ('SYUI', 'Dcstudy', 'STYIUID', 'Study UID', 'UI', '0020,000D'),
    ('ISOR', 'Dcstudy', 'ISORDER', 'Order', 'CS', ''), ('MODY', 'Dcstudy', 'MODALITY', 'Modalities', 'CS', '0008,0061');
-- The logs and their archive (LOGTBL, LOGARCHIVETBL), one column a log field (the study's
-- and patient's under the study table's names, as a field id has one column); TIME rows
-- (LOGTABLE) are clock marks. LogServer and LocalTime are filled when logs are collected.
CREATE TABLE IF NOT EXISTS Logs (
    LOGID INT AUTO_INCREMENT PRIMARY KEY, LOGTABLE VARCHAR(64), TaskID VARCHAR(64), TaskDT VARCHAR(64),
    Prog VARCHAR(64), TTYP VARCHAR(64), TLVL VARCHAR(64), ACTN VARCHAR(64), USID VARCHAR(64), FNAM VARCHAR(255),
    STYIUID VARCHAR(64), PNAME VARCHAR(64), MODA VARCHAR(64), Host VARCHAR(64), OSIZ VARCHAR(64), Partial VARCHAR(64),
    Changes TEXT, Message TEXT
);
CREATE TABLE IF NOT EXISTS LogsArchive LIKE Logs;
INSERT IGNORE INTO Fields VALUES ('0LID', 'Logs', 'LOGID', 'Log ID', 'US', ''), ('0LED', 'Logs', 'TaskDT', 'Log Date', 'DA_TM', ''),
    ('TaskID', 'Logs', 'TaskID', 'Task ID', 'LO', ''), ('TaskDT', 'Logs', 'TaskDT', 'Log Date', 'DA_TM', ''),
    ('Prog', 'Logs', 'Prog', 'Program', 'LO', ''), ('TTYP', 'Logs', 'TTYP', 'Task type', 'LO', ''),
    ('TLVL', 'Logs', 'TLVL', 'Task level', 'LO', ''), ('ACTN', 'Logs', 'ACTN', 'Action', 'LO', ''),
    ('USID', 'Logs', 'USID', 'Initiating user', 'ui', ''), ('FNAM', 'Logs', 'FNAM', 'Filename', 'LO', ''),
    ('SYUI', 'Logs', 'STYIUID', 'Study', 'LO', ''), ('PANM', 'Logs', 'PNAME', 'Patient Name', 'PN', ''),
    ('MODA', 'Logs', 'MODA', 'Modality', 'CS', ''), ('Host', 'Logs', 'Host', 'Peer device', 'LO', ''),
    ('OSIZ', 'Logs', 'OSIZ', 'Object Size', 'US', ''), ('Partial', 'Logs', 'Partial', 'Partial Rules', 'LO', ''),
    ('Changes', 'Logs', 'Changes', 'Changed value', 'LO', ''), ('Message', 'Logs', 'Message', 'Message', 'LO', '');
-- The archive holds the same fields.
INSERT IGNORE INTO Fields SELECT COLID, 'LogsArchive', DBNAME, UINAME, VR, DICOMTAG FROM Fields WHERE TABLENAME='Logs';
-- The study fields of the timeline, and the notes on studies (NOTETBL).
INSERT IGNORE INTO Fields VALUES ('PAID', 'Dcstudy', 'PID', 'Patient ID', 'LO', '0010,0020'),
    ('DATE', 'Dcstudy', 'STYDATETIME', 'Study Date', 'DA_TM', '0008,0020'), ('NIMG', 'Dcstudy', 'NUMOFOBJ', 'Images', 'IS', '0020,1208');
CREATE TABLE IF NOT EXISTS Notes (
    NOTEID INT AUTO_INCREMENT PRIMARY KEY, STYIUID VARCHAR(64), USERID VARCHAR(64), USERNAME VARCHAR(255),
    TIME DATETIME, TEXT TEXT
);
-- Prior studies. The study fields the prior list shows and the rules compare, with the
-- DICOM tags a device is asked for (DATE, PAID and NIMG are the patient folder's).
INSERT IGNORE INTO Fields VALUES ('PANM', 'Dcstudy', 'PNAME', 'Patient Name', 'PANM', '0010,0010'),
    ('ACCN', 'Dcstudy', 'ACCNO', 'Accession No.', 'SH', '0008,0050'),
    ('STAT', 'Dcstudy', 'STATUS', 'Status', 'CS', ''), ('DSCR', 'Dcstudy', 'STYDESC', 'Description', 'LO', '0008,1030'),
    ('PHRF', 'Dcstudy', 'REFPHYS', 'Referring Physician', 'PN', '0008,0090'),
    ('PHRD', 'Dcstudy', 'READPHYS', 'Reading Physician', 'PN', '0008,1060');
-- The date and type of the reports listed (ReportsToDelete, the
-- page's own table) and the fields of the report table.
INSERT IGNORE INTO Fields VALUES ('RPDT', 'ReportsToDelete', '', 'Date', 'DA_TM', ''),
    ('ITYP', 'ReportsToDelete', '', 'Type', 'CS', ''), ('SSUI', 'Dcreport', 'SRCSTUDY', 'Study UID', 'UI', ''),
    ('SPUI', 'Dcreport', 'SOPIUID', 'Report UID', 'UI', ''), ('ISTI', 'Dcreport', 'STATUS', 'Status', 'CS', ''),
    ('ITAN', 'Dcreport', 'AUTHOR', 'Author', 'LO', ''), ('IADT', 'Dcreport', 'APPROVEDT', 'Approval Date', 'DA_TM', ''),
    ('IAPN', 'Dcreport', 'APPROVER', 'Approver', 'LO', ''), ('IKEY', 'Dcreport', 'KEYIMAGES', 'Key Images', 'LO', '');
