package com.pelvino.tritonsdk;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public class DbUtils {
    
    private static SimpleDateFormat dateFormat;
    private static String cipherVersion = "";
    private static final String TAG = "p";
    
    static
    {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                          Locale.getDefault());
    }
    
    public static long parseTimestamp(String timestamp, long def)
    {
        long value = def;
        try
        {
            if (TextUtils.isEmpty(timestamp) || timestamp.trim().length()==0 || timestamp.equals("-1"))
            {
                value =  def;
            }
            else
            {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date dt = sdf.parse(timestamp);
                if(dt != null)
                    value = dt.getTime();
            }
        }
        catch(Exception e)
        {
        }
        
        return value;
    }
    
    public static synchronized String formatTimestamp(long timestamp)
    {
        if(timestamp>0)
        {
            return dateFormat.format(new Date(timestamp));
        }
        else
        {
            return dateFormat.format(new Date());
        }
    }

    public static synchronized String formatTimestampOrDefault (long timestamp, String def) {
    	if(timestamp>1) {
            return dateFormat.format(new Date(timestamp));
        }
        else
        {
            return def;
        }
    }
    
    public static String detectCipherVersion(Context context, String key) {

        if(!TextUtils.isEmpty(cipherVersion)) {
            return cipherVersion;
        }

        if(context==null || TextUtils.isEmpty(key)) {
            return cipherVersion;
        }

        if (!MocaImpl.callActive) {
            SdkPreferences.getString("scdbver", "");
        }

        SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase sqLiteDatabase) {
                Cursor c = sqLiteDatabase.rawQuery("PRAGMA cipher_version", null);

                String cipherVersion = "";
                if(c != null) {
                    if(c.moveToFirst()) {
                        cipherVersion = c.getString(0);
                    }
                    c.close();
                }

                setCipherVersion(cipherVersion);
            }

            @Override
            public void postKey(SQLiteDatabase sqLiteDatabase) {

                Cursor c = sqLiteDatabase.rawQuery("PRAGMA cipher_version", null);

                if(c != null) {
                    if(c.moveToFirst()) {
                        c.getString(0);
                    }
                    c.close();
                }
            }
        };

        try {
            File dbfile = context.getDatabasePath(CallRegistry.DB_NAME);

            if(dbfile.exists()) {
                SQLiteDatabase.openDatabase(dbfile.getAbsolutePath(), key, null, SQLiteDatabase.OPEN_READWRITE, hook)
                        .close();
            }
            else {
                cipherVersion = "4.4.2 community";
            }
        } catch(Exception ignore){}

        if(cipherVersion == null) {
            cipherVersion = "";
        }
        else {
            cipherVersion = cipherVersion.trim();
        }

        return cipherVersion;
    }

    public static String encodeValue(String str)
    {
        return TritonUtil.base64EncodeString(str);
    }
    
    public static String decodeValue(String str)
    {
        return TritonUtil.base64DecodeString(str);
    }

    /**
     * Builds a hook that applies SQLCipher 3 compatibility settings in postKey()
     * when the stored cipher version or the database version requires it.
     * 
     * @return null when no action needs to be taken or else return SQLiteDatabaseHook
     */
    public static SQLiteDatabaseHook createCipherHook(Context context, long dbVersion, String key)
    {
    	String cipherVersionCode = detectCipherVersion(context, key);
    	
        String dbName = "scdbver";

        String previousVersion = SdkPreferences.getString(dbName, "");
        if (dbVersion == -1)
        {
            if (TextUtils.isEmpty(previousVersion) &&
                !TextUtils.isEmpty(cipherVersionCode))
            {
                SdkPreferences.putString(dbName, cipherVersionCode);
            }
            return null;
        }
        
        if(cipherVersionCode.startsWith("3."))
        	return null;
        
        Calendar calendar = Calendar.getInstance();
       
        if (TextUtils.isEmpty(previousVersion) &&
            !TextUtils.isEmpty(cipherVersionCode))
        {
            calendar.set(2021, Calendar.MARCH, 11, 23, 59);
            if (dbVersion < calendar.getTimeInMillis())
            {
                SdkPreferences.putString(dbName, "3.5.9");
            }
        }

        calendar.set(2021, Calendar.MARCH, 11, 23, 59);
        if (TextUtils.isEmpty(previousVersion) ||
            previousVersion.startsWith("3.") ||
            dbVersion < calendar.getTimeInMillis())
        {
            return new SQLiteDatabaseHook() {
                @Override
                public void preKey(SQLiteDatabase sqLiteDatabase) {}

                @Override
                public void postKey(SQLiteDatabase sqLiteDatabase) {
                    try
                    {
                        //3.x version
                        sqLiteDatabase.rawExecSQL("PRAGMA cipher_compatibility=3;");
                        sqLiteDatabase.rawExecSQL("PRAGMA cipher_page_size = 1024;");
                        sqLiteDatabase.rawExecSQL("PRAGMA kdf_iter = 64000;");
                        sqLiteDatabase.rawExecSQL("PRAGMA cipher_hmac_algorithm = HMAC_SHA1;");
                        sqLiteDatabase.rawExecSQL("PRAGMA cipher_kdf_algorithm = PBKDF2_HMAC_SHA1;");
                    } catch (Exception ignore) {
                        throw ignore;
                    }
                }
            };
        }
        else
        {
            return null;
        }
    }
    
    public static SQLiteDatabaseHook createDefaultHook()
    {
        return new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase sqLiteDatabase) {}
            
            @Override
            public void postKey(SQLiteDatabase sqLiteDatabase) {
                try
                {
                    //3.x version
                    sqLiteDatabase.rawExecSQL("PRAGMA cipher_compatibility=3;");
                    sqLiteDatabase.rawExecSQL("PRAGMA cipher_page_size = 1024;");
                    sqLiteDatabase.rawExecSQL("PRAGMA kdf_iter = 64000;");
                    sqLiteDatabase.rawExecSQL("PRAGMA cipher_hmac_algorithm = HMAC_SHA1;");
                    sqLiteDatabase.rawExecSQL("PRAGMA cipher_kdf_algorithm = PBKDF2_HMAC_SHA1;");
                } catch (Exception ignore) {
                    throw ignore;
                }
            }
        };
    }
    
    public static void upgradeVersion(SQLiteDatabase db, String tableName, int version) {
    	String table = tableName;
        String table_version = table + "ver";

        int previous_version = SdkPreferences.getInt(table_version, version);
        if (previous_version < version)
            SdkPreferences.putInt(table_version, version);
    }
    
    public static void resetDateFormat()
    {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                          Locale.getDefault());
    }
    
    public static String setCipherVersion(String cipherVersion)
    {
        DbUtils.cipherVersion = cipherVersion;
        return cipherVersion;
    }
}
