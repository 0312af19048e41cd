package com.pelvino.tritonsdk;

public final class SqlStatements {

    
    public static final String ACCOUNT_TABLE_SQL;
    public static final String ACCOUNT_TABLE_NAME;
    
    public static final String GROUP_TABLE_NAME;
    public static final String GROUP_TABLE_SQL;
    
    public static final String ADDRESS_BOOK_TABLE_NAME;
    public static final String ADDRESS_BOOK_TABLE_SQL;
    
    public static final String GROUP_CONTACT_TABLE_NAME;
    public static final String GROUP_CONTACT_TABLE_SQL;
    
    public static final String IM_TABLE_NAME;
    public static final String IM_TABLE_SQL;

    public static final String RECENT_IM_TABLE_NAME;
    public static final String RECENT_IM_TABLE_SQL;

    public static final String IM_MORE_INFO_TABLE_NAME;
    public static final String IM_MORE_INFO_TABLE_SQL;
    
    public static final String NOTIFICATION_TABLE_NAME;
    public static final String NOTIFICATION_TABLE_SQL;
    
    public static final String MEDIA_TABLE_NAME;
    public static final String MEDIA_TABLE_SQL;
    
    public static final String PURCHASE_TABLE_NAME;
    public static final String PURCHASE_TABLE_SQL;
    
    public static final String MYSTATUS_TABLE_NAME;
    public static final String MYSTATUS_TABLE_SQL;
    
    public static final String MYSTATUS_MORE_INFO_TABLE_NAME;
    public static final String MYSTATUS_MORE_INFO_TABLE_SQL;
    
    /*
     * ACCOUNT TABLE
     * -------------
    */    
    static
    {
        StringBuffer buf = new StringBuffer();
        
        buf.append("CREATE TABLE IF NOT EXISTS tbl_moca_account (");
        
        buf.append("'username' VARCHAR(64) NOT NULL PRIMARY KEY");
        buf.append(", 'password' VARCHAR(64)");
        buf.append(", 'udid' VARCHAR(256) NOT NULL");
        buf.append(", 'displayname' VARCHAR(64) NOT NULL");
        buf.append(", 'presence' VARCHAR(32) NOT NULL");
        buf.append(", 'statusmsg' VARCHAR(128)");
        buf.append(", 'picture' VARCHAR(128)");
        buf.append(", 'email' VARCHAR(64)");
        buf.append(", 'mobile' VARCHAR(24)");
        buf.append(", 'did' VARCHAR(24)");
        buf.append(", 'extn' VARCHAR(16)");
        buf.append(", 'devicename' VARCHAR(64)");
        buf.append(", 'state' SMALLINT(1)");
        buf.append(", 'lastcontactssynctime' TIMESTAMP");
        buf.append(", 'lastimssynctime' TIMESTAMP");
        buf.append(", 'lastpicsynctime' TIMESTAMP");
        buf.append(", 'time' TIMESTAMP");
        buf.append(", 'readreceipts' boolean");
        buf.append(", 'hidecontacts' boolean");
        buf.append(", 'firstloginat' TIMESTAMP");
        buf.append(", 'lastloginat' TIMESTAMP");
        buf.append(", 'latitude' VARCHAR(16)");
        buf.append(", 'longitude' VARCHAR(16)");
        buf.append(", 'extra1' VARCHAR(32)");
        buf.append(", 'extra2' VARCHAR(32)");
        buf.append(", 'devicetoken' VARCHAR(256)");

        buf.append(")");
        
        ACCOUNT_TABLE_SQL = buf.toString();
    }
    
    /*
     * The decoded form of an empty string, computed once and kept as a
     * static member so it does not have to be decoded again.
     */
    static
    {
        ACCOUNT_TABLE_NAME = TritonUtil.base64DecodeString("");
    }

