package com.pelvino.tritonsdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

/**
 * Opens the encrypted database and manages the per-user tables stored in it.
 * <br>
 */
public final class CallRegistry {

    /**
     * The constant TAG.
     */
    private static final String TAG = "d";
    /**
     * Built once when the class loads from the user current at that moment, so a later user switch
     * does not change the file name.
     */
    public static final String DB_NAME = MocaImpl.getCurrentUserId().toLowerCase() + "_db";
    private static SQLiteDatabase database = null;
    private static long databaseSize = -1;
    /**
     * Shared by all instances because it is static.
     */
    private static String cachedKey = "";
    private boolean isOpen = false;
    private String currentUser = "";

    /**
     * Gets database size.
     *
     * @return the database size
     */
    public static long getDatabaseSize() {
        return databaseSize;
    }

    /**
     * Currently does nothing.
     *
     * @param username the username
     */
    public static synchronized void setDatabaseName(String username) {
    }

    /**
     * Currently does nothing.
     *
     * @param key the key
     */
    public static synchronized void setDatabaseKey(String key) {
    }

    /**
     * Close cursor.
     *
     * @param cursor the cursor object
     */
    public static synchronized void closeCursor(Cursor cursor) {
    	if (cursor == null || cursor.isClosed())
    		return;
    	cursor.close();
    }

    /**
     * Switches currently logged-in user. <br>
     *
     * @param user the mocaUser profile
     */
    public synchronized void switchUser(MocaCommon.UserProfile user) {

        // Switching to the user already current while open does nothing, so the tables are not
        // reinitialised twice.
        if (isOpen && currentUser.equals(user.userId)) {
            return;
        }

        // The user is recorded even while closed, so refresh and later calls target this user.
        currentUser = user.userId;

        // Nothing is initialised before open succeeds, because the tables need the database.
        if (!isOpen) {
            return;
        }

        String userId = user.getUserId();

        // Each store is bound to the database and its user before any multi-user flag is computed
        // below, since those calls use the user just set.
        ContactDatabase.init(database);
        ContactDatabase.getInstance().setUsername(userId);
        GroupStore.init(database);
        GroupStore.getInstance().setUsername(userId);

        GroupMemberTable.init(database);
        GroupMemberTable.getInstance().setUser(userId);

        MessageDao.init(database);
        MessageDao.getInstance().setUsername(userId);

        ConferenceHost.init(database);
        ConferenceHost.getInstance().setUsername(userId);

        FileRecordStore.init(database);
        FileRecordStore.getInstance().setUsername(userId);

        MessageStore.init(database);
        MessageStore.getInstance().setUsername(userId);

        ContactSettingsDb.init(database);
        ContactSettingsDb.getInstance().setUsername(userId);

        ChatMessageStore.init(database);
        ChatMessageStore.getInstance().switchUser(userId);

        StatusDatabase.init(database);
        StatusDatabase.getInstance().setUsername(userId);

        LicenseDb.init(database);
        LicenseDb.getInstance().setUsername(userId);

        // These passes run only after every store knows the user.
        ContactDatabase.getInstance().refreshMultiUserFlag(userId);
        GroupMemberTable.getInstance().updateMultiUserFlag(userId);
        MessageDao.getInstance().getUsernames(true, userId);
        ConferenceHost.getInstance().updateFilterFlag(userId);
        FileRecordStore.getInstance().checkMultipleUsers(userId);
    }

    /**
     * Delete all data associated with a specific user. <br>
     *
     * @param remoteUsername the remote username
     */
    public synchronized void deleteUserData(String remoteUsername) {

    	// An empty name is rejected, so refresh before any switchUser deletes nothing.
    	if (TextUtils.isEmpty(remoteUsername)) {
    		return;
    	}

        if (!isOpen) {
            return;
        }

        // The contacts table is not initialised in switchUser but in migrate, so migrate has to
        // run before this call.
        ContactsTable.getInstance().deleteContact(remoteUsername);

        ContactDatabase.getInstance().deleteUser(remoteUsername);
        GroupStore.getInstance().deleteByUsername(remoteUsername);

        GroupMemberTable.getInstance().deleteUser(remoteUsername);

        MessageDao.getInstance().deleteByUsername(remoteUsername);

        ConferenceHost.getInstance().deleteByUsername(remoteUsername);
        FileRecordStore.getInstance().deleteByUsername(remoteUsername);
        MessageStore.getInstance().deleteByUsername(remoteUsername);

        ContactSettingsDb.getInstance().deleteUser(remoteUsername);

        ChatMessageStore.getInstance().deleteByUsername(remoteUsername);

        StatusDatabase.getInstance().deleteByUsername(remoteUsername);

        LicenseDb.getInstance().deleteUser(remoteUsername);
    }

    /**
     * Opens the database that contains all data. <br>
     * This is the entry point for database related activity when starting the application
     * or the first time the database is being created.
     *
     * @param context  the context
     * @param password the database encryption password.
     * @param hook     the database hook.
     * @return true, if successful
     */
    public boolean open(Context context, String password, SQLiteDatabaseHook hook) {
        File dbFile = context.getDatabasePath(DB_NAME);

        //need to create if not already exits
        if (Build.VERSION.SDK_INT < 24) {
            File parent = dbFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdir();
            }
        }
        // Recorded before opening, so a newly created file reports 0.
        databaseSize = dbFile.length();
        try {
            // A failure is swallowed, and isOpen stays false.
            database = SQLiteDatabase.openOrCreateDatabase(dbFile.getAbsolutePath(), password, null, hook);
            isOpen = true;
        } catch (Exception e) {

        }

        // retry with the default hook when opening without a hook failed
        if (!isOpen && hook == null) {
            try {
                hook = DbUtils.createDefaultHook();
                database = SQLiteDatabase.openOrCreateDatabase(dbFile.getAbsolutePath(), password, null, hook);
                isOpen = true;
            } catch (Exception e) {

            }
        }

        return isOpen;

    }

    /**
     * Perform any runtime migrations. <br>
     */
    public synchronized void migrate() {
        if (!isOpen) {
            return;
        }

        // The version is forced to 2 whatever it was before, and no per-version steps run.
        if (database.getVersion() != 2) {
            database.setVersion(2);
        }

        ContactsTable.init(database);
        ContactsTable.getInstance().createTable();
    }

    /**
     * Refresh database, clear all for current user
     */
    public synchronized void refresh() {
        // Deletes rows of the current user only.
        deleteUserData(currentUser);
    }

}
