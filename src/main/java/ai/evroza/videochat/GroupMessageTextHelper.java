/*
 * Builds the display text for group system events: join-verification requests and their replies,
 * transfers of group ownership, and coin donations between members. Each method decides whether
 * the current user is the actor, the target or a bystander and picks a matching string resource.
 * The names that fill it are resolved through ContactStore and ArrayUtils.maskContactName, or
 * taken from the event's memberNames map. groupNoticeText dispatches a holder by its name to the
 * owner-change text or the verification text. When an input is missing or no message fits the
 * case, each method returns an empty string rather than null.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.text.TextUtils;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.GroupMessageDonateEntry;
import com.dalveno.library.entry.GroupOwnerChangeEntry;
import com.dalveno.library.entry.GroupVerificationEntry;
import com.dalveno.library.entry.MessageEntry;

public class GroupMessageTextHelper {
    public GroupMessageTextHelper() {
    }

    /**
     * Checks first that it is running off the UI thread. A reply of -1, or a true
     * forceTryConvertStatusToText, selects the request text; any other reply selects the approval
     * or rejection text.
     */
    public static String verificationText(Context context, ContactStore cs, GroupVerificationEntry gve, boolean forceTryConvertStatusToText) {
        ThreadUtils.ensureNonUiThread();
        if(gve == null) {
            return "";
        } else if(gve.reply != -1 && !forceTryConvertStatusToText) {
            if(cs != null && context != null && !TextUtils.isEmpty(gve.verifier)) {
                AccountManager2 acnt = ServiceLocator.getAccountManager();
                boolean isVerifierSelf = ArrayUtils.isSameLogin(acnt.getLoginEntry(), gve.verifier);
                ContactEntry ce = cs.getContact(gve.verifier);
                String maskedName = ArrayUtils.maskContactName(gve.verifier, ce);
                if(gve.reply == 1) {
                    return isVerifierSelf?context.getString(R.string.a5b):context.getString(R.string.a3p, new Object[]{maskedName});
                } else if(gve.reply == 0) {
                    return isVerifierSelf?context.getString(R.string.a5c):context.getString(R.string.a3q, new Object[]{maskedName});
                }
            }
            // A reply other than 0 or 1, or a missing store, context or verifier, gives an empty
            // string.
            return "";
        } else {
            // The request's own message is used when present; only without it is a template filled
            // with the masked name of the account in gve.add.
            if(!TextUtils.isEmpty(gve.msg)) {
                return gve.msg;
            } else if(!TextUtils.isEmpty(gve.add) && cs != null && context != null) {
                ContactEntry ce2 = cs.getContact(gve.add);
                return context.getString(R.string.a57, new Object[]{ArrayUtils.maskContactName(gve.add, ce2)});
            } else {
                return "";
            }
        }
    }

    /**
     * Uses the same reply wording as verificationText, but decides "self" by comparing userId with
     * the verifier string instead of the login entry, and makes no thread check.
     */
    public static String verificationTextForUser(Context context, ContactStore cs, GroupVerificationEntry gve, String userId) {
        if(gve != null && userId != null) {
            // A pending request (reply -1) needs both the requester in add and the group in gid,
            // and it ignores gve.msg; both names are masked and placed into R.string.a5_.
            if(gve.reply == -1) {
                if(!TextUtils.isEmpty(gve.add) && !TextUtils.isEmpty(gve.gid) && cs != null && context != null) {
                    ContactEntry mailBoxEntry = cs.getContact(gve.add);
                    ContactEntry gidEntry = cs.getContact(gve.gid);
                    return context.getString(R.string.a5_, new Object[]{ArrayUtils.maskContactName(gve.add, mailBoxEntry), ArrayUtils.maskContactName(gve.gid, gidEntry)});
                } else {
                    return "";
                }
            } else if(cs != null && context != null && !TextUtils.isEmpty(gve.verifier)) {
                boolean isVerifierSelf = userId.equals(gve.verifier);
                ContactEntry ce = cs.getContact(gve.verifier);
                String maskedName = ArrayUtils.maskContactName(gve.verifier, ce);
                if(gve.reply == 1) {
                    return isVerifierSelf?context.getString(R.string.a5b):context.getString(R.string.a3p, new Object[]{maskedName});
                } else {
                    // Reply values other than 0 and 1 produce an empty string.
                    return gve.reply == 0?(isVerifierSelf?context.getString(R.string.a5c):context.getString(R.string.a3q, new Object[]{maskedName})):"";
                }
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * The holder's name selects the payload type: "GroupOwnerChange" means a
     * GroupOwnerChangeEntry, and an empty name means a GroupVerificationEntry, which is passed on
     * to verificationTextForUser.
     */
    public static String groupNoticeText(Context context, ContactStore cs, ExternalizableHolder notice, String userId) {
        if(notice != null && userId != null) {
            if(notice.name.equals("GroupOwnerChange")) {
                GroupOwnerChangeEntry ownerChange = (GroupOwnerChangeEntry)notice.payload;
                if(!TextUtils.isEmpty(ownerChange.newOwner) && !TextUtils.isEmpty(ownerChange.preOwner)) {
                    // Only the new owner sees the previous owner named, and only the previous
                    // owner sees the new owner named; any other user falls through to an empty
                    // string.
                    if(userId.equals(ownerChange.newOwner)) {
                        ContactEntry preOwnerEntry = cs.getContact(ownerChange.preOwner);
                        // These strings come from the application context, not from the context
                        // argument.
                        return DalvenoApplication.getContext().getString(R.string.a4t, new Object[]{ArrayUtils.maskContactName(ownerChange.preOwner, preOwnerEntry)});
                    } else if(userId.equals(ownerChange.preOwner)) {
                        ContactEntry newOwnerEntry = cs.getContact(ownerChange.newOwner);
                        return DalvenoApplication.getContext().getString(R.string.a4r, new Object[]{ArrayUtils.maskContactName(ownerChange.newOwner, newOwnerEntry)});
                    }
                }
            } else if(TextUtils.isEmpty(notice.name)) {
                return verificationTextForUser(context, cs, (GroupVerificationEntry)notice.payload, userId);
            }

            return "";
        } else {
            return "";
        }
    }

    /**
     * Uses the explicit ownerChange entry when one is present. Otherwise it reads the change from
     * operatorHid and memberNames, treating the operator as the previous owner and a listed member
     * as the new one.
     */
    public static String groupOwnerChangeText(ContactStore cs, MessageEntry me, String userId) {
        if(me != null && userId != null) {
            if(me.groupEvent.ownerChange == null) {
                if(!TextUtils.isEmpty(me.groupEvent.operatorHid) && me.groupEvent.memberNames.size() != 0) {
                    // A user listed in memberNames is the new owner, so the text names the
                    // operator as the previous owner.
                    if(me.groupEvent.memberNames.containsKey(userId)) {
                        ContactEntry operatorEntry = cs.getContact(me.groupEvent.operatorHid);
                        return DalvenoApplication.getContext().getString(R.string.a4t, new Object[]{ArrayUtils.maskContactName(me.groupEvent.operatorHid, operatorEntry)});
                    } else if(userId.equals(me.groupEvent.operatorHid)) {
                        // The operator sees the new owner's name; when memberNames holds several
                        // keys, the first one in the key set's iteration order is used.
                        String[] memberHids = new String[me.groupEvent.memberNames.size()];
                        me.groupEvent.memberNames.keySet().toArray(memberHids);
                        ContactEntry memberEntry = cs.getContact(memberHids[0]);
                        return DalvenoApplication.getContext().getString(R.string.a4r, new Object[]{ArrayUtils.maskContactName(memberHids[0], memberEntry)});
                    } else {
                        return "";
                    }
                } else {
                    return "";
                }
            } else {
                // This branch produces the same results as the owner-change case in
                // groupNoticeText.
                GroupOwnerChangeEntry ownerChange = me.groupEvent.ownerChange;
                if(!TextUtils.isEmpty(ownerChange.newOwner) && !TextUtils.isEmpty(ownerChange.preOwner)) {
                    if(userId.equals(ownerChange.newOwner)) {
                        ContactEntry preOwnerEntry = cs.getContact(ownerChange.preOwner);
                        return DalvenoApplication.getContext().getString(R.string.a4t, new Object[]{ArrayUtils.maskContactName(ownerChange.preOwner, preOwnerEntry)});
                    } else if (userId.equals(ownerChange.preOwner)) {
                        ContactEntry newOwnerEntry = cs.getContact(ownerChange.newOwner);
                        return DalvenoApplication.getContext().getString(R.string.a4r, new Object[]{ArrayUtils.maskContactName(ownerChange.newOwner, newOwnerEntry)});
                    }
                }

                return "";
            }
        } else {
            return "";
        }
    }

    public static String donateText(Context context, ContactStore cs, MessageEntry me, String userId) {
        if(me == null) {
            return "";
        } else {
            String retString = "";
            GroupMessageDonateEntry donateEntry = me.groupEvent.donate;
            if(donateEntry != null) {
                // The amount text stays empty unless the wallet manager exists and returns a
                // precision for the coin's symbol, so a message can show no amount.
                String maxFractionDigit = "";
                DonateConfig walletManager = ServiceLocator.getWalletManager();
                if(walletManager != null) {
                    Integer maxFractionDigitInteger = walletManager.getCoinPrecision(donateEntry.symbol);
                    if(null != maxFractionDigitInteger) {
                        maxFractionDigit = DecimalUtils.formatScaled(donateEntry.amount, maxFractionDigitInteger);
                        // Commas from formatScaled are removed, so "1,234.5" would become
                        // "1234.5".
                        maxFractionDigit = maxFractionDigit.replace(",", "");
                    }
                }

                // The sender sees the recipient's name, the recipient sees the sender's name, and
                // anyone else sees both. A name missing from memberNames leaves the result empty.
                if(donateEntry.from.equals(userId)) {
                    String toWhom = me.groupEvent.memberNames.get(donateEntry.to);
                    if(toWhom != null) {
                        retString = context.getString(R.string.i9, new Object[]{toWhom, maxFractionDigit, donateEntry.symbol});
                    }
                } else if(donateEntry.to.equals(userId)) {
                    String fromWhom = me.groupEvent.memberNames.get(donateEntry.from);
                    if(fromWhom != null) {
                        retString = context.getString(R.string.i8, new Object[]{fromWhom, maxFractionDigit, donateEntry.symbol});
                    }
                } else {
                    String from4Display = me.groupEvent.memberNames.get(donateEntry.from);
                    String to4Display = me.groupEvent.memberNames.get(donateEntry.to);
                    if(from4Display != null && to4Display != null) {
                        retString = context.getString(R.string.i7, new Object[]{from4Display, to4Display, maxFractionDigit, donateEntry.symbol});
                    }
                }
            }

            return retString;
        }
    }
}
