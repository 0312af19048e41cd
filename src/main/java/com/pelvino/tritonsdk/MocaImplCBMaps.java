/*
 * Builds six int lookup tables when the class is initialized, one per enum type, that turn an enum
 * constant's ordinal into a small case number. The static initializer first creates each array at
 * the length of that enum's values(), so every ordinal is a valid index and every slot starts at
 * 0. It then writes the case numbers one constant at a time. Each write sits in its own try block,
 * so a constant that cannot be resolved leaves its slot at 0 and the rest of the table is still
 * filled.
 */
package com.pelvino.tritonsdk;

/**
 * <p/>
 * Lookup tables used by the enum switches in MocaImplCB: each array maps an
 * enum constant's ordinal to its case number, 0 meaning no case.
 */

public class MocaImplCBMaps 
{

	/**
	 * Indexed by MocaSettings.MocaInitUrlType ordinal, with four cases: RecentIms 1, None 2,
	 * AllContacts 3, SyncContacts 4. The constant named None still gets a real case number, so it
	 * is not the same as the 0 slot that means no case.
	 */
	public static final int[] initUrlTypeMap;
	/**
	 * Indexed by MocaSettings.McuGenericType ordinal, with cases 1 to 19 in the order they are
	 * written below. Case numbers follow that order and not the ordinals, so DeleteRecording reads
	 * 19 whatever position it has in the enum.
	 */
	public static final int[] mcuGenericTypeMap;
	/**
	 * Indexed by MocaCommon.MediaEvent ordinal. Only AUDIO_MEDIA_NOKA (1) and VIDEO_MEDIA_NOKA (2)
	 * get a case, and every other event type reads 0.
	 */
	public static final int[] eventTypeMap;
	/**
	 * Indexed by CallState ordinal, with eleven cases running from Request (1) to Failed (11). Any
	 * CallState not written below reads 0.
	 */
	public static final int[] callStateMap;
	/**
	 * Indexed by MocaCommon.ServerCommand ordinal, with case numbers 1 to 125. A constant not listed
	 * below reads 0 and reaches no case.
	 */
	public static final int[] commandTypeMap;
	/**
	 * Indexed by MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE ordinal, with two cases: Like 1 and
	 * Dislike 2. Any other constant of that enum reads 0.
	 */
	public static final int[] myStatusMoreInfoTypeMap;