    /*
     * GROUP TABLE
     * -------------
    */
    static
    {
        StringBuffer buf = new StringBuffer();

        buf.append("CREATE TABLE IF NOT EXISTS tbl_moca_group (");

        buf.append("'username' VARCHAR(64) NOT NULL");
        buf.append(", 'owner' VARCHAR(64) NOT NULL");
        buf.append(", 'gid' BIGINT(16) NOT NULL");
        buf.append(", 'name' VARCHAR(64) NOT NULL");
        buf.append(", 'statusmsg' VARCHAR(128)");
        buf.append(", 'picture' VARCHAR(128)");
        buf.append(", 'isenabled' SMALLINT(1)");
        buf.append(", 'isdeleted' SMALLINT(1)");
        buf.append(", 'createdat' TIMESTAMP");

        buf.append(")");

        GROUP_TABLE_SQL = buf.toString();
    }

    /*
     * For more information, please refer to above comment
     */
    static
    {
        GROUP_TABLE_NAME = TritonUtil.base64DecodeString("");
    }

    /*
     * ADDRESS BOOK TABLE
     * -------------
    */
    static
    {
        StringBuffer buf = new StringBuffer();
        
        buf.append("CREATE TABLE IF NOT EXISTS tbl_address_book (");
        
        buf.append("'username' VARCHAR(64) NOT NULL");
        buf.append(", 'rusername' VARCHAR(64) NOT NULL");
        buf.append(", 'rdisplayname' VARCHAR(64) NOT NULL");
        buf.append(", 'type' VARCHAR(12)");
        buf.append(", 'presence' VARCHAR(32) NOT NULL");
        buf.append(", 'statusmsg' VARCHAR(128)");
        buf.append(", 'mobile' VARCHAR(24)");
        buf.append(", 'did' VARCHAR(24)");
        buf.append(", 'extn' VARCHAR(16)");
        buf.append(", 'picture' VARCHAR(128)");
        buf.append(", 'downloadpath' VARCHAR(128)");
        buf.append(", 'email' VARCHAR(64)");
        buf.append(", 'state' SMALLINT(2)");
        buf.append(", 'disabled' boolean");
        buf.append(", 'blocked' boolean");
        buf.append(", 'deleted' boolean");
        buf.append(", 'lastseen' TIMESTAMP NOT NULL");
        buf.append(", 'isservercontact' boolean");
        buf.append(", 'ismuted' boolean");
        buf.append(", 'iab' boolean");
        buf.append(", 'extra1' text");
        buf.append(", 'extra2' text");
        
        buf.append(")");
        
        ADDRESS_BOOK_TABLE_SQL = buf.toString();
    }
    
    /*
     * For more information, please refer to above comment
     */
    static
    {
        ADDRESS_BOOK_TABLE_NAME = TritonUtil.base64DecodeString("");
    }

    /*
     * GROUP CONTACT TABLE
     * -------------
    */
    static
    {
        StringBuffer buf = new StringBuffer();

        buf.append("CREATE TABLE IF NOT EXISTS tbl_moca_group_contact (");

        buf.append("'username' VARCHAR(64) NOT NULL");
        buf.append(", 'gid' BIGINT(16) NOT NULL");
        buf.append(", 'rusername' VARCHAR(64) NOT NULL");
        buf.append(", 'rdisplayname' VARCHAR(64)");
        buf.append(", 'role' SMALLINT(1) NOT NULL");
        buf.append(", 'historyon' SMALLINT(1) NOT NULL");
        buf.append(", 'state' SMALLINT(1) NOT NULL");
        buf.append(", 'tid' VARCHAR(32)");

        buf.append(")");

        GROUP_CONTACT_TABLE_SQL = buf.toString();
    }

    /*
     * For more information, please refer to above comment
     */
    static
    {
        GROUP_CONTACT_TABLE_NAME = TritonUtil.base64DecodeString("");
    }
    
