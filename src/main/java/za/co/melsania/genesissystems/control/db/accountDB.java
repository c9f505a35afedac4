/*
 * Stores and reports creditor, debtor and VIP loyalty accounts in a local SQLite database, on top
 * of ModelDB's schema loading, row mapping and query helpers. Import code saves masters and
 * transactions through the update methods, which update by a natural key and insert when nothing
 * matches. GenerateCRDBalance and GenerateDEBBalance read an account's transactions and write one
 * aged balance row, and the master queries join that row back in for a given period. The sum
 * methods fold old transactions into carried-forward rows without changing any balance, and the
 * top-ten queries rank accounts by transaction totals.
 */
package za.co.melsania.genesissystems.control.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.model.VIPMaster;
import za.co.melsania.genesissystems.model.DEBMaster;
import za.co.melsania.genesissystems.model.CRDMaster;
import za.co.melsania.genesissystems.model.CRDMasterSum;
import za.co.melsania.genesissystems.model.CRDTxan;
import za.co.melsania.genesissystems.model.DEBMasterSum;
import za.co.melsania.genesissystems.model.DEBTxan;
import za.co.melsania.genesissystems.model.VIPMemberSum;
import za.co.melsania.genesissystems.model.VIPTxan;

/**
 * The accounts store, account.db: creditor (CRD), debtor (DEB) and VIP loyalty masters,
 * transactions and aged balances. DBSETUP builds and upgrades its tables, columns and indexes
 * from the asset db/accountdb.xml. Each method opens the database itself when it is not already
 * open, in the way LocalIMGDB does.
 * <p>
 * Rows are moved between SQLite and the model classes by name: a column fills the public field of
 * the same name (compared case-insensitively), and a write takes every public field whose name is
 * a column of the table. RECID is the table's own key and is never written from a model.
 * <p>
 * Transactions carry a positive Amount and their direction in DrCr. A debtor owes more on "D"
 * (invoice) and less on "C" (payment, return); a creditor is owed more on "C" (GRV invoice) and
 * less on "D". Periods (AP) are yyyyMM numbers.
 */
public class accountDB extends ModelDB {

    public static final String DB_NAME = "account.db";
    public static final String DB_FILE = "db/accountdb.xml";
    /**
     * Raising this makes DBSETUP run onUpgrade, which re-reads the XML: new tables and columns are
     * added and indexes rebuilt.
     */
    public static final int DB_VERSION = 1;

    /** The period of a transaction row: its AP, or the yyyyMM of its TranDate when AP is 0. */
    private static final String TX_PERIOD =
            "(CASE WHEN IFNULL(AP,0) > 0 THEN AP ELSE CAST(REPLACE(SUBSTR(IFNULL(TranDate,''),1,7),'/','') AS INTEGER) END)";

    /**
     * Only records the name, version and schema asset; each method opens the database itself
     * through ensureOpen.
     */
    public accountDB(Context ctx) {
        super(ctx, DB_NAME, DB_VERSION, DB_FILE);
    }

    //region "SQL helpers"

