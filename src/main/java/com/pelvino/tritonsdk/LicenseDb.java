package com.pelvino.tritonsdk;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Singleton class to perform db-related operations on the license table.
 */

public final class LicenseDb {
    public static final String TAG = LicenseDb.class.getSimpleName();

    private static LicenseDb instance;

    // reference to the underlying sqllite db
    private final SQLiteDatabase database;

    private static final String tableName = SqlStatements.PURCHASE_TABLE_NAME;
    private String username = "";

    private LicenseDb(SQLiteDatabase database) {
        this.database = database;
    }

    public static LicenseDb getInstance() {
        return instance;
    }

    /**
     * Column definitions
     */
    public enum LicenseColumn {
        Pid("pid"),
        Username("username"),

        FeatureType("featuretype"),
        TransactionDate("transactiondate"),
        ActivateDate("activatedate"),
        ExpiryDate("expirydate"),
        Validity("validity"),
        Status("status"),
        SyncStatus("syncstatus"),
        LocalIp("localip"),
        PublicIp("publicip"),
        Remark("remark");

        private final String name;

        LicenseColumn(String name) {
            this.name = name;
        }

        /**
         * Column names are private to the enum, and outside code reads them only through nameOf.
         */
        private String getColumnName() {
            return name;
        }
        public static String nameOf(LicenseColumn column) {
            return column.getColumnName();
        }
    }

    /**
     * Initialize the static instance.
     *
     */
    public static synchronized void init(SQLiteDatabase db) {
        // Only the first call creates the instance; later databases are ignored, and getInstance
        // returns null before this runs.
        if (null == instance) {
            instance = new LicenseDb(db);
        }
    }

    /**
     * Reset the table and create it for <username>
     *
     * @param username The current user.
     */
    public synchronized void setUsername(String username) {
        // The table version is recorded and the table created if missing; rows of other users
        // stay.
        DbUtils.upgradeVersion(this.database, tableName, 1);
        this.username = username;
        this.database.execSQL(SqlStatements.PURCHASE_TABLE_SQL);
    }
    /**
     * Clear a user's license entries.
     *
     * @param otherUsername The username whose entries are removed.
     */
    public synchronized void deleteUser(String otherUsername) {
        String sql = "DELETE FROM "
                + tableName
                + " WHERE "
                + LicenseColumn.nameOf(LicenseColumn.Username)
                + "=?";
        // Any username can be removed here, not just the current one; a null argument is bound as
        // the text "null".
        this.database.execSQL(sql, new Object[]{String.valueOf(otherUsername)});
    }
}
