/*
 * Sorts lists in place with fixed comparators: contacts by display name ignoring case, IM entries
 * by time in either direction, and IM messages by ascending time. Collections.sort is stable, so
 * items that compare equal keep their original order.
 */
package com.pelvino.tritonsdk;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListSorters {

    public static void sortContacts(List<MOCA_CONTACT> contacts) {
        Collections.sort(contacts, new ContactNameComparator());
    }

    public static void sortEntries(List<MocaMessageUtils.ImMessage> entries, boolean isDescending) {
        Collections.sort(entries, new EntryTimeComparator(isDescending));
    }

    public static void sortMessagesByTime(List<MOCA_IM> messages) {
        Collections.sort(messages, new MessageTimeComparator());
    }

    public static class ContactNameComparator implements Comparator<MOCA_CONTACT> {

        /**
         * The private constructor means only code inside ListSorters creates this comparator.
         */
        private ContactNameComparator() {
        }

        public int compareNames(MOCA_CONTACT object1, MOCA_CONTACT object2) {
            // A null displayName on either contact throws a NullPointerException from
            // compareToIgnoreCase.
            return object1.displayName.compareToIgnoreCase(object2.displayName);
        }

        @Override
        public int compare(MOCA_CONTACT object1, MOCA_CONTACT object2) {
            return compareNames(object1, object2);
        }
    }

    public static class EntryTimeComparator implements Comparator<MocaMessageUtils.ImMessage> {

        public final boolean descending;

        public EntryTimeComparator(boolean isDescending) {
            descending = isDescending;
        }

        /**
         * Equal times return 0, and otherwise the sign is flipped for descending order. With times
         * 5 and 9, descending order gives 1, so 9 sorts first.
         */
        public int compareEntries(MocaMessageUtils.ImMessage lhs, MocaMessageUtils.ImMessage rhs) {

            long lhE = lhs.time;
            long rhE = rhs.time;

            if (lhE == rhE) {
                return 0;
            } else if (descending) {
                return lhE < rhE ? 1 : -1;

            } else {
                return lhE < rhE ? -1 : 1;
            }
        }

        @Override
        public int compare(MocaMessageUtils.ImMessage lhs, MocaMessageUtils.ImMessage rhs) {
            return compareEntries(lhs, rhs);
        }
    }


    public static class MessageTimeComparator implements Comparator<MOCA_IM> {

        private MessageTimeComparator() {
        }

        public int compareTime(MOCA_IM lhs, MOCA_IM rhs) {

            // Long.compare avoids the overflow that subtracting two long times could cause.
            return Long.compare(lhs.time, rhs.time);
        }

        @Override
        public int compare(MOCA_IM lhs, MOCA_IM rhs) {
            return compareTime(lhs, rhs);
        }
    }
}