    /*
     * IM TABLE
     * -------
     */
    static
    {
        StringBuffer buf = new StringBuffer();
        
        buf.append("CREATE TABLE IF NOT EXISTS tbl_moca_im(");
        
        buf.append("'imid' VARCHAR(32) NOT NULL");
        buf.append(", 'username' VARCHAR(64) NOT NULL");
        buf.append(", 'gid' BIGINT(16) NOT NULL");
        buf.append(", 'isreceived' boolean");
        buf.append(", 'rusername' VARCHAR(64) NOT NULL");
        buf.append(", 'iscompressed' boolean");
        buf.append(", 'message' text NOT NULL");
        buf.append(", 'type' VARCHAR(16)");
        buf.append(", 'time' TIMESTAMP NOT NULL");
        buf.append(", 'isedited' boolean");
        buf.append(", 'lastedittime' TIMESTAMP");
        buf.append(", 'localstatus' smallint(2) NOT NULL");
        buf.append(", 'status' smallint(2) NOT NULL");
        buf.append(", 'readtime' TIMESTAMP");
        buf.append(", 'isstarred' boolean");
        buf.append(", 'isdeleted' boolean");
        buf.append("");
        buf.append(", 'reviewstatus' smallint(2)");
        buf.append(", 'reviewby' VARCHAR(64)");
        buf.append(", 'trackid' VARCHAR(32)");
        buf.append(", 'ttl' SMALLINT(2)");
        buf.append(", 'expireat' TIMESTAMP");
        buf.append(", 'extra1' VARCHAR(32)");
        buf.append(", 'extra2' VARCHAR(32)");
        
        buf.append(")");
        
        IM_TABLE_SQL = buf.toString();
    }
    	
	/*
     * For more information, please refer to above comment
     */
    static
    {
        IM_TABLE_NAME = TritonUtil.base64DecodeString("");
    }

    /*
     * RECENT_IM TABLE
     * -----------
     *
     */
	static
	{
		StringBuffer buf = new StringBuffer();

		buf.append("CREATE TABLE IF NOT EXISTS tbl_moca_recent_im(");

		buf.append("'imid' VARCHAR(32) NOT NULL");
		buf.append(", 'username' VARCHAR(64) NOT NULL");
		buf.append(", 'gid' BIGINT(16) NOT NULL");
		buf.append(", 'isreceived' boolean");
		buf.append(", 'rusername' VARCHAR(64) NOT NULL");
		buf.append(", 'iscompressed' boolean");
		buf.append(", 'message' text NOT NULL");
		buf.append(", 'type' VARCHAR(16)");
		buf.append(", 'time' TIMESTAMP NOT NULL");
		buf.append(", 'isedited' boolean");
		buf.append(", 'lastedittime' TIMESTAMP");
		buf.append(", 'localstatus' smallint(2) NOT NULL");
		buf.append(", 'status' smallint(2) NOT NULL");
		buf.append(", 'readtime' TIMESTAMP");
		buf.append(", 'isstarred' boolean");
		buf.append(", 'isdeleted' boolean");
		buf.append("");
		buf.append(", 'reviewstatus' smallint(2)");
		buf.append(", 'reviewby' VARCHAR(64)");
		buf.append(", 'trackid' VARCHAR(32)");
		buf.append(", 'ttl' SMALLINT(2)");
		buf.append(", 'expireat' TIMESTAMP");
		buf.append(", 'extra1' VARCHAR(32)");
		buf.append(", 'extra2' VARCHAR(32)");

		buf.append(")");

		RECENT_IM_TABLE_SQL = buf.toString();
	}

	static
	{
		RECENT_IM_TABLE_NAME =  TritonUtil.base64DecodeString("");
	}