    /**
     * Saves row into table by the key where: updates the matching rows, else inserts. Unlike
     * ModelDB.saveRow it reads no RECID back.
     */
    @Override
    boolean saveRow(Object row, String table, String where, String[] args) {
        // The update runs first, so when the key matches several rows they all receive the same
        // values; an insert happens only when none match.
        try {
            ensureOpen();
            ContentValues values = toValues(row, table);
            if (database.update(table, values, where, args) > 0) return true;
            // SQLiteDatabase.insert returns -1 on failure, so the check turns that into false.
            return database.insert(table, null, values) > 0;
        } catch (Exception e) {
            // Failures are not thrown; callers get false and can read the message from DBERROR.
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return false;
    }

    /**
     * Rounds half toward positive infinity at two places, e.g. 7.456 becomes 745.6, then 746, then
     * 7.46.
     */
    private static double round2(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    //endregion

    //region "Creditors (CRDMaster, CRDTxan, CRDBalance)"

    /**
     * The creditor's master, with the figures of its balance aged for period AP (CRDBalance
     * columns Balance, DCurr, D030 to D180, DOver) where that ageing exists. Null when the account
     * is not on file for the branch or for every branch.
     */
    public CRDMaster getCRDMaster(String CO, String BRANCH, String Account, int AP) {
        // The arguments must follow the placeholders in the SQL: AP for the join in
        // crdMasterSelect, then CO, BRANCH and Account, then BRANCH again for the ORDER BY.
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(AP));
        args.add(nz(CO));
        args.add(nz(BRANCH));
        args.add(nz(Account));
        args.add(nz(BRANCH));
        // The ORDER BY puts the branch's own row before an all-branch row, since the comparison
        // gives 1 before 0, and then the newest RECID first, so queryOne returns the most specific
        // match.
        return queryOne(CRDMaster.class, crdMasterSelect() + " WHERE M.CO=? AND IFNULL(M.Branch,'') IN (?,'') AND M.Account=?"
                + " ORDER BY (IFNULL(M.Branch,'')=?) DESC, M.RECID DESC", arr(args));
    }

    /**
     * One page of the creditors of the branch (and those of every branch), by name. STATUSES and
     * ACCOUNTS, when not empty, limit the list to those statuses and accounts; every word of
     * query must appear in the account or name. Each comes with its balance aged for period AP
     * as in getCRDMaster.
     */
    public List<CRDMaster> searchCRDMasters(String CO, String BRANCH, String[] STATUSES, String[] ACCOUNTS, int AP, String query, int page, int page_max) {
        // AP goes in first because the join placeholder comes before the WHERE; inClause and
        // wordsClause then append their arguments in the order their SQL is appended.
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(AP));
        args.add(nz(CO));
        args.add(nz(BRANCH));
        String sql = crdMasterSelect() + " WHERE M.CO=? AND IFNULL(M.Branch,'') IN (?,'')"
                + inClause("IFNULL(M.Status,'')", STATUSES, args)
                + inClause("M.Account", ACCOUNTS, args)
                + wordsClause(query, args, "M.Account", "M.Name")
                + " ORDER BY M.Name, M.Account";
        return queryPage(CRDMaster.class, sql, arr(args), page, page_max);
    }

    /** Masters (aliased M) with the balance columns of period ? (the first parameter). */
    private static String crdMasterSelect() {
        // LEFT JOIN keeps masters that have no balance row for the period; their balance fields
        // come back null.
        return "SELECT M.*, B.Balance, B.DCurr, B.D030, B.D060, B.D090, B.D120, B.D150, B.D180, B.DOver FROM CRDMaster M"
                + " LEFT JOIN CRDBalance B ON B.CO=M.CO AND B.Branch=M.Branch AND B.Account=M.Account AND B.AP=?";
    }

    /** Saves a creditor transaction by account, type and document number. */
    public boolean updateCRDTxan(CRDTxan txan) {
        // DrCr is not part of this key, so a row with the same type and document but the other
        // direction updates the existing row instead of adding one.
        return saveRow(txan, "CRDTxan", "CO=? AND IFNULL(Branch,'')=? AND Account=? AND IFNULL(TxTp,'')=? AND IFNULL(DocNo,'')=?",
                arr(txan.CO, txan.Branch, txan.Account, txan.TxTp, txan.DocNo));
    }

    /**
     * Ages the creditor's balance at period AP (the current period when AP is 0) into CRDBalance:
     * see ageBalance. Credits ("C") raise what is owed.
     */
    public boolean GenerateCRDBalance(String CO, String BRANCH, String Account, int AP) {
        return ageBalance("CRDTxan", "CRDBalance", "C", CO, BRANCH, Account, AP);
    }

    /**
     * Folds the branch's creditor transactions dated more than days ago into one row per account,
     * sub-account, period and direction: see summarise.
     */
    public boolean sumCRDTxans(String CO, String BRANCH, int days) {
        return summarise("CRDTxan", "Branch", new String[]{"Account", "SubAccount", "AP"},
                new String[]{"Amount", "DCurr", "Balance", "VATAmount"}, CO, BRANCH, days);
    }

    /**
     * The ten creditors the branch bought most from: per account, the value credited to it
     * (GRV invoices), highest first; every word of query must appear in the name or account.
     */
    public List<CRDMasterSum> topSellerCRDMasters(String CO, String BRANCH, String query) {
        List<String> args = new ArrayList<>();
        args.add(nz(CO));
        args.add(nz(BRANCH));
        // The name comes from the newest named master of any branch and falls back to the account
        // code. Only credits count, and the outer filter drops accounts whose total is zero.
        String sql = "SELECT * FROM (SELECT IFNULL((SELECT M.Name FROM CRDMaster M WHERE M.CO=T.CO AND M.Account=T.Account"
                + " AND IFNULL(M.Name,'')<>'' ORDER BY M.RECID DESC LIMIT 1), T.Account) AS Name, T.Account AS Account,"
                + " SUM(CASE WHEN T.DrCr='C' THEN IFNULL(T.Amount,0) ELSE 0 END) AS TOTAL"
                + " FROM CRDTxan T WHERE T.CO=? AND T.Branch=? GROUP BY T.Account) R WHERE R.TOTAL > 0"
                + wordsClause(query, args, "R.Name", "R.Account")
                + " ORDER BY R.TOTAL DESC LIMIT 10";
        return queryList(CRDMasterSum.class, sql, arr(args));
    }