	static {
		// values() returns a new array on each call, and only its length is kept. Sizing to that
		// length keeps every ordinal() between 0 and length minus 1, so an index taken from any
		// constant of this enum stays in bounds. A new Java int array is all zeros, which gives
		// the 0 "no case" default to every constant not written below.
		initUrlTypeMap = new int[MocaSettings.MocaInitUrlType.values().length];
		// A NoSuchFieldError is thrown at run time when the named enum constant cannot be resolved
		// in the loaded enum class. The empty catch swallows it, the slot keeps its 0, and the
		// next statement runs. Without the catch, the error would end the static initializer, the
		// class would fail to initialize, and later uses of it would throw NoClassDefFoundError.
		try {
			initUrlTypeMap[MocaSettings.MocaInitUrlType.RecentIms.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			// For example, a lookup with None reads 2 here and so reaches the second case, not the
			// default that a 0 would select.
			initUrlTypeMap[MocaSettings.MocaInitUrlType.None.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			initUrlTypeMap[MocaSettings.MocaInitUrlType.AllContacts.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			// SyncContacts closes this table at 4. A new entry needs a number not already used in
			// this array, because two constants given the same number would both reach one case.
			initUrlTypeMap[MocaSettings.MocaInitUrlType.SyncContacts.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}

		// Each of the six fields is a blank static final, so it must be assigned exactly once in
		// this block before its slots are written. Moving a new int[] below its writes would not
		// compile, and dropping one would leave a final field unassigned.
		mcuGenericTypeMap = new int[MocaSettings.McuGenericType.values().length];
		try {
			// Numbering starts at 1 because 0 is kept for constants with no case. Here
			// ProfileDetails reads 1 and the rest follow one by one.
			mcuGenericTypeMap[MocaSettings.McuGenericType.ProfileDetails.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			mcuGenericTypeMap[MocaSettings.McuGenericType.Voicemail.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			mcuGenericTypeMap[MocaSettings.McuGenericType.SetVisualVoicemailStatus.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			mcuGenericTypeMap[MocaSettings.McuGenericType.UpdateVoicemailGreeting.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			mcuGenericTypeMap[MocaSettings.McuGenericType.DeleteVisualVoicemail.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			// The voicemail entries take 2 to 8 in the order written, with PlayVisualVoicemail at
			// 6. That position in the listing, not any ordinal, sets its number.
			mcuGenericTypeMap[MocaSettings.McuGenericType.PlayVisualVoicemail.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			mcuGenericTypeMap[MocaSettings.McuGenericType.UpdateDepositVoicemail.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
		try {
			mcuGenericTypeMap[MocaSettings.McuGenericType.ListOfVisualVoicemail.ordinal()] = 8;
		} catch (NoSuchFieldError e) {}
		try {
			mcuGenericTypeMap[MocaSettings.McuGenericType.ListOfSpecialDialplan.ordinal()] = 9;
		} catch (NoSuchFieldError e) {}
		try {
			mcuGenericTypeMap[MocaSettings.McuGenericType.GetPersonalContacts.ordinal()] = 10;
		} catch (NoSuchFieldError e) {}
		try {
			mcuGenericTypeMap[MocaSettings.McuGenericType.MeetingInfo.ordinal()] = 11;
		} catch (NoSuchFieldError e) {}
		try {
			// The five meeting entries that follow, UpdateMeeting through NewMeeting, take 14 to
			// 17 after GetMeetings at 12 and CreateMeeting at 13.
			mcuGenericTypeMap[MocaSettings.McuGenericType.GetMeetings.ordinal()] = 12;
		} catch (NoSuchFieldError e) {}
		try {
			mcuGenericTypeMap[MocaSettings.McuGenericType.CreateMeeting.ordinal()] = 13;
		} catch (NoSuchFieldError e) {}
		try {
			mcuGenericTypeMap[MocaSettings.McuGenericType.UpdateMeeting.ordinal()] = 14;
		} catch (NoSuchFieldError e) {}
		try {
			mcuGenericTypeMap[MocaSettings.McuGenericType.DeleteMeeting.ordinal()] = 15;
		} catch (NoSuchFieldError e) {}
		try {
			mcuGenericTypeMap[MocaSettings.McuGenericType.CancelMeeting.ordinal()] = 16;
		} catch (NoSuchFieldError e) {}
		try {
			mcuGenericTypeMap[MocaSettings.McuGenericType.NewMeeting.ordinal()] = 17;
		} catch (NoSuchFieldError e) {}
		try {
			mcuGenericTypeMap[MocaSettings.McuGenericType.ChangePassword.ordinal()] = 18;
		} catch (NoSuchFieldError e) {}
		try {
			// DeleteRecording takes the last number here, 19, so this table uses 1 to 19 with no
			// gaps and no repeats.
			mcuGenericTypeMap[MocaSettings.McuGenericType.DeleteRecording.ordinal()] = 19;
		} catch (NoSuchFieldError e) {}

		// Only two of the event types are mapped. A switch over any other MediaEvent sees 0 and
		// falls through to its default.
		eventTypeMap = new int[MocaCommon.MediaEvent.values().length];
		try {
			eventTypeMap[MocaCommon.MediaEvent.AUDIO_MEDIA_NOKA.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			eventTypeMap[MocaCommon.MediaEvent.VIDEO_MEDIA_NOKA.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}

		// Worked lookups: Active reads 5, Timeout reads 8, and End reads 9. Terminated (10) and
		// Failed (11) stay apart from End because each has its own number.
		callStateMap = new int[CallState.values().length];
		try {
			callStateMap[CallState.Request.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			callStateMap[CallState.Connecting.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			// SessionProgress183EarlyMedia is used as it is named and takes 3, between Connecting
			// (2) and PreActive (4).
			callStateMap[CallState.SessionProgress183EarlyMedia.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			callStateMap[CallState.PreActive.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			callStateMap[CallState.Active.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			callStateMap[CallState.Rejected.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			// CallAcceptedOnOtherDevice takes 7, so it reaches a case of its own and not the one
			// for Rejected (6).
			callStateMap[CallState.CallAcceptedOnOtherDevice.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
		try {
			callStateMap[CallState.Timeout.ordinal()] = 8;
		} catch (NoSuchFieldError e) {}
		try {
			callStateMap[CallState.End.ordinal()] = 9;
		} catch (NoSuchFieldError e) {}
		try {
			callStateMap[CallState.Terminated.ordinal()] = 10;
		} catch (NoSuchFieldError e) {}
		try {
			callStateMap[CallState.Failed.ordinal()] = 11;
		} catch (NoSuchFieldError e) {}

		// The writes below fill numbers 1 to 125 in strict order, one per constant, with none
		// skipped or repeated. A constant added to ServerCommand and not listed keeps 0.
		commandTypeMap = new int[MocaCommon.ServerCommand.values().length];
		try {
			commandTypeMap[MocaCommon.ServerCommand.MEDIA_READ.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.GROUP_MEDIA_READ.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.FILE_READ.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.GROUP_FILE_READ.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.GROUP_IM_READ.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			// GATEWAYS takes 6. It is a different constant from GET_GATEWAY, which takes 93
			// further down, so the two reach different cases.
			commandTypeMap[MocaCommon.ServerCommand.GATEWAYS.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.CERTS.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.CERT_VERIFY_STATUS.ordinal()] = 8;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.REGISTER.ordinal()] = 9;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.PROVISIONAL_DETAILS.ordinal()] = 10;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.UNREGISTER.ordinal()] = 11;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.SET_DEVICE_TOKEN.ordinal()] = 12;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.DELETE_DEVICE_TOKEN.ordinal()] = 13;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.PRIVACY.ordinal()] = 14;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.CF_SETTINGS.ordinal()] = 15;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.GET_MY_DISPLAY_NAME.ordinal()] = 16;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.UPDATE.ordinal()] = 17;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.SELF_CUSTOM_MESSAGE.ordinal()] = 18;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.CHECK_USER.ordinal()] = 19;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.INVITE_FRIEND.ordinal()] = 20;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.ADD_CONTACT.ordinal()] = 21;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.UPDATE_CONTACT.ordinal()] = 22;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.DELETE_CONTACT.ordinal()] = 23;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.GET_CONTACTS.ordinal()] = 24;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.GET_IMS.ordinal()] = 25;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.GROUP_IMS.ordinal()] = 26;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.BLOCK_CONTACT.ordinal()] = 27;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.UNBLOCK_CONTACT.ordinal()] = 28;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.LOCATION.ordinal()] = 29;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.GET_ALL_CONTACTS.ordinal()] = 30;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.SYNC_CONTACTS.ordinal()] = 31;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.CONTACT_CLIENT_INFO.ordinal()] = 32;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.GET_PRESENCE_CONTACTS.ordinal()] = 33;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.GET_CONTACTS_LOCATION.ordinal()] = 34;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.GET_ALL_RECORDINGS.ordinal()] = 35;
		} catch (NoSuchFieldError e) {}
		try {
			// CALL_LOG (36) and CALL_LOGS (37) are separate constants and each gets its own
			// number, despite the near-identical names.
			commandTypeMap[MocaCommon.ServerCommand.CALL_LOG.ordinal()] = 36;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.CALL_LOGS.ordinal()] = 37;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.NOTIFY.ordinal()] = 38;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.GROUPS.ordinal()] = 39;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.GET_GROUPS.ordinal()] = 40;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.CREATE_GROUP.ordinal()] = 41;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.RENAME_GROUP.ordinal()] = 42;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.EXIT_FROM_GROUP.ordinal()] = 43;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.DELETE_GROUP.ordinal()] = 44;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.DELETE_CONTACT_FROM_GROUP.ordinal()] = 45;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.CHANGE_GROUP_ROLE.ordinal()] = 46;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.ENABLE_GROUP.ordinal()] = 47;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.DISABLE_GROUP.ordinal()] = 48;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.GET_CUSTOM_PICTURE.ordinal()] = 49;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.GET_GROUP_PICTURE.ordinal()] = 50;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.DELETE_CUSTOM_PICTURE.ordinal()] = 51;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.DELETE_GROUP_PICTURE.ordinal()] = 52;
		} catch (NoSuchFieldError e) {}
		try {
			// The status group runs from PRESENCE at 53 through DELETE_MYSTATUS_MESSAGE at 60.
			// MYSTATUS itself reads 54.
			commandTypeMap[MocaCommon.ServerCommand.PRESENCE.ordinal()] = 53;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.MYSTATUS.ordinal()] = 54;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.CONTACT_STATUS.ordinal()] = 55;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.LIKE_MYSTATUS_MESSAGE.ordinal()] = 56;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.GET_MYSTATUS_LIKEDISLIKE_DETAILS.ordinal()] = 57;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.UPDATE_VIEW_FOR_MYSTATUS.ordinal()] = 58;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.GET_MYSTATUS_VIEWED_TS.ordinal()] = 59;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.DELETE_MYSTATUS_MESSAGE.ordinal()] = 60;
		} catch (NoSuchFieldError e) {}
		try {
			// The message entries start at IM (61) and run through RECALL_IM (73). GROUP_IM at 62
			// is kept apart from IM by its own number.
			commandTypeMap[MocaCommon.ServerCommand.IM.ordinal()] = 61;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.GROUP_IM.ordinal()] = 62;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.IM_TYPING_STATUS.ordinal()] = 63;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.GROUP_IM_TYPING_STATUS.ordinal()] = 64;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.IM_READ.ordinal()] = 65;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.IM_EDIT.ordinal()] = 66;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.DELETE_IM.ordinal()] = 67;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.DELETE_IM_BY_CONTACT.ordinal()] = 68;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.SET_IM_AS_FAVOURITE.ordinal()] = 69;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.REMOVE_IM_AS_FAVOURITE.ordinal()] = 70;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.LIKE_MESSAGE.ordinal()] = 71;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.GET_LIKE_DISLIKE_DETAILS.ordinal()] = 72;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.RECALL_IM.ordinal()] = 73;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.REVIEW.ordinal()] = 74;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.WBIM.ordinal()] = 75;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.GROUP_WBIM.ordinal()] = 76;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.MEDIA.ordinal()] = 77;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.GROUP_MEDIA.ordinal()] = 78;
		} catch (NoSuchFieldError e) {}
		try {
			// CALL takes 79. The conference entries that follow run from CREATE_CONFERENCE (82) to
			// LEAVE_CONF (90).
			commandTypeMap[MocaCommon.ServerCommand.CALL.ordinal()] = 79;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.FECC.ordinal()] = 80;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.RECORDING.ordinal()] = 81;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.CREATE_CONFERENCE.ordinal()] = 82;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.CONF_INVITE.ordinal()] = 83;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.JOIN_CONF.ordinal()] = 84;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.JOIN_SCHEDULED_CONF.ordinal()] = 85;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.CONFERENCE.ordinal()] = 86;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.PARTICIPANT.ordinal()] = 87;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.REMOVE_PARTY.ordinal()] = 88;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.END_CONF.ordinal()] = 89;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.LEAVE_CONF.ordinal()] = 90;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.HANDLE_EVENT.ordinal()] = 91;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.LICENSE.ordinal()] = 92;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.GET_GATEWAY.ordinal()] = 93;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.TRANSPORT.ordinal()] = 94;
		} catch (NoSuchFieldError e) {}
		try {
			// NETWORK_DISCONNECTED (95) and NETWORK_CONNECTED (96) are consecutive but distinct,
			// so each state change reaches its own case.
			commandTypeMap[MocaCommon.ServerCommand.NETWORK_DISCONNECTED.ordinal()] = 95;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.NETWORK_CONNECTED.ordinal()] = 96;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.TURN_DETAILS.ordinal()] = 97;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.MCU_RESPONSE.ordinal()] = 98;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.MCU_GENERIC.ordinal()] = 99;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.RELAY.ordinal()] = 100;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.MUTE.ordinal()] = 101;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.UNMUTE.ordinal()] = 102;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.MUTE_GROUP.ordinal()] = 103;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.UNMUTE_GROUP.ordinal()] = 104;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.GENERIC.ordinal()] = 105;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.SERVER_NOTIFY.ordinal()] = 106;
		} catch (NoSuchFieldError e) {}
		try {
			// NONE gets the real case number 107. A lookup with NONE therefore does not read 0,
			// and it reaches a case just as any other listed command does.
			commandTypeMap[MocaCommon.ServerCommand.NONE.ordinal()] = 107;
		} catch (NoSuchFieldError e) {}
		try {
			// The SERVER_LIVE_NOTIFY_ entries take 108 to 123, sixteen numbers in a row. Enabled
			// and disabled pairs, such as VOICEMAIL at 116 and 117, differ by one.
			commandTypeMap[MocaCommon.ServerCommand.SERVER_LIVE_NOTIFY_DISABLED_USER.ordinal()] = 108;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.SERVER_LIVE_NOTIFY_ENABLED_USER.ordinal()] = 109;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.SERVER_LIVE_NOTIFY_DELETE_USER.ordinal()] = 110;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.SERVER_LIVE_NOTIFY_ADDED_USER.ordinal()] = 111;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.SERVER_LIVE_NOTIFY_ATTACH_EXTENSION.ordinal()] = 112;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.SERVER_LIVE_NOTIFY_DETACH_EXTENSION.ordinal()] = 113;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.SERVER_LIVE_NOTIFY_ATTACH_DID.ordinal()] = 114;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.SERVER_LIVE_NOTIFY_DETACH_DID.ordinal()] = 115;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.SERVER_LIVE_NOTIFY_VOICEMAIL_ENABLED.ordinal()] = 116;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.SERVER_LIVE_NOTIFY_VOICEMAIL_DISABLED.ordinal()] = 117;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.SERVER_LIVE_NOTIFY_RECORDING_ENABLED.ordinal()] = 118;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.SERVER_LIVE_NOTIFY_RECORDING_DISABLED.ordinal()] = 119;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.SERVER_LIVE_NOTIFY_LOCATION_ENABLED.ordinal()] = 120;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.SERVER_LIVE_NOTIFY_LOCATION_DISABLED.ordinal()] = 121;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.SERVER_LIVE_NOTIFY_SPECIAL_DIALIN_ADDED.ordinal()] = 122;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.SERVER_LIVE_NOTIFY_SPECIAL_DIALIN_DELETED.ordinal()] = 123;
		} catch (NoSuchFieldError e) {}
		try {
			// MULTIPLE_GROUP_IMS takes 124, apart from GROUP_IMS at 26. UI_NOTIFY then closes the
			// table at 125.
			commandTypeMap[MocaCommon.ServerCommand.MULTIPLE_GROUP_IMS.ordinal()] = 124;
		} catch (NoSuchFieldError e) {}
		try {
			commandTypeMap[MocaCommon.ServerCommand.UI_NOTIFY.ordinal()] = 125;
		} catch (NoSuchFieldError e) {}

		// Built last. Like any other table here, each of its two writes is guarded, so if one
		// constant cannot be resolved the other is still written.
		myStatusMoreInfoTypeMap = new int[MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.values().length];
		try {
			myStatusMoreInfoTypeMap[MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.Like.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			myStatusMoreInfoTypeMap[MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.Dislike.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
	}

}
