/*
 * Holds the live state of one call: its thread, session id, owner, active count and an
 * insertion-ordered map of members keyed by account. The record is written with Java
 * externalization as the class name, a version number and the fields, followed by one
 * self-versioned record per member, and it is read back in the same order. Every access to the
 * member map locks on the map itself, and getMembers hands out a copy. MemberComparator sorts
 * account strings with alive members first in map order, then by contact nickname, then by the
 * account text.
 */
package com.dalveno.data;

import ai.evroza.videochat.ContactManager;
import ai.evroza.videochat.PhoneNumberHelper;

import android.text.TextUtils;

import com.dalveno.library.entry.ContactEntry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CallRuntimeEntry implements Externalizable {
    public String threadId = "";
    public long sessionId = 0; // session id
    public String owner = "";
    public int activeCount = 0;
    /**
     * Insertion order is kept and gives MemberComparator its ranks; a repeated key replaces the
     * value but keeps its first position.
     */
    private Map<String, Member> members = new LinkedHashMap<String, Member>(); // 有序map

    @Override
    public String toString() {
        return "{thread=" + PhoneNumberHelper.hidToInternationalNumber(threadId) + ", sid=" + sessionId + ", owner=" + PhoneNumberHelper.hidToInternationalNumber(owner) + ", activeCount=" + activeCount + ", members=" + members + "}";
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        final String cn = in.readUTF();
        // The stream must start with this exact class name, so a record written by another class
        // fails here before any field is read.
        if (!this.getClass().getName().equals(cn)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + cn);
        }

        final int ver = in.readInt();
        // Only versions 1 and 2 are accepted, and both share the same top-level layout; each
        // member carries its own version.
        if (ver < 1 || ver > 2) {
            throw new RuntimeException("bad version code from stream");
        }

        threadId = in.readUTF();
        sessionId = in.readLong();
        owner = in.readUTF();
        activeCount = in.readInt();
        // Members are added to the current map without clearing it, and for an account repeated in
        // the stream the last record wins.
        synchronized (members) {
            final int count = in.readInt();
            for (int i = 0; i < count; i++) {
                final Member member = new Member();
                member.readFrom(in);
                members.put(member.account, member);
            }
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());

        // Always writes version 2, and the field order below must match readExternal exactly.
        out.writeInt(2);
        out.writeUTF(threadId);
        out.writeLong(sessionId);
        out.writeUTF(owner);
        out.writeInt(activeCount);
        synchronized (members) {
            final int count = (members != null ? members.size() : 0);
            out.writeInt(count);
            if (count > 0) {
                for (final Member member : members.values()) {
                    member.writeTo(out);
                }
            }
        }
    }

    public Member getMember(final String account) {
        synchronized (members) {
            return members.get(account);
        }
    }

    /**
     * A shallow snapshot taken under the lock lets callers iterate without holding it; the Member
     * objects themselves are shared.
     */
    public Map<String, Member> getMembers() {
        synchronized (members) {
            return new LinkedHashMap<String, Member>(members);
        }
    }

    public boolean isMemberAlive(final String account) {
        // Null or empty accounts are never alive; otherwise the member's result must equal the
        // exact, case-sensitive text ALIVE.
        if (TextUtils.isEmpty(account)) {
            return false;
        }

        final Member member = getMember(account);
        return member != null && "ALIVE".equals(member.result);
    }

    public void setMembers(final Map<String, Member> newMembers) {
        // The clear and the copy happen under one lock, so readers never see a half-filled map,
        // and the new map's iteration order becomes the member order.
        synchronized (members) {
            members.clear();
            members.putAll(newMembers);
        }
    }

    public static class Member {
        public String account = "";
        public String inviter = "";
        public boolean silent = false;
        public String result = "";
        public String state = "";
        public long timestamp = 0;
        public boolean lockWhiteBoard = false;
        public boolean lockAppId = false;
        public boolean disableVoiceNotify = false;

        @Override
        public String toString() {
            return "{account=" + PhoneNumberHelper.hidToInternationalNumber(account) + ", invitor=" +
                    PhoneNumberHelper.hidToInternationalNumber(inviter) + ", silent=" + silent + ", result=" + result + ", state=" + state +
                    ", lockWhiteBoard=" + lockWhiteBoard + ", lockAppId=" + lockAppId + ", disableVoiceNotify=" + disableVoiceNotify + "}";
        }

        /**
         * Version 1 records stop after the timestamp, which leaves the three flags at their false
         * defaults on a new Member.
         */
        private void readFrom(final ObjectInput in) throws IOException {
            int ver = in.readInt();
            if (ver < 1 || ver > 2) {
                throw new RuntimeException("bad version code from stream");
            }

            account = in.readUTF();
            inviter = in.readUTF();
            silent = in.readBoolean();
            result = in.readUTF();
            state = in.readUTF();
            timestamp = in.readLong();
            if (ver == 2) {
                lockWhiteBoard = in.readBoolean();
                lockAppId = in.readBoolean();
                disableVoiceNotify = in.readBoolean();
            }
        }

        /**
         * writeUTF throws NullPointerException on null, so every string field must be non-null
         * when written.
         */
        private void writeTo(final ObjectOutput out) throws IOException {
            out.writeInt(2);
            out.writeUTF(account);
            out.writeUTF(inviter);
            out.writeBoolean(silent);
            out.writeUTF(result);
            out.writeUTF(state);
            out.writeLong(timestamp);
            out.writeBoolean(lockWhiteBoard);
            out.writeBoolean(lockAppId);
            out.writeBoolean(disableVoiceNotify);
        }

        public boolean isAlive() {
            if ("ALIVE".equals(result)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Raw comparator: both arguments are cast to String account names, so any other type throws
     * ClassCastException.
     */
    public static class MemberComparator implements Comparator {

        private Map<String, Integer> aliveOrder = new HashMap<>();
        private Collator collator;
        private ContactManager contactLookup;

        @Override
        public int compare(final Object lho, final Object rho) {
            return compareMembers((String) lho, (String) rho);
        }

        public MemberComparator(final ContactManager lookup, final CallRuntimeEntry r) {
            if (r != null) {
                final Map<String, Member> members = r.getMembers();
                if (members != null) {
                    // Ranks start at 1, and only alive members use one up. For members A alive, B
                    // not alive and C alive, A gets 1, C gets 2 and B stays unranked.
                    int i = 1;
                    for (final String account : members.keySet()) {
                        final Member member = members.get(account);
                        if (member == null || !member.isAlive()) {
                            continue;
                        }
                        aliveOrder.put(account, i);
                        i++; // 按照在call中的用户排队
                    }
                }
            }

            // The collator follows the default locale, so name order follows that locale's rules.
            collator = Collator.getInstance();
            contactLookup = lookup;
        }

        public int compareMembers(final String lho, final String rho) {
            // 同一对象
            if (lho == rho) {
                return 0;
            }

            // Only identical references returned 0 above. Equal strings held in different objects
            // fall through and, sharing the same rank or none, end in the name comparison, which
            // also yields 0.
            final boolean lhoIsEmpty = TextUtils.isEmpty(lho);
            final boolean rhoIsEmpty = TextUtils.isEmpty(rho);

            // 字符串为空
            if (lhoIsEmpty && rhoIsEmpty) {
                return 0;
            }
            // Empty or null accounts sort after all non-empty ones.
            if (lhoIsEmpty && !rhoIsEmpty) {
                return 1;
            } else if (!lhoIsEmpty && rhoIsEmpty) {
                return -1;
            }

            // A ranked (alive) account always sorts before an unranked one; with A ranked 1 and C
            // ranked 2, compare(A, C) is -1.
            final Integer lhoOrder = aliveOrder.get(lho);
            final Integer rhoOrder = aliveOrder.get(rho);

            // 都不在call中，按name比较
            if (lhoOrder == null && rhoOrder == null) {
                return compareByContactName(lho, rho);
            } else if (lhoOrder == null && rhoOrder != null) {
                return 1;
            } else if (lhoOrder != null && rhoOrder == null) {
                return -1;
            }

            // 都在call中，按order比较，order越小，越靠前
            if (lhoOrder.intValue() > rhoOrder.intValue()) {
                return 1;
            } else if (lhoOrder.intValue() < rhoOrder.intValue()) {
                return -1;
            }

            // 都在call中，并且两者的order相等（这种情况异常），按name再比较
            return compareByContactName(lho, rho);
        }

        private int compareByContactName(final String lho, final String rho) {
            // Accounts with a contact sort before those without. Among contacts, a non-empty
            // nickname sorts before an empty one, and when neither side has a name the account
            // text is compared.
            final ContactEntry lhoc = contactLookup.getContact(lho);
            final ContactEntry rhoc = contactLookup.getContact(rho);

            // contact is null
            if (lhoc == null && rhoc == null) {
                // 都是null，按照account自身排序
                return collator.compare(lho, rho);
            }
            if (lhoc == null && rhoc != null) {
                return 1;
            } else if (lhoc != null && rhoc == null) {
                return -1;
            }

            // contact != null, nickname is null
            final String nickl = lhoc.nickname;
            final String nickr = rhoc.nickname;

            final boolean nickIsNullL = TextUtils.isEmpty(nickl);
            final boolean nickIsNullR = TextUtils.isEmpty(nickr);

            if (nickIsNullL && nickIsNullR) {
                // contact != null, nickname is null, account sort
                return collator.compare(lho, rho);
            } else if (nickIsNullL && !nickIsNullR) {
                // contact != null, left nickname is null
                return 1;
            } else if (!nickIsNullL && nickIsNullR) {
                // contact != null, right nickname is null
                return -1;
            }

            // contact != null, nickname != null, nickname sort
            return collator.compare(nickl, nickr);
        }
    }
}