    //endregion

    //region "Debtors (DEBMaster, DEBTxan, DEBBalance)"

    /** Saves a debtor transaction by account, type, document number and direction. */
    public boolean updateDEBTxan(DEBTxan txan) {
        // With DrCr in the key, a debit and a credit that share a type and document number are
        // kept as separate rows.
        return saveRow(txan, "DEBTxan",
                "CO=? AND IFNULL(Branch,'')=? AND Account=? AND IFNULL(TxTp,'')=? AND IFNULL(DocNo,'')=? AND IFNULL(DrCr,'')=?",
                arr(txan.CO, txan.Branch, txan.Account, txan.TxTp, txan.DocNo, txan.DrCr));
    }

    /**
     * Ages the debtor's balance at period AP (the current period when AP is 0) into DEBBalance:
     * see ageBalance. Debits ("D") raise what is owed.
     */
    public boolean GenerateDEBBalance(String CO, String BRANCH, String Account, int AP) {
        return ageBalance("DEBTxan", "DEBBalance", "D", CO, BRANCH, Account, AP);
    }

    /**
     * Folds the branch's debtor transactions dated more than days ago into one row per account,
     * sub-account, period and direction: see summarise.
     */
    public boolean sumDEBTxans(String CO, String BRANCH, int days) {
        // DebtorType is also a grouping column, so debtor rows of different types are never
        // merged.
        return summarise("DEBTxan", "Branch", new String[]{"Account", "SubAccount", "AP", "DebtorType"},
                new String[]{"Amount", "VATAmount", "Balance", "PaidAmount", "DCurr"}, CO, BRANCH, days);
    }

    /**
     * The ten debtors who bought most at the branch: per account, invoiced value ("D") less
     * returns (POSCSR and POSART), highest first; every word of query must appear in the name or
     * account.
     */
    public List<DEBMasterSum> topBuyerDEBMasters(String CO, String BRANCH, String query) {
        List<String> args = new ArrayList<>();
        args.add(nz(CO));
        args.add(nz(BRANCH));
        // Only the two return types are subtracted; payments are ignored. For example, D 500,
        // POSCSR 100 and a payment of 300 give a total of 400.
        String sql = "SELECT * FROM (SELECT IFNULL((SELECT M.Name FROM DEBMaster M WHERE M.CO=T.CO AND M.Account=T.Account"
                + " AND IFNULL(M.Name,'')<>'' ORDER BY M.RECID DESC LIMIT 1), T.Account) AS Name, T.Account AS Account,"
                + " SUM(CASE WHEN T.DrCr='D' THEN IFNULL(T.Amount,0)"
                + " WHEN T.DrCr='C' AND T.TxTp IN ('POSCSR','POSART') THEN -IFNULL(T.Amount,0) ELSE 0 END) AS TOTAL"
                + " FROM DEBTxan T WHERE T.CO=? AND T.Branch=? GROUP BY T.Account) R WHERE R.TOTAL > 0"
                + wordsClause(query, args, "R.Name", "R.Account")
                + " ORDER BY R.TOTAL DESC LIMIT 10";
        return queryList(DEBMasterSum.class, sql, arr(args));
    }

    //endregion

    //region "VIP loyalty (VIPMaster, VIPTxan)"

    /** Saves a VIP points transaction by member, type and document number of the source branch. */
    public boolean updateVIPTxan(VIPTxan txan) {
        // VIPNo is passed as text, like every other selection argument.
        return saveRow(txan, "VIPTxan", "CO=? AND IFNULL(SourceBranch,'')=? AND VIPNo=? AND IFNULL(TxTp,'')=? AND IFNULL(DocNo,'')=?",
                arr(txan.CO, txan.SourceBranch, String.valueOf(txan.VIPNo), txan.TxTp, txan.DocNo));
    }

