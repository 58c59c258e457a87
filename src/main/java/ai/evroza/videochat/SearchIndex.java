/*
 * Matches a keyword against lower-cased name and id fields of the contacts given to
 * updateContactIds, and builds highlighted display text for a chosen match type. searchContacts
 * walks those ids, creates or refreshes a cached SearchItem for each from the contact store, and
 * tests the requested types in SEARCH_ORDER. It returns the ids in their original order, each
 * tagged with the type it matched. When a plain substring test on a name fails, the per-character
 * strings from CountryCodeResolver are matched by prefix, by initials or joined together.
 * highlightMatch and highlightName redo that search on one contact to locate the span to color,
 * while searchCache is accessed under its own lock.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.dalveno.library.entry.ContactEntry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SearchIndex {

    /**
     * Type codes that callers pass in types and that searchContacts stores as map values;
     * highlightMatch and highlightName take the same codes.
     */
    private static final int SEARCH_TYPE_NICK_NAME = 1;
    private static final int SEARCH_TYPE_REMARK_NAME = 2;
    private static final int SEARCH_TYPE_HID = 3;
    private static final int SEARCH_TYPE_DATA_FALLBACK_NAME = 4;
    private static final int SEARCH_TYPE_KEYWORD = 5;
    private static final int SEARCH_TYPE_YCID = 6;
    private static final int SEARCH_TYPE_PHONE_NO = 7;
    private static final int SEARCH_TYPE_ALIAS = 8;

    /**
     * One SearchItem per contact id, reused across searches; every read and write happens while
     * holding this map's lock.
     */
    private Map<String, SearchItem> searchCache = new HashMap<>();
    /**
     * Created lazily with the application context by searchContacts or findMatchRange before any
     * character lookup.
     */
    private CountryCodeResolver resolver;
    /**
     * Ids to search, in the order results are reported; swapped by updateContactIds.
     */
    private String[] contactIds;
    /**
     * Extra searchable text per account, filled only through setAliases.
     */
    private Map<String, String> aliases = new HashMap<>();

    /**
     * Priority order for requested types: a contact is tested type by type in this order and
     * reported under the first one it matches.
     */
    private final static int[] SEARCH_ORDER = new int[] {
            SEARCH_TYPE_KEYWORD,
            SEARCH_TYPE_REMARK_NAME,
            SEARCH_TYPE_DATA_FALLBACK_NAME,
            SEARCH_TYPE_NICK_NAME,
            SEARCH_TYPE_HID,
            SEARCH_TYPE_YCID,
            SEARCH_TYPE_PHONE_NO,
            SEARCH_TYPE_ALIAS
    };

    /**
     * Finds the contacts matching the keyword and maps each id to the search type it matched by.
     */
    public LinkedHashMap<String, Integer> searchContacts(String keyword, int... types) {
        LinkedHashMap<String, Integer> resultIds = new LinkedHashMap<>();
        // An empty keyword, no types, or no ids yet all give an empty map, never null.
        if (TextUtils.isEmpty(keyword) || types == null || types.length == 0) {
            return resultIds;
        }
        // A local reference keeps the whole loop on one array even if updateContactIds swaps the
        // field meanwhile.
        String[] contacts = contactIds;
        if (contacts == null) {
            return resultIds;
        }

        // Lower-cased with the default locale like every SearchItem field, so matching ignores
        // case.
        keyword = normalize(keyword);

        Set<String> allMatchIds = new HashSet<>();
        Set<String> remarkNameIds = new HashSet<>();
        Set<String> fallbackNameIds = new HashSet<>();
        Set<String> nickNameIds = new HashSet<>();
        Set<String> hidIds = new HashSet<>();
        Set<String> phoneNumIds = new HashSet<>();
        Set<String> ycidIds = new HashSet<>();
        Set<String> aliasIds = new HashSet<>();
        SearchItem searchItem;
        int len;
        boolean isExistInYC = false;

        if(types.length > 1) {
            // Sort the requested types by SEARCH_ORDER; the order position carries over between slots.
            int[] temp = new int[types.length];
            // orderIndex is not reset per slot, so each slot resumes after the previous hit; types
            // {7, 1} becomes {1, 7}, since 1 sits at order position 3 and 7 at 6. A duplicate or
            // unknown type leaves a trailing 0 that no branch handles.
            int orderIndex = 0;
            for(int i = 0; i < temp.length; i++) {
                while (orderIndex < SEARCH_ORDER.length) {
                    int aSEARCH_ORDER = SEARCH_ORDER[orderIndex];
                    orderIndex++;
                    boolean hasFind = false;

                    len = types.length;
                    for (int b = 0; b < len; b++) {
                        int type = types[b];
                        if (aSEARCH_ORDER == type) {
                            temp[i] = type;
                            hasFind = true;
                            break;
                        }
                    }
                    if(hasFind) {
                        break;
                    }
                }
            }
            types = temp;
        }

        // addPinyinMatch needs the resolver, so it is created before the loop.
        if (resolver == null) {
            resolver = CountryCodeResolver.create(AppContext.get());
        }

        synchronized (searchCache) {
            ContactStore contactStore = ServiceLocator.getContactManager();
            for (String contactId : contacts) {
                if (TextUtils.isEmpty(contactId)) {
                    continue;
                }

                searchItem = searchCache.get(contactId);
                // Ids the contact store does not know are skipped, and their cache entry is left
                // untouched.
                ContactEntry contactEntry = contactStore.getContact(contactId);
                if(contactEntry == null) {
                    continue;
                }
                // Only main contacts not flagged by IdUtils.isNumber809 that have a remote comment
                // or come from the Auto, Contact or PeerContact sources may match by HID or phone
                // number.
                isExistInYC = contactStore != null
                        && contactStore != null
                        && contactStore.isMainContact(contactEntry.account)
                        && !IdUtils.isNumber809(contactEntry.account)
                        && (contactStore.hasRemoteComment(contactEntry.account)
                            || TextUtils.equals(contactEntry.source, "Auto")
                            || TextUtils.equals(contactEntry.source, "Contact")
                            || TextUtils.equals(contactEntry.source, "PeerContact"));
                // Refreshing from the contact store here re-validates items that updateContactIds
                // cleared.
                if (searchItem == null) {
                    searchItem = new SearchItem(contactEntry);
                    searchCache.put(contactId, searchItem);
                } else {
                    searchItem.update(contactEntry);
                }

                if (!searchItem.valid) {
                    continue;
                }

                for (int searchType : types) {
                    if (!isExistInYC && (searchType == SEARCH_TYPE_HID || searchType == SEARCH_TYPE_PHONE_NO)) {
                        continue;
                    }

                    // Once the contact is in any of these sets, later types are not tried, which
                    // keeps it under its highest-priority match when types were sorted.
                    if (allMatchIds.contains(contactId)
                            || remarkNameIds.contains(contactId)
                            || fallbackNameIds.contains(contactId)
                            || nickNameIds.contains(contactId)
                            || hidIds.contains(contactId)
                            || ycidIds.contains(contactId)
                            || aliasIds.contains(contactId)) {
                        break;
                    }

                    // KEYWORD tries a substring of the full display name, then a prefix of the
                    // tag, then the character-string fallback on the full name.
                    if (searchType == SEARCH_TYPE_KEYWORD) {
                        if (!TextUtils.isEmpty(searchItem.fullName)
                                && searchItem.fullName.contains(keyword)) {
                            allMatchIds.add(contactId);
                        } else if (!TextUtils.isEmpty(searchItem.tag)
                                && searchItem.tag.startsWith(keyword)) {
                            allMatchIds.add(contactId);
                        } else if (!TextUtils.isEmpty(searchItem.fullName)) {
                            addPinyinMatch(keyword, searchType, allMatchIds, contactId, searchItem);
                        }
                    } else if (searchType == SEARCH_TYPE_REMARK_NAME) {
                        // REMARK_NAME, DATA_FALLBACK_NAME and YCID are plain substring tests on
                        // the stored customName, fallbackName and ycid copies.
                        if (!TextUtils.isEmpty(searchItem.remarkName)
                                && searchItem.remarkName.contains(keyword)) {
                            remarkNameIds.add(contactId);
                        }
                    } else if (searchType == SEARCH_TYPE_DATA_FALLBACK_NAME) {
                        if (!TextUtils.isEmpty(searchItem.alias)
                                && searchItem.alias.contains(keyword)) {
                            fallbackNameIds.add(contactId);
                        }
                    } else if (searchType == SEARCH_TYPE_NICK_NAME) {
                        // NICK_NAME falls back to character strings only when the name is
                        // non-empty and lacks the keyword as a substring.
                        if (!TextUtils.isEmpty(searchItem.nickName)) {
                            if (searchItem.nickName.contains(keyword)) {
                                nickNameIds.add(contactId);
                            } else {
                                addPinyinMatch(keyword, searchType, nickNameIds, contactId, searchItem);
                            }
                        }
                    } else if (searchType == SEARCH_TYPE_HID) {
                        // HID matches inside the international form of the account id, and only
                        // for contacts with a remote comment.
                        if (contactStore.hasRemoteComment(contactId)) {
                            if (!TextUtils.isEmpty(searchItem.getFullPinyin())) {
                                if (searchItem.getFullPinyin().contains(keyword)) {
                                    hidIds.add(contactId);
                                }
                            }
                        }
                    } else if (searchType == SEARCH_TYPE_YCID) {
                        if (!TextUtils.isEmpty(searchItem.label)
                                && searchItem.label.contains(keyword)) {
                            ycidIds.add(contactId);
                        }
                    } else if (searchType == SEARCH_TYPE_PHONE_NO) {
                        // Uses the same number text as HID, but any id accepted by one of these
                        // IdUtils checks is left out.
                        if (!TextUtils.isEmpty(searchItem.getFullPinyin()) && searchItem.getFullPinyin().contains(keyword)
                                && !IdUtils.isNumber802Or803(contactId)
                                && !IdUtils.isNumber803(contactId)
                                && !IdUtils.isNumber801(contactId)
                                && !IdUtils.isNumber809Strict(contactId)
                                && !IdUtils.isNumber809(contactId)) {
                            phoneNumIds.add(contactId);
                        }
                    } else if (searchType == SEARCH_TYPE_ALIAS && aliases != null) {
                        // Every alias whose value contains the keyword adds its key, whichever
                        // contact is current; the final pass keeps only keys that are in contacts.
                        for (Map.Entry<String, String> aliasEntry : aliases.entrySet()) {
                            if (aliasEntry.getValue().contains(keyword)) {
                                aliasIds.add(aliasEntry.getKey());
                            }
                        }
                    }
                }
            }
        }

        if (contacts != null) {
            boolean isEmptyAll = allMatchIds.isEmpty();
            boolean isEmptyRemark = remarkNameIds.isEmpty();
            boolean isEmptyFallback = fallbackNameIds.isEmpty();
            boolean isEmptyNick = nickNameIds.isEmpty();
            boolean isEmptyKey = hidIds.isEmpty();
            boolean isEmptyYC = ycidIds.isEmpty();
            boolean isEmptyPhone = phoneNumIds.isEmpty();
            boolean isEmptyAlias = aliasIds.isEmpty();
            if (isEmptyAll
                && isEmptyRemark
                && isEmptyFallback
                && isEmptyNick
                && isEmptyKey
                && isEmptyYC
                && isEmptyPhone
                && isEmptyAlias) {
                return resultIds;
            }
            // Walking contacts again, rather than the sets, keeps the LinkedHashMap in contact
            // order; the if-chain gives each id one type, checked in SEARCH_ORDER priority.
            for (String contactId : contacts) {
                if (!isEmptyAll && allMatchIds.contains(contactId)) {
                    resultIds.put(contactId, SEARCH_TYPE_KEYWORD);
                } else if (!isEmptyRemark && remarkNameIds.contains(contactId)) {
                    resultIds.put(contactId, SEARCH_TYPE_REMARK_NAME);
                } else if (!isEmptyFallback && fallbackNameIds.contains(contactId)) {
                    resultIds.put(contactId, SEARCH_TYPE_DATA_FALLBACK_NAME);
                } else if (!isEmptyNick && nickNameIds.contains(contactId)) {
                    resultIds.put(contactId, SEARCH_TYPE_NICK_NAME);
                } else if (!isEmptyKey && hidIds.contains(contactId)) {
                    resultIds.put(contactId, SEARCH_TYPE_HID);
                } else if (!isEmptyYC && ycidIds.contains(contactId)) {
                    resultIds.put(contactId, SEARCH_TYPE_YCID);
                } else if (!isEmptyPhone && phoneNumIds.contains(contactId)) {
                    resultIds.put(contactId, SEARCH_TYPE_PHONE_NO);
                } else if (!isEmptyAlias && aliasIds.contains(contactId)) {
                    resultIds.put(contactId, SEARCH_TYPE_ALIAS);
                }
            }
        }
        return resultIds;
    }

    /**
     * Fallback for KEYWORD and NICK_NAME: takes the first string resolver.getPinyin returns for
     * each character and matches if one of them starts with the keyword; otherwise the initials,
     * then the joined strings, must start with it. For strings "zhang" and "san", keyword "zs"
     * fails the per-character test and matches by initials, while "zhangs" fails initials "zs" and
     * matches the joined "zhangsan".
     */
    private void addPinyinMatch(String keyword, int searchType, Set<String> allMatchIds, String contactId, SearchItem searchItem) {
        char[] chars = null;
        if (searchType == SEARCH_TYPE_KEYWORD) {
            chars = searchItem.fullName.toCharArray();
        } else if (searchType == SEARCH_TYPE_NICK_NAME) {
            chars = searchItem.nickName.toCharArray();
        }
        if (chars == null) {
            return;
        }
        // One entry per character; characters without data stay null and are skipped when joining.
        String[] cache = new String[chars.length];

        boolean match = false;

        for (int index = 0; index < chars.length; index++) {
            char c = chars[index];
            String[] pinyins = resolver.getPinyin(c);
            if (pinyins == null || pinyins.length == 0) {
                Logger.info("wrong pinyin data: [" + c + "]" + new String(chars));
                continue;
            }
            cache[index] = pinyins[0];
            // The first hit ends the loop and leaves later slots empty, but the cache is only
            // joined when no hit occurred.
            if (cache[index] != null && cache[index].startsWith(keyword)) {
                allMatchIds.add(contactId);
                match = true;
                break;
            }
        }
        if (!match) {
            if (!matchPinyinPrefix(keyword, allMatchIds, contactId, cache, true)) {
                matchPinyinPrefix(keyword, allMatchIds, contactId, cache, false);
            }
        }
    }

    /**
     * Joins the first letter (a boxed Character appended as text) or the whole string of each
     * non-empty entry, and adds contactId when the result starts with the keyword.
     */
    private boolean matchPinyinPrefix(
            String keyword, Set<String> allMatchIds, String contactId, String[] cache, boolean onlyInitial) {
        boolean match = false;
        StringBuilder shortcutPinyinBuilder = new StringBuilder();
        for (String pinyin : cache) {
            if (!TextUtils.isEmpty(pinyin)) {
                Object shortcut = onlyInitial ? pinyin.charAt(0) : pinyin;
                shortcutPinyinBuilder.append(shortcut);
            }
        }
        String shortcutPinyin = shortcutPinyinBuilder.toString();
        if (shortcutPinyin.startsWith(keyword)) {
            allMatchIds.add(contactId);
            match = true;
        }
        return match;
    }

    /**
     * Builds the text shown for searchType with colorSpan over the part that matched, or returns
     * null when input is empty or no match is found. KEYWORD highlights within the masked display
     * name; other types show and highlight their own source field. For KEYWORD, NICK_NAME and
     * ALIAS a failed substring search falls back to findMatchRange.
     */
    public SpannableString highlightMatch(
            Context context, ContactEntry contactEntry, String keyword, int searchType,
            ForegroundColorSpan colorSpan) {
        if (contactEntry == null
            || TextUtils.isEmpty(contactEntry.account)
            || TextUtils.isEmpty(keyword)) {
            return null;
        }
        int matchStart = -1;
        // The span covers keyword.length() characters unless findMatchRange supplies a character
        // count instead.
        int matchLength = keyword.length();
        int matchEnd;
        String sourceMatch = null;
        String highlightPrefix = "";
        String allName = contactEntry.getMaskedDisplayName();
        if (SEARCH_TYPE_KEYWORD == searchType) {
            String matchName = normalize(allName);
            matchStart = matchName.indexOf(keyword);
            if (matchStart < 0) {
                MatchRange result = findMatchRange(keyword, searchType, matchName, contactEntry);
                if (result != null) {
                    matchStart = result.start;
                    matchLength = result.length;
                }
            }

        } else if (SEARCH_TYPE_NICK_NAME == searchType) {
            sourceMatch = contactEntry.name;
            highlightPrefix = "";
            String matchName = normalize(contactEntry.name);
            matchStart = matchName.indexOf(keyword);
            if (matchStart < 0) {
                MatchRange result = findMatchRange(keyword, searchType, matchName, contactEntry);
                if (result != null) {
                    matchStart = result.start;
                    matchLength = result.length;
                }
            }
        } else if (SEARCH_TYPE_REMARK_NAME == searchType) {
            highlightPrefix = "";
            sourceMatch = contactEntry.customName;
            matchStart = normalize(contactEntry.customName).indexOf(keyword);
        } else if (SEARCH_TYPE_DATA_FALLBACK_NAME == searchType) {
            highlightPrefix = "";
            sourceMatch = contactEntry.fallbackName;
            matchStart = normalize(contactEntry.fallbackName).indexOf(keyword);
        } else if (SEARCH_TYPE_HID == searchType) {
            highlightPrefix = "";
            sourceMatch = IdUtils.hidToInternationalNumber(contactEntry.account);
            matchStart = normalize(sourceMatch).indexOf(keyword);
        } else if (SEARCH_TYPE_YCID == searchType) {
            sourceMatch = contactEntry.ycid;
            highlightPrefix = "";
            matchStart = normalize(contactEntry.ycid).indexOf(keyword);
        } else if (SEARCH_TYPE_PHONE_NO == searchType) {
            sourceMatch = IdUtils.hidToInternationalNumber(contactEntry.account);
            highlightPrefix = "";
            matchStart = normalize(sourceMatch).indexOf(keyword);
        } else if (SEARCH_TYPE_ALIAS == searchType && aliases != null) {
            sourceMatch = aliases.get(contactEntry.account);
            highlightPrefix = "";
            String matchName = normalize(sourceMatch);
            matchStart = matchName.indexOf(keyword);
            if (matchStart < 0) {
                MatchRange result = findMatchRange(keyword, searchType, matchName, contactEntry);
                if (result != null) {
                    matchStart = result.start;
                    matchLength = result.length;
                }
            }
        }
        if (matchStart < 0) {
            return null;
        }
        String displayName;
        // A matched field replaces the display name as the text, and offsets found on its
        // lower-cased copy are applied to it; highlightPrefix is always empty here, so the shift
        // adds nothing.
        if (sourceMatch != null) {
            displayName = highlightPrefix + sourceMatch;
        } else {
            displayName = allName;
        }
        SpannableString spannableString = new SpannableString(displayName);
        if (sourceMatch != null) {
            matchStart += highlightPrefix.length();
        }
        // A range running past the text gets no span, but the plain text is still returned.
        if (matchStart >= 0 && matchLength > 0 && spannableString.length() >= matchStart + matchLength) {
            matchEnd = matchStart + matchLength;
            spannableString.setSpan(colorSpan, matchStart, matchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * Locates a keyword that does not occur literally in name. First, the first character whose
     * string starts with the keyword gives a one-character range. Otherwise start is 0 and the
     * length comes from computeMatchEnd, except for KEYWORD when the nickname does not start with
     * the keyword; then the keyword letters are matched against character initials. The result is
     * never null, and when nothing lines up its length is 0, so callers add no span.
     */
    private MatchRange findMatchRange(
            String keyword, int searchType, String name, ContactEntry contactEntry) {
        if (resolver == null) {
            resolver = CountryCodeResolver.create(AppContext.get());
        }

        char[] chars = name.toCharArray();
        String[] cache = new String[chars.length];
        MatchRange result = null;
        boolean matchAgain = false;
        for (int index = 0; index < chars.length; index++) {
            char c = chars[index];
            String[] pinyins = resolver.getPinyin(c);
            if (pinyins == null || pinyins.length == 0) {
                Logger.info("wrong pinyin data: [" + c + "]" + new String(chars));
                continue;
            }
            cache[index] = pinyins[0];
            if (cache[index] != null && cache[index].startsWith(keyword)) {
                result = new MatchRange();
                result.start = index;
                result.length = 1;
                matchAgain = true;
                break;
            }
        }
        if (!matchAgain) {
            result = new MatchRange();
            result.start = 0;
            if (searchType == SEARCH_TYPE_KEYWORD) {
                String data = normalize(contactEntry.nickname);
                int matchStart = -1;
                int matchEnd = 0;
                if (!TextUtils.isEmpty(data) && data.startsWith(keyword)) {
                    computeMatchEnd(keyword, result, cache);
                } else {
                    // Each non-null slot is compared with the remaining keyword letters; start is
                    // the first slot hit and length counts the hits. For "wang", "xiao", "ming"
                    // and keyword "xm", slot 1 hits 'x' and slot 2 hits 'm', giving start 1 and
                    // length 2.
                    char[] searchChars = TextUtils.isEmpty(keyword) ? new char[0] : keyword.toCharArray();
                    if (searchChars.length > 0) {
                        int startKeywordIndex = 0;
                        for (int index = 0; index < cache.length; index++) {
                            if (cache[index] == null) {
                                continue;
                            }
                            for (int i = startKeywordIndex; i < searchChars.length; i++) {
                                if (cache[index].startsWith(String.valueOf(searchChars[i]))) {
                                    if (matchStart < 0) {
                                        matchStart = index;
                                    }
                                    matchEnd++;
                                    startKeywordIndex++;
                                    break;
                                }
                            }
                        }
                        if (matchStart >= 0 && matchEnd > 0) {
                            result.start = matchStart;
                            result.length = matchEnd;
                        }
                    }
                }
            } else if (searchType == SEARCH_TYPE_NICK_NAME) {
                computeMatchEnd(keyword, result, cache);
            } else if (searchType == SEARCH_TYPE_ALIAS) {
                computeMatchEnd(keyword, result, cache);
            }
            return result;
        }
        return result;
    }

    /**
     * Joins the slots in order until the text starts with the keyword and sets length to the
     * number of slots used; start is left to the caller. For "zhang", "san" and "zhangs" the
     * length is 2; without a hit it stays unchanged.
     */
    private void computeMatchEnd(String keyword, MatchRange matchRange, String[] cache) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cache.length; i++) {
            sb.append(cache[i] == null ? "" : cache[i]);
            if (sb.toString().startsWith(keyword)) {
                matchRange.length = i + 1;
                break;
            }
        }
    }

    /**
     * Narrower form of highlightMatch: it handles only KEYWORD, on the masked display name, and
     * NICK_NAME, on the name field; any other type returns null since matchStart stays -1.
     */
    public SpannableString highlightName(
            Context context, ContactEntry contactEntry, String keyword, int searchType,
            ForegroundColorSpan colorSpan) {
        if (contactEntry == null
                || TextUtils.isEmpty(contactEntry.account)
                || TextUtils.isEmpty(keyword)) {
            return null;
        }
        int matchStart = -1;
        int matchLength = keyword.length();
        String sourceMatch = null;
        String displayName = contactEntry.getMaskedDisplayName();
        if (SEARCH_TYPE_KEYWORD == searchType) {
            String matchName = normalize(displayName);
            matchStart = matchName.indexOf(keyword);
            if (matchStart < 0) {
                MatchRange result = findMatchRange(keyword, searchType, matchName, contactEntry);
                if (result != null) {
                    matchStart = result.start;
                    matchLength = result.length;
                }
            }
        } else if (SEARCH_TYPE_NICK_NAME == searchType) {
            sourceMatch = contactEntry.name;
            String matchName = normalize(contactEntry.name);
            matchStart = matchName.indexOf(keyword);
            if (matchStart < 0) {
                MatchRange result = findMatchRange(keyword, searchType, matchName, contactEntry);
                if (result != null) {
                    matchStart = result.start;
                    matchLength = result.length;
                }
            }
        }
        if (matchStart < 0) {
            return null;
        }
        if (sourceMatch == null) {
            sourceMatch = displayName;
        }
        SpannableString spannableString = new SpannableString(sourceMatch);
        if (matchStart >= 0 && matchLength > 0 && spannableString.length() >= matchStart + matchLength) {
            spannableString.setSpan(colorSpan, matchStart, matchStart + matchLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * Clears each cached item's matching fields and marks it invalid, then swaps the ids, all
     * under the cache lock, so the next search rebuilds items from the contact store; entries for
     * dropped ids remain in the map.
     */
    public void updateContactIds(String[] contactIds) {
        synchronized (searchCache) {
            for (String key : searchCache.keySet()) {
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                SearchItem searchItem = searchCache.get(key);
                if (searchItem == null) {
                    continue;
                }
                searchItem.nickName = null;
                searchItem.remarkName = null;
                searchItem.alias = null;
                searchItem.fullName = null;
                searchItem.tag = null;
                searchItem.valid = false;
            }
            this.contactIds = contactIds;
        }
    }

    /**
     * Lower-cases with the default locale; null and empty strings come back as they are.
     */
    public static String normalize(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        return str.toLowerCase(Locale.getDefault());
    }

    /**
     * Copies the entries into the owned map instead of keeping the caller's; a null argument
     * leaves the current aliases in place.
     */
    public void setAliases(HashMap<String, String> aliases) {
        if (aliases == null || this.aliases == null) {
            return;
        }
        this.aliases.clear();
        for (Map.Entry<String, String> aliasEntry : aliases.entrySet()) {
            this.aliases.put(aliasEntry.getKey(), aliasEntry.getValue());
        }
    }

    /**
     * A character range in a name: start is an index, and length is a count that stays 0 when
     * nothing was found.
     */
    class MatchRange {
        public int start;
        public int length;

        private MatchRange() {
        }
    }

    /**
     * Lower-cased copies of one contact's fields: fullName from the masked display name, nickName
     * from name, remarkName from customName, alias from fallbackName, tag from nickname and label
     * from ycid.
     */
    class SearchItem {
        private String contactId;
        String nickName;
        String fullName;
        String remarkName;
        String alias;
        String label;
        String tag;
        private String fullPinyin;
        /**
         * False after updateContactIds or a null entry; searchContacts skips invalid items.
         */
        boolean valid;

        public SearchItem(ContactEntry contactEntry) {
            update(contactEntry);
        }

        /**
         * A null entry only marks the item invalid and leaves its fields as they were.
         */
        public void update(ContactEntry contactEntry) {
            if (contactEntry != null) {
                contactId = contactEntry.account;
                fullName = normalize(contactEntry.getMaskedDisplayName());
                remarkName = normalize(contactEntry.customName);
                nickName = normalize(contactEntry.name);
                alias = normalize(contactEntry.fallbackName);
                tag = normalize(contactEntry.nickname);
                label = normalize(contactEntry.ycid);
                valid = true;
            } else {
                valid = false;
            }
        }

        /**
         * Built lazily from the international form of contactId and kept; an empty result is
         * rebuilt on the next call.
         */
        public String getFullPinyin() {
            if (TextUtils.isEmpty(fullPinyin)) {
                String hid = IdUtils.hidToInternationalNumber(contactId);
                fullPinyin = normalize(hid);
            }
            return fullPinyin;
        }
    }
}
