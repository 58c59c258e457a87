/*
 * Holds one search hit as a type code plus a BaseItem subclass for that kind of hit, and supplies
 * the ordering used to sort hits. Group and contact items score their tag strings: parseTags
 * splits a string into groups of four integers, and computeScore counts the distinct first values.
 * Contact items also resolve a display name, falling back from remark and alias to the contact
 * manager.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.entry.ContactEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Orders entries by name: type 11 by NameItem.name, type 1 by display name, both lowercased. Entries
 * without data come first, other entries are grouped by type, and missing names sort before present
 * ones; a stable sort keeps entries that compare as 0 in their original order.
 */
public class FtsSearchEntry implements Comparable {

    public int type;
    public BaseItem data;

    @Override
    public int compareTo(Object another) {
        // Casts without a check, so comparing with an object of any other class throws
        // ClassCastException.
        return compareItems((FtsSearchEntry) another);
    }

    public int compareItems(final FtsSearchEntry o) {
        // Entries without data sort before entries with data.
        if (o.data == null || data == null) {
            // When both lack data, Boolean.compare(false, false) gives 0.
            return Boolean.compare(data != null, o.data != null);
        }
        if (type != o.type) {
            // Different types order by type number alone, e.g. a type 1 entry comes before a type
            // 11 entry whatever their names.
            return Integer.compare(type, o.type);
        }
        if (type == o.type && type == 11) {
            NameItem thisItem = (NameItem) data;
            NameItem otherItem = (NameItem) o.data;
            if (thisItem.name != null && otherItem.name != null) {
                // Lowercases with the default locale before comparing, so "alice" and "Bob"
                // compare as "alice" < "bob".
                return thisItem.name.toLowerCase().compareTo(otherItem.name.toLowerCase());
            }
            // With one name null, e.g. null against "bob", Boolean.compare(false, true) is -1 and
            // the null sorts first; two nulls give 0.
            return Boolean.compare(thisItem.name != null, otherItem.name != null);
        }

        if (type == o.type && type == 1) {
            ContactItem thisItem = (ContactItem) data;
            ContactItem anotherItem = (ContactItem) o.data;

            String thisName = "";
            String otherName = "";
            if (thisItem != null) {
                thisName = thisItem.displayName();
            }
            if (anotherItem != null) {
                otherName = anotherItem.displayName();
            }
            // Each type 1 comparison calls displayName on both items, which may query the contact
            // manager.
            if (!TextUtils.isEmpty(thisName) && !TextUtils.isEmpty(otherName)) {
                return thisName.toLowerCase().compareTo(otherName.toLowerCase());
            }
            return Boolean.compare(!TextUtils.isEmpty(thisName), !TextUtils.isEmpty(otherName));
        }

        // Same-type entries of any type other than 1 and 11 compare as 0.
        return 0;
    }

    /**
     * Common fields for every item kind; tags is the string the score methods parse.
     */
    public static abstract class BaseItem {
        public long id;
        public String contactId;
        @Deprecated
        public String tags;
        public long timestamp;

        /**
         * Returns null for null or empty input or when splitIntoGroups yields nothing; otherwise
         * it returns one parseFourInts result per group.
         */
        protected List<Integer[]> parseTags(String tags) {
            if (TextUtils.isEmpty(tags)) {
                return null;
            }
            List<String> strings = SearchTextUtils.splitIntoGroups(tags);
            if (strings != null && !strings.isEmpty()) {
                List<Integer[]> list = new ArrayList<>();
                for (String s : strings) {
                    list.add(SearchTextUtils.parseFourInts(s));
                }
                return list;
            }
            return null;
        }
    }

    public static class MessageItem extends BaseItem {
        public String title;
        public String content;
        public boolean recalled = false;
    }

    public static class AliasItem extends BaseItem {
        public String alias;
    }

    public static class ConvItem extends BaseItem {
        public String convName;
    }

    public static class GroupItem extends BaseItem {
        public String groupId;
        public String groupName;
        public int memberCount;

        /**
         * Counts each distinct first value once: groups starting with 3, 3 and 4 give {3, 4} and a
         * score of 1 + 2 = 3, so the range is 0 to 3.
         */
        public int computeScore() {
            int score = 0;
            if (!TextUtils.isEmpty(tags)) {
                List<Integer[]> tagsIntList = parseTags(tags);
                if (tagsIntList == null) {
                    tagsIntList = new ArrayList<>();
                }
                Set otherTagsSet = new HashSet<>();
                for (Integer[] values : tagsIntList) {
                    otherTagsSet.add(values[0]);
                }
                for (Object i : otherTagsSet) {
                    if (((Integer) i) == 3) {
                        score += 1;
                    } else if (((Integer) i) == 4) {
                        score += 2;
                    }
                }
            }
            return score;
        }
    }

    public static class NameItem extends BaseItem {
        public String name;
    }

    public static class ContactItem extends BaseItem {
        @Deprecated
        public String legacyTags;
        public String alias;
        public String nickname;
        public String remark;
        public String note;

        /**
         * Same tag scoring as GroupItem, plus legacyTags weighted four times higher (3 adds 4, 4
         * adds 8), so scores range from 0 to 15.
         */
        public int computeScore() {
            int score = 0;
            if (!TextUtils.isEmpty(tags)) {
                List<Integer[]> tagsIntList = parseTags(tags);
                if (tagsIntList == null) {
                    tagsIntList = new ArrayList<>();
                }
                Set otherTagsSet = new HashSet<>();
                for (Integer[] values : tagsIntList) {
                    otherTagsSet.add(values[0]);
                }
                for (Object i : otherTagsSet) {
                    if (((Integer) i) == 3) {
                        score += 1;
                    } else if (((Integer) i) == 4) {
                        score += 2;
                    }
                }
            }
            if (!TextUtils.isEmpty(legacyTags)) {
                if (!TextUtils.isEmpty(legacyTags)) {
                    List<Integer[]> tagsIntList2 = parseTags(legacyTags);
                    if (tagsIntList2 == null) {
                        tagsIntList2 = new ArrayList<>();
                    }
                    Set tags1Set = new HashSet<>();
                    Set set0 = tags1Set;
                    for (Integer[] values0 : tagsIntList2) {
                        set0.add(values0[0]);
                    }
                    for (Object i : tags1Set) {
                        if (((Integer) i) == 3) {
                            score += 4;
                        } else if (((Integer) i) == 4) {
                            score += 8;
                        }
                    }
                }
            }
            return score;
        }

        /**
         * Prefers remark, then alias; otherwise asks the contact manager, trying getContactDirect
         * before getContact, and returns "" when neither finds the contact.
         */
        public String displayName() {
            if (!TextUtils.isEmpty(remark)) {
                return remark;
            }
            if (!TextUtils.isEmpty(alias)) {
                return alias;
            }

            ContactManager manager = ServiceLocator.getContactManager();
            ContactEntry entry = manager.getContactDirect(contactId);
            if (entry == null) {
                entry = manager.getContact(contactId);
            }

            return entry != null ? entry.getMaskedDisplayName() : "";
        }
    }
}