    /**
     * Folds the branch's VIP transactions dated more than days ago into one row per member and
     * direction: see summarise.
     */
    public boolean sumVIPTxans(String CO, String BRANCH, int days) {
        // There is no AP grouping here, so summarise groups only by member and DrCr, not by
        // period.
        return summarise("VIPTxan", "SourceBranch", new String[]{"VIPNo"}, new String[]{"Points"}, CO, BRANCH, days);
    }

    /**
     * The ten VIP members who earned most points at the branch (points booked "D"), highest
     * first; every word of query must appear in the name or member number.
     */
    public List<VIPMemberSum> topBuyerVIPMembers(String CO, String BRANCH, String query) {
        List<String> args = new ArrayList<>();
        args.add(nz(CO));
        args.add(nz(BRANCH));
        // The member number is cast to text so that wordsClause can match digits against it and so
        // that it fills the model's Name fallback and VIPNo as strings.
        String sql = "SELECT * FROM (SELECT IFNULL((SELECT TRIM(IFNULL(M.Name,'') || ' ' || IFNULL(M.Surname,'')) FROM VIPMaster M"
                + " WHERE M.CO=T.CO AND M.VIPNo=T.VIPNo AND TRIM(IFNULL(M.Name,'') || IFNULL(M.Surname,''))<>''"
                + " ORDER BY M.RECID DESC LIMIT 1), CAST(T.VIPNo AS TEXT)) AS Name, CAST(T.VIPNo AS TEXT) AS VIPNo,"
                + " SUM(CASE WHEN T.DrCr='D' THEN IFNULL(T.Points,0) ELSE 0 END) AS TOTAL"
                + " FROM VIPTxan T WHERE T.CO=? AND T.SourceBranch=? GROUP BY T.VIPNo) R WHERE R.TOTAL > 0"
                + wordsClause(query, args, "R.Name", "R.VIPNo")
                + " ORDER BY R.TOTAL DESC LIMIT 10";
        return queryList(VIPMemberSum.class, sql, arr(args));
    }

    //endregion

    //region "Ageing and summaries"

    private static int months(int period) {
        // Turns yyyyMM into a month count so that differences work across years: 202401 gives
        // 24289 and 202311 gives 24287, a difference of 2.
        return (period / 100) * 12 + (period % 100);
    }

