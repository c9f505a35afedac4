package za.co.melsania.genesissystems.control.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.Utils;

/**
 * Each instance handles one database file and one XML asset; SQLiteOpenHelper decides whether
 * onCreate or onUpgrade runs by comparing the stored version with the one given to the
 * constructor.
 */
public class DBSETUP extends SQLiteOpenHelper {

    /**
     * Name of the database file; also the log tag, and in onUpgrade it decides whether the trigger
     * cleanup for core.db runs.
     */
    private final String DB_NAME;
    /**
     * Asset path of the XML definition, opened afresh by both onCreate and onUpgrade.
     */
    private final String DB_FILE;
    /**
     * Kept to reach the asset manager that supplies the XML.
     */
    private final Context context;

    public DBSETUP(Context context, String db_name, int version,String db_file) {
        // The null cursor factory selects SQLite's default cursors; a version above the stored one
        // makes the framework call onUpgrade on the next open.
        super(context, db_name, null, version);
        this.context = context;
        this.DB_FILE = db_file;
        this.DB_NAME = db_name;

    }
    public boolean ColumnIfNotExists(SQLiteDatabase db, String tableName, String columnName) {
        boolean columnExists = false;
        try {
            // Query the table's column information
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ");", null);
            int nameColumnIndex = cursor.getColumnIndex("name");

            while (cursor.moveToNext()) {
                // getColumnIndex gives -1 when the result has no name field, in which case no row
                // can match.
                if (nameColumnIndex != -1) {
                    String existingColumnName = cursor.getString(nameColumnIndex);
                    if (existingColumnName.equalsIgnoreCase(columnName)) {
                        columnExists = true;
                        break;
                    }
                }
            }
            cursor.close();
        } catch (Exception e){
        }
        return !columnExists;
    }

    public void deleteAllIndexes(SQLiteDatabase db, String tableName) {
        try {
            Cursor cursor = db.rawQuery("PRAGMA index_list(" + tableName + ");", null);
            int nameColumnIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                if (nameColumnIndex != -1) {
                    String indexName = cursor.getString(nameColumnIndex);
                    db.execSQL("DROP INDEX IF EXISTS " + indexName + ";");
                    System.out.println("Deleted index: " + indexName);
                }
            }
            cursor.close();
        } catch (Exception e){
        }
    }

    /**
     * onUpgrade also calls this method, so the statements it builds are meant to be rerun on an
     * existing schema: CREATE TABLE IF NOT EXISTS, ADD COLUMN only for missing columns, and
     * inserts guarded by WHERE NOT EXISTS. Statements are gathered while parsing and executed
     * afterwards, each in its own try, so one failing statement does not stop the rest. A failure
     * opening or parsing the asset skips every queued statement.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        InputStream xmlInputStream = null;
        try {
            Log.w(this.DB_NAME,"Upgrading database...");
            xmlInputStream = context.getAssets().open(this.DB_FILE);

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(xmlInputStream);

            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xpath = xPathFactory.newXPath();

            // Four queues filled while walking the XML and drained after it in this order: tables,
            // columns, indexes, records.
            List<String> TABLE_UPDATES_SQL=new ArrayList<String>();
            List<String> COLUMN_UPDATES_SQL=new ArrayList<String>();
            List<StringBuilder> RECORD_UPDATES_SQL=new ArrayList<StringBuilder>();
            List<String> INDEX_UPDATES_SQL=new ArrayList<String>();
            // Each TABLE element under DATABASE/TABLES describes one table; a TABLE with an empty
            // name attribute is skipped along with its columns and indexes.
            NodeList tableNodes = (NodeList) xpath.evaluate("//DATABASE/TABLES/TABLE", doc, XPathConstants.NODESET);

            for (int i = 0; i < tableNodes.getLength(); i++) {
                Element tableElement = (Element) tableNodes.item(i);
                String tableName = tableElement.getAttribute("name");
                if(!tableName.isEmpty()){
                    Log.w(this.DB_NAME,"Update Table ["+tableName+"]...");
                    // Every table starts with only the autoincrement RECID key; all other columns
                    // come from the ALTER statements queued below, so the same path serves new
                    // tables and existing ones that gained columns.
                    TABLE_UPDATES_SQL.add("CREATE TABLE IF NOT EXISTS "+tableName+"(RECID INTEGER PRIMARY KEY AUTOINCREMENT );");
                    // getElementsByTagName matches COLUMN and INDEX elements at any depth below
                    // the table element, not just direct children.
                    NodeList columnNodes = tableElement.getElementsByTagName("COLUMN");
                    NodeList indexNodes = tableElement.getElementsByTagName("INDEX");

                    if(columnNodes!=null){
                        for (int j = 0; j < columnNodes.getLength(); j++) {
                            Node columnNode = columnNodes.item(j);
                            if (columnNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element columnElement = (Element) columnNode;

                                String columnName = columnElement.getAttribute("name");
                                String columnType = columnElement.getAttribute("datatype");
                                String nullable = columnElement.getAttribute("is_null");
                                String defaultValue = columnElement.getAttribute("default");
                                // Maps XML data types onto SQLite storage classes: an empty type
                                // or varchar, nvarchar, varbinary or nvarbinary becomes TEXT;
                                // float, double or decimal becomes REAL; anything else, such as
                                // INTEGER, passes through unchanged.
                                if(columnType.isEmpty()){
                                    columnType="TEXT";
                                }
                                if(columnType.equalsIgnoreCase("varchar") || columnType.equalsIgnoreCase("nvarchar") || columnType.equalsIgnoreCase("varbinary") || columnType.equalsIgnoreCase("nvarbinary")){
                                    columnType="TEXT";
                                }
                                if(columnType.equalsIgnoreCase("float") || columnType.equalsIgnoreCase("double") || columnType.equalsIgnoreCase("decimal")){
                                    columnType="REAL";
                                }
                                // Add column if it does not exists
                                if(ColumnIfNotExists(db,tableName,columnName)){
                                    // The check runs against the live database before the queued
                                    // CREATE TABLE executes, so for a brand-new table every column
                                    // is queued here and then added right after the table is
                                    // created.
                                    COLUMN_UPDATES_SQL.add("ALTER TABLE "+tableName+" ADD COLUMN "+columnName+" "+columnType+" ;");
                                }

                            }
                        }
                    }
                    // Existing indexes are dropped now, during parsing, and rebuilt only when the
                    // queued CREATE INDEX statements run after the columns exist; a table with no
                    // INDEX elements keeps none of the indexes dropped here.
                    deleteAllIndexes(db,tableName);
                    if(indexNodes!=null){
                        for (int j= 0; j < indexNodes.getLength(); j++) {
                            Node indexNode = indexNodes.item(j);
                            if (indexNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element indexElement = (Element) indexNode;
                                String indexName = indexElement.getAttribute("name");
                                String isUnique = indexElement.getAttribute("is_unique");
                                NodeList idxColNodes = indexElement.getElementsByTagName("INDEX_COLUMN");
                                StringBuilder idxColNames=new StringBuilder();

                                if(idxColNodes!=null){
                                    for (int c = 0; c < idxColNodes.getLength(); c++) {
                                        Node indexCol = idxColNodes.item(c);
                                        if (indexCol.getNodeType() == Node.ELEMENT_NODE) {
                                            Element indexColElement = (Element) indexCol;
                                            String indexColName= indexColElement.getAttribute("name");
                                            // Names are joined with a comma and a space, so
                                            // INDEX_COLUMN elements CODE and TYPE give the list
                                            // CODE, TYPE.
                                            if(!idxColNames.toString().isEmpty()) { idxColNames.append(", ");}
                                            idxColNames.append(indexColName);
                                        }
                                    }
                                }
                                // An index with no columns is skipped. An is_unique of Y in any
                                // case adds UNIQUE, so index IX1 on table T with is_unique="y" and
                                // the columns above becomes CREATE UNIQUE INDEX IX1 ON T (CODE,
                                // TYPE);
                                if(!idxColNames.toString().isEmpty()) {
                                    INDEX_UPDATES_SQL.add("CREATE "+(isUnique.equalsIgnoreCase("Y")?"UNIQUE ":"")+"INDEX "+indexName+" ON "+ tableName+" (" + idxColNames + ");");
                                }
                            }
                        }
                    }

                }
            }

            // IMPORT DATA INTO SYSPRINTTEMPLATE and APPPARAMS
            // A failure while reading the records does not stop the schema updates below
            try {
                // RECORDS holds one element per record group, named TEMP_TEMPLATES or TEMP_PARAMS;
                // each element child of a group is one row, and groups with other names produce no
                // statements.
                NodeList tRecordNodes = (NodeList) xpath.evaluate("//DATABASE/RECORDS", doc, XPathConstants.NODESET);
                for (int i= 0; i < tRecordNodes.getLength(); i++) {
                    Node tRecordNode = tRecordNodes.item(i);
                    NodeList tRecordNodeInfos = tRecordNode.getChildNodes();// info detial
                    for (int e= 0; e < tRecordNodeInfos.getLength(); e++) {
                        Node eNode = tRecordNodeInfos.item(e);
                        if (eNode != null) {
                            if (eNode.getNodeType() == Node.ELEMENT_NODE) {
                                String recordName = eNode.getNodeName();
                                if (recordName != null) {
                                    // The timestamp is taken once per group, so all rows of a
                                    // group share the same DTO, date and time values.
                                    Date dateTimeNow=new Date();
                                    String tDTO=GENESIS.DTO.format(dateTimeNow);
                                    String tDTODate=GENESIS.dateFormat.format(dateTimeNow);
                                    String tDTOTime=GENESIS.timeFormat.format(dateTimeNow);
                                    NodeList tRecordFields = eNode.getChildNodes();// info detial
                                    for (int f= 0; f < tRecordFields.getLength(); f++) {
                                        Node fNode = tRecordFields.item(f);
                                        if(fNode!=null){
                                            if (fNode.getNodeType() == Node.ELEMENT_NODE) {
                                                Element fieldElement = (Element) fNode;
                                                if(recordName.equals("TEMP_TEMPLATES")){
                                                    String tCode=fieldElement.getAttribute("code");
                                                    String tType=fieldElement.getAttribute("type");
                                                    String tDensity=fieldElement.getAttribute("density");
                                                    String tDesc=fieldElement.getAttribute("description");
                                                    String tX=fieldElement.getAttribute("x");
                                                    String tY=fieldElement.getAttribute("y");
                                                    String tIsSytem=fieldElement.getAttribute("issystem");
                                                    String tBody=fieldElement.getAttribute("body");
                                                    // Template rows without a code are skipped. The NOT
                                                    // EXISTS guard keys on CODE, so rerunning this on an
                                                    // existing database leaves templates already present
                                                    // unchanged, including edited ones.
                                                    if(!tCode.isEmpty()){
                                                        RECORD_UPDATES_SQL.add(new StringBuilder().append("INSERT INTO SysPrintTemplate (CODE, DESCRIPTION,BODY,TYPE,DENSITY,IsSystem,CM_X,CM_Y,DTO)")
                                                                .append(" SELECT ").append(Utils.QuotedStr(tCode)).append(", ").append(Utils.QuotedStr(tDesc)).append(",").append(Utils.QuotedStr(tBody)).append(",").append(Utils.QuotedStr(tType)).append(",")
                                                                .append(Utils.QuotedStr(tDensity)).append(",").append(Utils.QuotedStr(tIsSytem)).append(",").append(Utils.QuotedStr(tX)).append(",").append(Utils.QuotedStr(tY)).append(",").append(Utils.QuotedStr(tDTO))
                                                                .append(" WHERE NOT EXISTS (").append("   SELECT 1 FROM SysPrintTemplate WHERE CODE =").append(Utils.QuotedStr(tCode))
                                                                .append(" );"));
                                                    }
                                                } else if(recordName.equals("TEMP_PARAMS")){
                                                    String tParamNO=fieldElement.getAttribute("num");
                                                    String tModCode=fieldElement.getAttribute("mod");
                                                    String tParamName=fieldElement.getAttribute("name");
                                                    String tParamType=fieldElement.getAttribute("fieldtype");
                                                    String tParamDetail=fieldElement.getAttribute("fielddetails");
                                                    String tParamValue=fieldElement.getAttribute("value");
                                                    String tIsSytem=fieldElement.getAttribute("issystem");
                                                    // Parameter rows are keyed on company SYS, module
                                                    // code and parameter number, and a row without num
                                                    // is skipped. An existing match is never
                                                    // overwritten, so values changed after install
                                                    // survive. Both the company and the DTOUser stamp
                                                    // are fixed to SYS here.
                                                    if(!tParamNO.isEmpty()){
                                                        RECORD_UPDATES_SQL.add(new StringBuilder().append("INSERT INTO APPParam (CO, MODCODE,ParamNo,ParamName,ParamValue,FieldType,FieldDetails,IsSystem,DTODate,DTOTime,DTOUser)")
                                                                .append(" SELECT ").append(Utils.QuotedStr("SYS")).append(", ").append(Utils.QuotedStr(tModCode)).append(",").append(Utils.QuotedStr(tParamNO)).append(",").append(Utils.QuotedStr(tParamName)).append(",")
                                                                .append(Utils.QuotedStr(tParamValue)).append(",").append(Utils.QuotedStr(tParamType)).append(",").append(Utils.QuotedStr(tParamDetail)).append(",").append(Utils.QuotedStr(tIsSytem)).append(",")
                                                                .append(Utils.QuotedStr(tDTODate)).append(",").append(Utils.QuotedStr(tDTOTime)).append(",").append(Utils.QuotedStr("SYS"))
                                                                .append(" WHERE NOT EXISTS (").append("   SELECT 1 FROM APPParam WHERE CO =").append(Utils.QuotedStr("SYS")).append(" AND MODCODE = ").append(Utils.QuotedStr(tModCode)).append(" AND ParamNo = ").append(Utils.QuotedStr(tParamNO))
                                                                .append(" );"));
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.fillInStackTrace();
            }

            // Tables must exist before columns are added to them, columns before the indexes that
            // name them, and columns before the rows that fill them, which is why the queues run
            // in this order.
            Log.w(this.DB_NAME,"Upgrading database tables...");
            // Update tables
            for(String TABLE_UPDATE_SQL : TABLE_UPDATES_SQL){
                try {
                    db.execSQL(TABLE_UPDATE_SQL);
                }catch (Exception e){
                    e.fillInStackTrace();
                }
            }
            Log.w(this.DB_NAME,"Upgrading database columns...");
            // Update columns
            for(String COLUMN_UPDATE_SQL : COLUMN_UPDATES_SQL){
                try {
                    db.execSQL(COLUMN_UPDATE_SQL);
                }catch (Exception e){
                    e.fillInStackTrace();
                }
            }

            Log.w(this.DB_NAME,"Upgrading database index...");
            // Update indexes
            for(String INDEX_UPDATE_SQL : INDEX_UPDATES_SQL){
                try {
                    db.execSQL(INDEX_UPDATE_SQL);
                }catch (Exception e){
                    e.fillInStackTrace();
                }
            }
            // Update the application data records
            Log.w(this.DB_NAME,"Upgrading database records...");
            // Record inserts run last; an insert that names a column whose ALTER failed throws,
            // and only that insert is skipped.
            for(StringBuilder RECORD_UPDATE_SQL : RECORD_UPDATES_SQL){
                try {
                    db.execSQL(RECORD_UPDATE_SQL.toString());
                }catch (Exception e){
                    e.fillInStackTrace();
                }
            }

        } catch (Exception e) {
           e.fillInStackTrace();
        } finally {
            // The asset stream is closed whether parsing succeeded or not.
            if(xmlInputStream!=null){
                try {
                    xmlInputStream.close();
                } catch (IOException e) {
                    e.fillInStackTrace();
                }
            }
        }

    }

    /**
     * Brings the schema and seed rows up to date by rerunning onCreate. For the database named
     * core.db, compared case-insensitively, it then deletes the AppTrigger rows whose TASK is
     * APP_PARAM. Last, it parses the XML again and refreshes the descriptive fields of parameter
     * rows that already exist, including those onCreate has just inserted.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(this.DB_NAME, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

        onCreate(db);

        // clear the APP_PARAM triggers for the core database
        try {
           if(this.DB_NAME.equalsIgnoreCase("core.db")){
               db.delete("AppTrigger", "TASK='APP_PARAM'", null);
           }
        }catch (Exception e){
            e.fillInStackTrace();
        }

        // A second parse is needed because onCreate keeps its parsed document local.
        InputStream xmlInputStream = null;
        try {
             xmlInputStream = context.getAssets().open(this.DB_FILE);
             DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
             DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
             Document doc = dBuilder.parse(xmlInputStream);
             XPathFactory xPathFactory = XPathFactory.newInstance();
             XPath xpath = xPathFactory.newXPath();
             // Refresh the definitions of the existing APPParam records
             NodeList tRecordNodes = (NodeList) xpath.evaluate("//DATABASE/RECORDS", doc, XPathConstants.NODESET);
             for (int i= 0; i < tRecordNodes.getLength(); i++) {
                 Node tRecordNode = tRecordNodes.item(i);
                 NodeList tRecordNodeInfos = tRecordNode.getChildNodes();// info detial
                 for (int e= 0; e < tRecordNodeInfos.getLength(); e++) {
                     Node eNode = tRecordNodeInfos.item(e);
                     if (eNode != null) {
                         if (eNode.getNodeType() == Node.ELEMENT_NODE) {

                             String recordName = eNode.getNodeName();
                             if (recordName != null) {
                                 NodeList tRecordFields = eNode.getChildNodes();// info detial
                                 for (int f= 0; f < tRecordFields.getLength(); f++) {
                                     Node fNode = tRecordFields.item(f);
                                     if(fNode!=null){
                                         if (fNode.getNodeType() == Node.ELEMENT_NODE) {
                                             Element fieldElement = (Element) fNode;
                                             // Only TEMP_PARAMS rows are refreshed here; templates
                                             // keep whatever onCreate left.
                                             if(recordName.equals("TEMP_PARAMS")) {
                                                 // Unlike onCreate, the number goes through
                                                 // Utils.String2Int before being written back inside
                                                 // quotes in the query filter.
                                                 int tParamNO=Utils.String2Int(fieldElement.getAttribute("num"));
                                                 String tModCode=fieldElement.getAttribute("mod");
                                                 String tParamType=fieldElement.getAttribute("fieldtype");
                                                 String tParamDetail=fieldElement.getAttribute("fielddetails");
                                                 String tIsSytem=fieldElement.getAttribute("issystem");
                                                 try {
                                                     // Finds the RECID for company SYS with this module
                                                     // and number; ordering by ParamNo and reading only
                                                     // the first row means at most one row is updated per
                                                     // XML entry.
                                                     Cursor cur = db.query("APPParam",
                                                             new String[]{"RECID"},
                                                             " CO= '"+"SYS'"+"  AND MODCODE= "+Utils.QuotedStr(tModCode)+" AND ParamNo='" +tParamNO+ "'",
                                                             null, null, null,
                                                             " ParamNo ASC");
                                                     cur.moveToFirst();
                                                     // isAfterLast right after moveToFirst is true only
                                                     // for an empty result, meaning the parameter has no
                                                     // stored row and nothing is updated.
                                                     if (!cur.isAfterLast()) {
                                                         int tRecId = Utils.getCursorINT(cur,"RECID");
                                                         cur.close();
                                                         // Only FieldType, FieldDetails and IsSystem are
                                                         // taken from the XML, plus fresh stamps; ParamName
                                                         // and ParamValue stay as stored, so values set in
                                                         // the app survive an upgrade. DTOUser here is the
                                                         // current user code rather than SYS.
                                                         ContentValues initialValues = new ContentValues();
                                                         initialValues.put("FieldType", tParamType);
                                                         initialValues.put("FieldDetails", tParamDetail);
                                                         initialValues.put("IsSystem", tIsSytem);
                                                         initialValues.put("DTODate",GENESIS.dateFormat.format(new Date())); //DTO Date stamp
                                                         initialValues.put("DTOTime",GENESIS.timeFormat.format(new Date()));//DTO Time stamp
                                                         initialValues.put("DTOUser",GENESIS.CURRENT_USERCODE);  //DTO user stamp
                                                         db.update("APPParam", initialValues, "RECID="+tRecId, null);
                                                     }
                                                 }catch (Exception ex){
                                                     // A failure here skips only this parameter; the loop
                                                     // moves on to the next one.
                                                     ex.fillInStackTrace();
                                                 }
                                             }
                                         }
                                     }
                                 }
                             }
                         }
                     }
                 }
             }

         } catch (Exception e) {
            // A failure to open or parse the asset skips the whole refresh, but the onCreate pass
            // and the trigger cleanup above have already run.
            e.fillInStackTrace();
         }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
    }




}
