/*
 * Group membership model built from either a group record or a group-contact record, each of which
 * copies a different subset of fields. Fields that the chosen source does not set keep their
 * defaults, such as participant role, enabled, and -1 for createdAt.
 */
package com.pelvino.tritonsdk;

public class MOCA_GROUP_CONTACT {
    public String mobileNo = "";
    public String groupId = "";
    public String groupName = "";
    public String picturePath = "";
    public MOCA_GROUP_ROLE role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
    public boolean isEnabled = true;
    public boolean isDeleted = false;
    public long createdAt = -1;

    public String tagA = "";
    public String tagB = "";
    public String tagC = "";

    public boolean historyOn = false;

    public MOCA_GROUP_CONTACT(MocaMessageUtils.GroupRecord group) {
        this.mobileNo = group.groupName;
        this.groupId = group.groupId;
        this.historyOn = group.isDeleted;
        setRole(group.role);
    }

    /**
     * This path never calls setRole, so the role stays participant.
     */
    public MOCA_GROUP_CONTACT(MocaMessageUtils.GroupContactRecord group) {
        this.mobileNo = group.mobileNo;
        this.groupId = group.groupId;
        this.groupName = group.groupName;
        this.isEnabled = group.isEnabled;
        this.isDeleted = group.isDeleted;
        this.picturePath = group.notes;
        this.createdAt = group.createdAt;
    }

    public MOCA_GROUP_CONTACT() {
    }

    public void setRole(int role) {
        // -1 means no role and falls back to participant. Other values index MOCA_GROUP_ROLE by
        // position (0 owner, 1 moderator, 2 participant), and anything larger throws
        // ArrayIndexOutOfBoundsException.
        if(role != -1) this.role = MOCA_GROUP_ROLE.values()[role];
        else this.role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
    }

    @Override
    public String toString() {
        return "";
    }
}