    /**
     * Ages one account's balance at period AP and saves it (one row per account) in balTable.
     * The transactions raising the balance (DrCr = raiseSide) go into a bucket by how many periods
     * before AP they fall: 0 or later DCurr, 1 D030, 2 D060, 3 D090, 4 D120, 5 D150, 6 D180, more
     * DOver. Everything on the other side (payments, returns) pays off the oldest buckets first;
     * what is left over after all of them is a credit shown in DCurr. Balance is the sum of the
     * buckets. All figures are rounded to 2 places.
     */
    private boolean ageBalance(String txTable, String balTable, String raiseSide, String CO, String BRANCH, String Account, int AP) {
        try {
            // A zero or negative AP is replaced by today's period as formatted by
            // GENESIS.APFormat.
            if (AP <= 0) AP = Integer.parseInt(GENESIS.APFormat.format(new Date()));
            // The index is the age in periods: 0 is DCurr and 7 is DOver.
            double[] buckets = new double[8];
            double paid = 0;
            ensureOpen();
            // A row whose DrCr is NULL matches neither comparison, so it is left out of both sums.
            Cursor cursor = database.rawQuery("SELECT " + TX_PERIOD + " AS PERIOD,"
                            + " SUM(CASE WHEN DrCr=? THEN IFNULL(Amount,0) ELSE 0 END), SUM(CASE WHEN DrCr<>? THEN IFNULL(Amount,0) ELSE 0 END)"
                            + " FROM " + txTable + " WHERE CO=? AND IFNULL(Branch,'')=? AND Account=? GROUP BY PERIOD",
                    arr(raiseSide, raiseSide, CO, BRANCH, Account));
            try {
                while (cursor.moveToNext()) {
                    // For example, with AP 202403, a period of 202312 is 3 months old and goes
                    // into D090.
                    int age = months(AP) - months(cursor.getInt(0));
                    // Future periods count as current, and anything seven or more periods old goes
                    // into DOver.
                    if (age < 0) age = 0;
                    if (age > 7) age = 7;
                    buckets[age] += cursor.getDouble(1);
                    // Payments are pooled across all periods, whatever their age.
                    paid += cursor.getDouble(2);
                }
            } finally {
                cursor.close();
            }
            // Payments are applied from the oldest bucket down. For example, with DCurr 100, D030
            // 200, DOver 50 and 120 paid, DOver drops to 0 with 70 left, then D030 becomes 130,
            // and the balance is 230.
            for (int i = 7; i >= 0 && paid > 0; i--) {
                double take = Math.min(buckets[i], paid);
                // Empty buckets are skipped, and so are negative buckets left by negative sums.
                if (take > 0) {
                    buckets[i] -= take;
                    paid -= take;
                }
            }
            // An overpayment stays as a negative DCurr. For example, 400 paid against 350 owed
            // leaves DCurr at -50.
            if (paid > 0) buckets[0] -= paid;

            // The order must match the bucket indexes.
            String[] names = {"DCurr", "D030", "D060", "D090", "D120", "D150", "D180", "DOver"};
            double total = 0;
            ContentValues values = new ContentValues();
            values.put("CO", nz(CO));
            values.put("Branch", nz(BRANCH));
            values.put("Account", nz(Account));
            values.put("AP", AP);
            for (int i = 0; i < names.length; i++) {
                values.put(names[i], round2(buckets[i]));
                // The total adds the unrounded buckets and is rounded once, so Balance can differ
                // by a cent from the sum of the rounded buckets.
                total += buckets[i];
            }
            values.put("Balance", round2(total));
            values.put("DTODate", today());
            values.put("DTOTime", now());
            String[] key = arr(CO, BRANCH, Account);
            // AP is not in the key, so each account holds only its last aged period, and the
            // master join on AP finds that row only when asked for the same period.
            if (database.update(balTable, values, "CO=? AND IFNULL(Branch,'')=? AND Account=?", key) > 0) return true;
            return database.insert(balTable, null, values) > 0;
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return false;
    }

    /**
     * Replaces the branch's transactions of table dated before days ago by one row per group
     * (groupColumns and DrCr): TxTp and Details "OLD DEBIT" / "OLD CREDIT", an empty DocNo, the
     * latest TranDate of the group and the sums of sumColumns. The balances the transactions add
     * up to, and their periods, are unchanged. A group that is already a single such row is left
     * alone. branchColumn names the table's branch column.
     */
    private boolean summarise(String table, String branchColumn, String[] groupColumns, String[] sumColumns, String CO, String BRANCH, int days) {
        // The cutoff is compared as text against TranDate, so it orders correctly only when both
        // use the same fixed-width date format.
        String cutoff = daysAgo(days);
        // When grouping by AP, rows are also grouped by TX_PERIOD, so rows with AP 0 from
        // different months stay apart.
        boolean byPeriod = Arrays.asList(groupColumns).contains("AP");
        String where = "CO=? AND IFNULL(" + branchColumn + ",'')=? AND IFNULL(TranDate,'')<? AND DrCr IN ('C','D')";
        StringBuilder select = new StringBuilder("SELECT ");
        StringBuilder group = new StringBuilder();
        for (String column : groupColumns) {
            // Casting to text and mapping NULL to '' makes null and empty values share a group and
            // lets the delete key compare them with string arguments.
            select.append("IFNULL(CAST(").append(column).append(" AS TEXT),''), ");
            group.append("IFNULL(CAST(").append(column).append(" AS TEXT),''), ");
        }
        if (byPeriod) group.append(TX_PERIOD).append(", ");
        // The column layout is the g group columns, then DrCr at g, the latest date at g+1, the
        // row count at g+2, the count of rows not already OLD at g+3, the sums from g+4, and the
        // period last.
        select.append("DrCr, MAX(TranDate), COUNT(*), SUM(CASE WHEN IFNULL(TxTp,'') LIKE 'OLD %' THEN 0 ELSE 1 END)");
        for (String column : sumColumns) select.append(", SUM(IFNULL(").append(column).append(",0))");
        if (byPeriod) select.append(", CAST(").append(TX_PERIOD).append(" AS TEXT)");
        select.append(" FROM ").append(table).append(" WHERE ").append(where).append(" GROUP BY ").append(group).append("DrCr");
        try {
            ensureOpen();
            // Keys are looked up in upper case, as in the POSTINGDATE check below.
            Map<String, String> cols = columnsOf(table);
            // All deletes and inserts commit together or not at all.
            database.beginTransaction();
            try {
                List<ContentValues> rows = new ArrayList<>();
                List<String[]> keys = new ArrayList<>();
                Cursor cursor = database.rawQuery(select.toString(), arr(CO, BRANCH, cutoff));
                try {
                    int g = groupColumns.length;
                    while (cursor.moveToNext()) {
                        // This skips only a group that is a single row already titled OLD; a lone
                        // ordinary row is still rewritten as an OLD row.
                        if (cursor.getLong(g + 2) <= 1 && cursor.getLong(g + 3) == 0) continue;
                        String drcr = cursor.getString(g);
                        // The WHERE allows only C and D, so anything that is not C here is D.
                        String title = drcr.equals("C") ? "OLD CREDIT" : "OLD DEBIT";
                        ContentValues v = new ContentValues();
                        v.put("CO", nz(CO));
                        v.put(branchColumn, nz(BRANCH));
                        // The key follows the placeholder order of keyWhere: CO, BRANCH, cutoff,
                        // the group values, DrCr, then the period when byPeriod. For VIP rows that
                        // is five values.
                        String[] key = new String[g + (byPeriod ? 5 : 4)];
                        // The period is the last select column, after the sums.
                        if (byPeriod) key[4 + g] = cursor.getString(g + 4 + sumColumns.length);
                        key[0] = nz(CO);
                        key[1] = nz(BRANCH);
                        key[2] = cutoff;
                        for (int i = 0; i < g; i++) {
                            v.put(groupColumns[i], cursor.getString(i));
                            key[3 + i] = cursor.getString(i);
                        }
                        key[3 + g] = drcr;
                        v.put("DrCr", drcr);
                        // The latest date keeps the new row before the cutoff and inside its
                        // period, so a later run merges it again with newer old rows.
                        v.put("TranDate", cursor.getString(g + 1));
                        // PostingDate is written only when the table has that column.
                        if (cols.containsKey("POSTINGDATE")) v.put("PostingDate", cursor.getString(g + 1));
                        v.put("TxTp", title);
                        v.put("Details", title);
                        v.put("DocNo", "");
                        // The sums keep the account total unchanged; an AP of 0 stays 0, and the
                        // period then comes from TranDate, which falls in the same month.
                        for (int i = 0; i < sumColumns.length; i++) v.put(sumColumns[i], cursor.getDouble(g + 4 + i));
                        v.put("DTODate", today());
                        v.put("DTOTime", now());
                        v.put("DTOUser", nz(GENESIS.CURRENT_USERCODE));
                        v.put("DTOMacID", nz(GENESIS.DEVICE_ID));
                        rows.add(v);
                        keys.add(key);
                    }
                } finally {
                    cursor.close();
                }
                // Starting from the same where, cutoff included, makes the delete remove exactly
                // the rows that were summed into each group.
                StringBuilder keyWhere = new StringBuilder(where);
                for (String column : groupColumns) keyWhere.append(" AND IFNULL(CAST(").append(column).append(" AS TEXT),'')=?");
                keyWhere.append(" AND DrCr=?");
                if (byPeriod) keyWhere.append(" AND CAST(").append(TX_PERIOD).append(" AS TEXT)=?");
                // The rows are collected first and the cursor closed before the table is changed,
                // so the query is never read while its rows are being deleted.
                for (int i = 0; i < rows.size(); i++) {
                    database.delete(table, keyWhere.toString(), keys.get(i));
                    database.insert(table, null, rows.get(i));
                }
                // This is reached only when nothing threw; otherwise endTransaction rolls every
                // change back and the catch returns false.
                database.setTransactionSuccessful();
                return true;
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
            DBERROR = String.valueOf(e.getMessage());
        }
        return false;
    }

    //endregion

    // --- for ServerImportActivity.server_import: masters of the Debtors / Creditors / VIP data sets ---

    /** Saves a debtor keyed by company, branch and account. */
    public boolean updateDEBMaster(DEBMaster master) {
        // The IFNULL lets a null branch and an empty branch match the same master.
        return saveRow(master, "DEBMaster", "CO=? AND IFNULL(Branch,'')=? AND Account=?", arr(master.CO, master.Branch, master.Account));
    }

    /** Saves a creditor keyed by company, branch and account. */
    public boolean updateCRDMaster(CRDMaster master) {
        return saveRow(master, "CRDMaster", "CO=? AND IFNULL(Branch,'')=? AND Account=?", arr(master.CO, master.Branch, master.Account));
    }

    /** Saves a VIP member keyed by company and member number. */
    public boolean updateVIPMaster(VIPMaster master) {
        // Members have no branch in their key, so one VIPMaster row serves every branch of the
        // company.
        return saveRow(master, "VIPMaster", "CO=? AND VIPNo=?", arr(master.CO, String.valueOf(master.VIPNo)));
    }
}
