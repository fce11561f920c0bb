/*
 * Models one stored participant of an event, keyed by fkEvent, with the role and answer the sync
 * reports. The nested enums turn iCal ROLE and PARTSTAT parameters and Exchange meeting response
 * types into Relation and Status. Anything they do not recognise falls back to ATTENDEE or
 * NEEDS_ACTION. A new attendee starts as a plain attendee who has not answered.
 */
package com.prilelia.android.model;

import microsoft.exchange.webservices.data.core.enumeration.property.MeetingResponseType;

/** An attendee of an event (fkEvent); value is the display name. */
public class Attendee extends Entity {

    public enum Relation {
        ATTENDEE, ORGANIZER;

        /** From an iCal ROLE parameter: CHAIR is the organizer. */
        public static Relation parse(String role) {
            // The comparison ignores case and a null role gives ATTENDEE, so only the word CHAIR
            // marks an organizer.
            return "CHAIR".equalsIgnoreCase(role) ? ORGANIZER : ATTENDEE;
        }
    }

    public enum RelationSubType { NONE, REQUIRED, OPTIONAL, RESOURCE }

    public enum Status {
        NEEDS_ACTION, ACCEPTED, DECLINED, TENTATIVE;

        /** From an iCal PARTSTAT parameter. */
        public static Status parse(String partstat) {
            if (partstat != null) {
                for (Status s : values()) {
                    // Constant names use underscores where PARTSTAT uses hyphens, so NEEDS_ACTION
                    // is compared as NEEDS-ACTION and "accepted" matches ACCEPTED; an unknown
                    // value falls through to NEEDS_ACTION.
                    if (s.name().replace('_', '-').equalsIgnoreCase(partstat)) return s;
                }
            }
            return NEEDS_ACTION;
        }

        public static Status fromResponseType(MeetingResponseType type) {
            // The organizer's own entry counts as accepted; a null type, or any type other than
            // Tentative or Decline, becomes NEEDS_ACTION.
            if (type == MeetingResponseType.Accept || type == MeetingResponseType.Organizer) return ACCEPTED;
            if (type == MeetingResponseType.Tentative) return TENTATIVE;
            return type == MeetingResponseType.Decline ? DECLINED : NEEDS_ACTION;
        }
    }

    private int fkEvent;
    private String value;
    private String email;
    private Relation relation = Relation.ATTENDEE;
    /**
     * Unlike relation and status this field has no default and stays null until it is set.
     */
    private RelationSubType relationSubType;
    private Status status = Status.NEEDS_ACTION;

    public boolean isUserSelf(String userEmail) {
        return email != null && email.equalsIgnoreCase(userEmail);
    }

    public int getFkEvent() { return fkEvent; }
    public void setFkEvent(int fkEvent) { this.fkEvent = fkEvent; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public Relation getRelation() { return relation; }
    public void setRelation(Relation relation) { this.relation = relation; }
    public RelationSubType getRelationSubType() { return relationSubType; }
    public void setRelationSubType(RelationSubType relationSubType) { this.relationSubType = relationSubType; }
    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
}