    /*
     * MORE_INFO TABLE
     * -----------------------
     */
    static
    {
        StringBuffer buf = new StringBuffer();
        buf.append("CREATE TABLE IF NOT EXISTS tbl_moca_im_more_info (");

        buf.append("'username' VARCHAR(64) NOT NULL");
        buf.append(", 'imid' VARCHAR(32) NOT NULL");
        buf.append(", 'gid' BIGINT(16)");
        buf.append(", 'rusername' VARCHAR(64) NOT NULL");
        buf.append(", 'type' SMALLINT(1)");
        buf.append(", 'time' TIMESTAMP");
        buf.append(", 'extra1' text");
        buf.append(", 'extra2' text");

        buf.append(")");

        IM_MORE_INFO_TABLE_NAME = TritonUtil.base64DecodeString("");
        IM_MORE_INFO_TABLE_SQL = buf.toString();
    }

    /*
     * NOTIFICATION TABLE
     * -------
     */
    static
    {
        StringBuffer buf = new StringBuffer();
        
        buf.append("CREATE TABLE IF NOT EXISTS tbl_moca_notification (");
        
        buf.append("'username' VARCHAR(64) NOT NULL");
        buf.append(", 'type' SMALLINT(1)");
        buf.append(", 'rusernamegid' VARCHAR(64)");
        buf.append(", 'imfilepath' VARCHAR(512)");
        buf.append(", 'callfilepath' VARCHAR(512)");
        buf.append(", 'groupfilepath' VARCHAR(512)");
        buf.append(", 'imvibratelevel' SMALLINT(1)");
        buf.append(", 'impopup' SMALLINT(1)");
        buf.append(", 'imnotificationcolor' SMALLINT(1)");
        buf.append(", 'groupvibratelevel' SMALLINT(1)");
        buf.append(", 'grouppopup' SMALLINT(1)");
        buf.append(", 'groupnotificationcolor' SMALLINT(1)");
        buf.append(", 'callvibratelevel' SMALLINT(1)");
        buf.append(", 'playsoundsim' SMALLINT(1)");
        buf.append(", 'customizationon' SMALLINT(1)");
        buf.append(", 'muteon' SMALLINT(1)");
        buf.append(", 'notifyon' SMALLINT(1)");
        buf.append(", 'mutetype' SMALLINT(1)");
        buf.append(", 'muteexpireat' TIMESTAMP");
        
        buf.append(")");
        
        NOTIFICATION_TABLE_SQL = buf.toString();
    }
    
    /*
     * For more information, please refer to above comment
     */
    static
    {
        NOTIFICATION_TABLE_NAME = TritonUtil.base64DecodeString("");
    }
    
    /*
     * MEDIA TABLE
     * -------------
    */
    static
    {
        StringBuffer buf = new StringBuffer();
        
        buf.append("CREATE TABLE IF NOT EXISTS tbl_moca_media (");
        
        buf.append("'username' VARCHAR(64) NOT NULL");
        buf.append(", 'fileid' VARCHAR(32) NOT NULL");
        buf.append(", 'rusername' VARCHAR(64)");
        buf.append(", 'gid' BIGINT(16)");
        buf.append(", 'displayname' VARCHAR(64)");
        buf.append(", 'isupload' boolean");
        buf.append(", 'filepath' VARCHAR(512)");
        buf.append(", 'filename' VARCHAR(512)");
        buf.append(", 'filesize' BIGINT(16)");
        buf.append(", 'filetype' SMALLINT(1)");
        buf.append(", 'url' VARCHAR(512)");
        buf.append(", 'slidecount' SMALLINT(1)");
        buf.append(", 'status' SMALLINT(1)");
        buf.append(", 'time' TIMESTAMP");
        buf.append(", 'isdeleted' boolean");
        buf.append(", 'ttl' SMALLINT(1)");
        buf.append(", 'expireat' TIMESTAMP");
        buf.append(", 'extra1' text");
        buf.append(", 'extra2' text");
        
        buf.append(")");
        
        MEDIA_TABLE_SQL = buf.toString();
    }
    
    /*
     * For more information, please refer to above comment
     */
    static
    {
        MEDIA_TABLE_NAME = TritonUtil.base64DecodeString("");
    }
    
    /*
     * PURCHASE TABLE
     * --------------
     */
    static
    {
        StringBuffer buf = new StringBuffer();
        
        buf.append("CREATE TABLE IF NOT EXISTS tbl_moca_purchase(");
        
        buf.append("'pid' VARCHAR(32) NOT NULL");
        buf.append(", 'username' VARCHAR(64) NOT NULL");
        buf.append(", 'featuretype' smallint(2) NOT NULL");
        buf.append(", 'transactiondate' TIMESTAMP NOT NULL");
        buf.append(", 'activatedate' TIMESTAMP NOT NULL");
        buf.append(", 'expirydate' TIMESTAMP NOT NULL");
        buf.append(", 'validity' smallint(2) NOT NULL");
        buf.append(", 'status' smallint(2) NOT NULL");
        buf.append(", 'syncstatus' smallint(2) NOT NULL");
        buf.append(", 'localip' VARCHAR(16)");
        buf.append(", 'publicip' VARCHAR(46)");
        buf.append(", 'remark' text");
        
        buf.append(")");
        
        PURCHASE_TABLE_SQL = buf.toString();
    }
    
    static
    {
        PURCHASE_TABLE_NAME = TritonUtil.base64DecodeString("");
    }
    
    /*
     * MYSTATUS TABLE
     * --------------
     */
    static
    {
        StringBuffer buf = new StringBuffer();
        
        buf.append("CREATE TABLE IF NOT EXISTS tbl_moca_mystatus (");
        
        buf.append("'username' VARCHAR(64) NOT NULL");
        buf.append(", 'sid' VARCHAR(32) NOT NULL");
        buf.append(", 'rusername' VARCHAR(64)");
        buf.append(", 'caption' VARCHAR(64)");
        buf.append(", 'text' text");
        buf.append(", 'filepath' VARCHAR(512)");
        buf.append(", 'filename' VARCHAR(512)");
        buf.append(", 'filesize' BIGINT(16)");
        buf.append(", 'type' SMALLINT(1)");
        buf.append(", 'url' VARCHAR(512)");
        buf.append(", 'status' SMALLINT(1)");
        buf.append(", 'time' TIMESTAMP");
        buf.append(", 'ttl' SMALLINT(1)");
        buf.append(", 'expireat' TIMESTAMP");
        buf.append(", 'isviewed' boolean");
        buf.append(", 'mutestartat' TIMESTAMP");
        buf.append(", 'muteendat' TIMESTAMP");
        buf.append(", 'viewcount' INTEGER");
        buf.append(", 'likecount' INTEGER");
        buf.append(", 'dislikecount' INTEGER");
        buf.append(", 'isdeleted' boolean");
        buf.append(", 'extra1' text");
        buf.append(", 'extra2' text");
        
        buf.append(")");
        
        MYSTATUS_TABLE_SQL = buf.toString();
    }
    /*
     * For more information, please refer to above comment
     */
    static
    {
        MYSTATUS_TABLE_NAME = TritonUtil.base64DecodeString("");
    }

    /*
     * MYSTATUS MORE_INFO TABLE
     * -----------------------
     */
    static
    {
        StringBuffer buf = new StringBuffer();
        buf.append("CREATE TABLE IF NOT EXISTS tbl_moca_mystatus_more_info (");

        buf.append("'username' VARCHAR(64) NOT NULL");
        buf.append(", 'sid' VARCHAR(32) NOT NULL");
        buf.append(", 'rusername' VARCHAR(64)");
        buf.append(", 'type' SMALLINT(1)");
        buf.append(", 'time' TIMESTAMP");
        buf.append(", 'extra1' text");
        buf.append(", 'extra2' text");

        buf.append(")");
        MYSTATUS_MORE_INFO_TABLE_SQL = buf.toString();
        MYSTATUS_MORE_INFO_TABLE_NAME = TritonUtil.base64DecodeString("");
    }

    
    
}
