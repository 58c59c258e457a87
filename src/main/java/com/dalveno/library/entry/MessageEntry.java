/*
 * Holds one chat message in memory and converts it between three forms: a versioned binary stream
 * through Externalizable, the JSON wire form through fromJson and toJson, and an independent copy
 * through deepCopy. The type code, looked up from the MIME type by getTypeForMime, decides which
 * payload object is filled. readExtra and writeExtra switch on that code to read or write the
 * payload after the common header, timing and flag fields. The writer always emits version 46 with
 * every streamed field, while the reader gates each field on the stored version and fills defaults
 * for older streams, so both sides must keep one field order. The nested call-log, group-event,
 * media and mention classes carry their own readFrom/writeTo pairs that follow the same version
 * rule.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.CursorUtils;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.PhoneNumberHelper;
import ai.evroza.videochat.VersionGuard;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Externalizable needs a public no-argument constructor to rebuild an instance before readExternal
 * runs; this class relies on the implicit one, and deepCopy and fromJson also start from it.
 */
@SuppressWarnings("WeakerAccess")
public class MessageEntry implements Externalizable {

    /**
     * Default type, and also the value readExtra and fromJson fall back to when a payload fails to
     * load or parse. getTypeForMime returns the same -1 for a MIME type it cannot place. fromJson
     * drops an unknown entry whose JSON carries si equal to 1.
     */
    public static final int TYPE_UNKNOWN = -1;

    /**
     * The four call codes have no MIME mapping, so fromJson never yields them. All four share the
     * callLog payload in both stream switches, and isCallLog and isContentMessage treat them as
     * one group.
     */
    public static final int TYPE_VOICE_CALL = 1;
    public static final int TYPE_VIDEO_CALL = 2;
    public static final int TYPE_VOICE_CALLED = 3;
    public static final int TYPE_VIDEO_CALLED = 4;

    /**
     * Code 7 has no constant, yet readExtra and writeExtra both accept it as a type with no
     * payload, next to TYPE_ADPLACEHOLDER.
     */
    public static final int TYPE_PLAIN = 5;
    public static final int TYPE_CONTENT_IMAGE = 6;
    public static final int TYPE_DOODLE = 8;
    /**
     * Has no MIME mapping either; its stream payload is groupEvent, and toJson gives it the same
     * hypertext-based meta as the default branch.
     */
    public static final int TYPE_SYSTEM_EVENT = 9;
    public static final int TYPE_VCARD = 10;
    public static final int TYPE_RICH_URL = 11;
    public static final int TYPE_ALARM = 12;
    public static final int TYPE_INFORMER = 13;
    public static final int TYPE_ABSTRACT = 14;
    public static final int TYPE_STICKER = 15;
    public static final int TYPE_CMD = 16;
    public static final int TYPE_ADPLACEHOLDER = 17;
    /**
     * Receipt and withdraw entries come from fromJson, which copies origUUID, and for receipts the
     * receipt type, into extraData. writeExtra's payload switch has no case for these two codes,
     * so they reach its default branch.
     */
    public static final int TYPE_RECEIPT = 18;
    public static final int TYPE_WITHDRAW = 19;
    public static final int TYPE_AUDIO_NOTE = 20;
    public static final int TYPE_ENCHANTMENT_ACTION = 21;
    public static final int TYPE_VIDEO = 22;
    public static final int TYPE_NEWS = 23;
    public static final int TYPE_NAMECARD = 24;
    public static final int TYPE_CONTENT_RICHFUN = 25;
    public static final int TYPE_LOCATION = 26;
    public static final int TYPE_ELIMINATE = 27;
    public static final int TYPE_REDENVELOP = 28;
    public static final int TYPE_TRANSFER = 29;
    public static final int TYPE_FILE_META = 30;

    public static final int TYPE_WALLET_BALANCE_CHANGE = 31;

    public static final int TYPE_CONTRACT = 32;
    public static final int TYPE_ARBITRATE = 33;

    public static final int TYPE_WALLET_DEPOSIT_CHANGE = 34;

    /**
     * Contract and contract-event entries share the otcContract payload in both stream switches
     * and in fromJson. toJson builds meta only for TYPE_OTC_CONTRACT; the event code falls into
     * toJson's default branch.
     */
    public static final int TYPE_OTC_CONTRACT = 35;

    public static final int TYPE_OTC_CONTRACT_EVENT = 36;

    public static final int TYPE_OTC_ORDER = 37;
    public static final int TYPE_OTC_ARBITRATE = 38;

    /**
     * Receipt kinds are distinct powers of two, but buildReceiptMessage switches on one value at a
     * time. A combined value such as 5 (delivered plus read) matches no case, so that method logs
     * it and returns null.
     */
    public static final int RECEIPT_DELIVERED = 1;
    public static final int RECEIPT_SHOWN = 2;
    public static final int RECEIPT_READ = 4;
    public static final int RECEIPT_READ_UI = 8;
    public static final int RECEIPT_DESTRUCTOR = 16;
    public static final int RECEIPT_WITHDRAW = 32;
    public static final int RECEIPT_EXPIRED = 64;
    public static final int RECEIPT_FORWARD = 128;

    /**
     * Exact MIME string to type code. getTypeForMime reads it and falls back to a major-type check
     * on a miss. Keys are case-sensitive, so "IMAGE/PNG" misses here and is then caught by that
     * fallback.
     */
    static final HashMap<String, Integer> typeByMimeType = new HashMap<>();

    static {
        // Fills the map under the same lock that getTypeForMime takes for reads, so any later
        // writer that also locks on the map is ordered with lookups.
        synchronized (typeByMimeType) {
            typeByMimeType.put("text/plain", TYPE_PLAIN);
            typeByMimeType.put("audio/voice-msg", TYPE_AUDIO_NOTE);
            typeByMimeType.put("application/doodle", TYPE_DOODLE);
            typeByMimeType.put("text/vcard", TYPE_VCARD);
            typeByMimeType.put("text/richurl-x", TYPE_RICH_URL);
            // Two MIME strings map to TYPE_RICH_URL, so the code alone cannot recover the MIME
            // text; toJson writes the stored mimeType field instead of deriving one.
            typeByMimeType.put("text/richurl", TYPE_RICH_URL);
            typeByMimeType.put("application/alarm", TYPE_ALARM);
            typeByMimeType.put("text/informer", TYPE_INFORMER);
            typeByMimeType.put("text/abstract", TYPE_ABSTRACT);
            typeByMimeType.put("application/sticker", TYPE_STICKER);
            // Only these five image subtypes are listed; any other "image/..." string still maps
            // to TYPE_CONTENT_IMAGE through the fallback in getTypeForMime.
            typeByMimeType.put("image/gif", TYPE_CONTENT_IMAGE);
            typeByMimeType.put("image/jpg", TYPE_CONTENT_IMAGE);
            typeByMimeType.put("image/jpeg", TYPE_CONTENT_IMAGE);
            typeByMimeType.put("image/png", TYPE_CONTENT_IMAGE);
            typeByMimeType.put("image/webp", TYPE_CONTENT_IMAGE);
            typeByMimeType.put("application/cmd", TYPE_CMD);
            typeByMimeType.put("application/adplaceholder", TYPE_ADPLACEHOLDER);
            typeByMimeType.put("application/receipt", TYPE_RECEIPT);
            typeByMimeType.put("application/withdraw", TYPE_WITHDRAW);
            typeByMimeType.put("application/enchantmentAction", TYPE_ENCHANTMENT_ACTION);
            // Exact, case-sensitive key; any other "video/..." string reaches TYPE_VIDEO through
            // the fallback.
            typeByMimeType.put("video/MP2T", TYPE_VIDEO);
            typeByMimeType.put("application/news", TYPE_NEWS);
            typeByMimeType.put("text/namecard", TYPE_NAMECARD);
            typeByMimeType.put("application/richfun", TYPE_CONTENT_RICHFUN);
            typeByMimeType.put("application/location", TYPE_LOCATION);
            typeByMimeType.put("application/redenvelope", TYPE_REDENVELOP);
            typeByMimeType.put("application/transfer", TYPE_TRANSFER);
            typeByMimeType.put("application/eliminate", TYPE_ELIMINATE);
            typeByMimeType.put("x-filetransfer/octet-stream", TYPE_FILE_META);
            typeByMimeType.put("application/balance-change", TYPE_WALLET_BALANCE_CHANGE);
            typeByMimeType.put("application/yeecontract", TYPE_CONTRACT);
            typeByMimeType.put("application/yeearbitration", TYPE_ARBITRATE);
            typeByMimeType.put("application/deposit-change", TYPE_WALLET_DEPOSIT_CHANGE);
            typeByMimeType.put("application/otc-contract", TYPE_OTC_CONTRACT);
            typeByMimeType.put("application/otc-contract-event", TYPE_OTC_CONTRACT_EVENT);
            typeByMimeType.put("application/otc-order", TYPE_OTC_ORDER);
            typeByMimeType.put("application/arbitration", TYPE_OTC_ARBITRATE);
        }
    }

    /**
     * Unlike the other identity strings this starts as null. writeExternal writes it before its
     * try block, and writeUTF throws on null, so it must be set before streaming. Version-1
     * streams also use it as the fallback senderHid.
     */
    public String senderId;
    /**
     * Base for the receipt and withdraw identifiers built in buildReceiptMessage and
     * buildWithdrawMessage, and sent as origUUID in their meta.
     */
    public String uuid = "";
    public String recipientHid = "";
    public String conversationId = "";
    /**
     * isOutgoing counts only the values 1 and 4 as outgoing; the default -1 is neither.
     */
    public int direction = -1;
    /**
     * Selects the payload read and written by readExtra and writeExtra, and the meta built by
     * toJson. Stream and JSON loaders may reset it to TYPE_UNKNOWN when a payload fails.
     */
    public int type = TYPE_UNKNOWN;
    /**
     * fromJson prefers the server time "stime" over "ctime"; toJson writes it back only as
     * "ctime". deepCopy resets it to -1.
     */
    public long timestamp = -1;
    /**
     * fromJson takes this from meta "duration" (-1 when absent) for the shared branch; toJson
     * writes it back only when hypertext.codec is non-empty.
     */
    public long duration = -1;
    public String senderHid = "";
    public String mimeType = "";
    /**
     * fromJson stores the full incoming JSON text here. Older streams and some fallbacks reparse
     * it for rich URLs and commands.
     */
    public String originalJson = "";
    public String body = "";
    /**
     * Raw text of the JSON "meta" value, whether that was an object, an array or a string. toJson
     * reparses it as an object for plain messages, and the stream fallbacks rebuild the abstract
     * and sticker entries from it.
     */
    public String metaJson = "";
    /**
     * Streams older than version 12 load this as 2, and deepCopy sets it to 1.
     */
    public int subType = -1;
    public long flags = 0;
    public boolean donatedByMyself;//是否是当前用户捐赠的消息
    /**
     * These three times are private, with no accessor here. They are kept only so they survive a
     * stream round trip; streams older than 13, 14 and 17 load them as 0.
     */
    private long readTimeMs = -1;
    private long deliverTimeMs = -1;
    private long serverTimeMs = -1;
    public boolean notifyFlag = false;
    public int hasAd = 0;
    /**
     * Starts at 1, but fromJson sets it from "receipt" (0 when absent) and streams older than 28
     * load 0. toJson omits it only when it is 0, so a freshly built entry serializes "receipt":1.
     */
    public long receiptTime = 1;

    /**
     * Delivery timeline, streamed from version 28. deepCopy resets each of these to -1. Older
     * streams take sendStartTime from serverTimeMs and leave the rest at -1.
     */
    public long sendStartTime = -1;
    public long sendEndTime = -1;
    public long deliverStartTime = -1;
    public long deliverEndTime = -1;
    public long readStartTime = -1;
    public long readEndTime = -1;
    public long expireTime = -1;

    /**
     * Only a stored flag, streamed from version 29. hasEliminate, further down, is the flag that
     * decides whether an EliminateEntry is streamed.
     */
    public boolean hasEliminateFlag = false;
    public long recallTime = -1;
    public boolean hasUnknownFlag = false;
    /**
     * These three payload holders are final and always present. readFrom overwrites them in place,
     * except that group-event member names are added to rather than replaced.
     */
    public final CallLogEntry callLog = new CallLogEntry();
    public final HypertextEntry hypertext = new HypertextEntry();
    public final GroupEventEntry groupEvent = new GroupEventEntry();
    /**
     * Null until a rich-URL payload loads. writeExtra skips null slots when writing, and
     * hasRichUrls needs at least one slot.
     */
    public RichUrlEntry[] richUrls = null;
    public VCardEntry vCard = null;
    public AlarmEntry alarm = null;
    public InformerEntry informer = null;
    public TextAbstractEntry textAbstract = null;
    public StickerEntry sticker = null;
    public CmdEntry cmd = null;
    public VoiceEntry voice = null;
    public GiftNotiEntry giftNotice = null;
    public VideoEntry video = null;
    public NewsEntry news = null;
    public NameCardEntry nameCard = null;
    public RichFunEntry richFun = null;
    public LocationEntry location = null;
    public FileMessageMetaEntry fileMeta = null;
    /**
     * Only plain and rich-URL messages fill this. A stream count of zero or less and an empty JSON
     * "ref" array both leave it null, not empty.
     */
    public List<MentionEntry> mentions = null;

    /**
     * When true, an EliminateEntry is streamed before the type payload whatever the type. Writing
     * with this set and eliminate null throws inside writeExtra.
     */
    public boolean hasEliminate = false;
    public EliminateEntry eliminate = null;

    public RedPackageEntry redPackage = null;
    public TransferEntry transfer = null;

    public WalletBalanceChangeEntry walletBalanceChange = null;
    public ContractEntry contract = null;
    public ArbitrateMsgEntry arbitrate = null;
    public WalletDepositChangeEntry walletDepositChange = null;
    public OtcContractEntry otcContract = null;
    public OTCMsgOrderEntry otcOrder = null;
    public OTCMsgArbitrateEntry otcArbitrate = null;

    /**
     * Set only by fromJson for receipt and withdraw entries and never streamed, so a stream round
     * trip or deepCopy drops it.
     */
    public HashMap<String, Object> extraData = null;

    /**
     * Streamed from version 43. A null map and an empty map both write a count of 0, and the
     * reader turns 0 back into null, so an empty map round trips as null.
     */
    public HashMap<String, String> extraProperties;//额外的属性
    /**
     * Streamed from version 46. Older streams leave the value the instance already had, which is
     * -1 for a fresh entry.
     */
    public int extraFlags = -1;

    /**
     * Payload of TYPE_SYSTEM_EVENT. readFrom tolerates failures in its optional sub-entries and
     * late fields by logging and using defaults, while writeTo always writes the newest layout.
     */
    public static class GroupEventEntry {
        public String operatorHid = "";
        public String peerHid = "";
        public String groupId = "";
        /**
         * Insertion order is kept, so writeTo emits the pairs in the order they were first added.
         */
        public LinkedHashMap<String, String> memberNames = new LinkedHashMap<>();
        public int noticeType = 0;
        public int joinType = 0;
        public String inviteText = "";
        public int memberCount = 0;
        public int adminCount = 0;
        public boolean hasVerification = false;
        /**
         * Present in the stream only when hasVerification is set; writeTo derives that flag from
         * this field being non-null.
         */
        public GroupVerificationEntry verificationEntry;

        public String eventType = "";
        public String action = "";
        public String contractId = "";
        public String contractToken = "";
        public String extra = "";
        public String state = "";

        public String ownerAccount = "";
        public String mediatorAccount = "";
        public String partyA = "";
        public String peerName = "";
        public String partyB = "";
        public String buyerAccount = "";
        public String sellerAccount = "";
        public String status = "";
        public String firstPartyPeerId = "";
        public String arbitratorPeerId = "";
        public boolean hasNotice = false;
        /**
         * Same pairing as verificationEntry: hasNotice in the stream says whether this follows.
         */
        public GroupOwnerChangeEntry ownerChange;

        public int noticeCode = 0;
        public String secondArbitratorPeerId = "";

        public boolean hasDonate = false;
        public GroupMessageDonateEntry donate;

        /**
         * Streamed from version 44; older streams and read failures load 0.
         */
        public long timestampA;
        public long timestampB;

        // Not part of the stream: set and read only while the entry is in memory.
        public String relatedToken = "";
        /**
         * Like relatedToken, this is absent from readFrom and writeTo, so an entry rebuilt by
         * deepCopy gets "" here.
         */
        public String appealToken = "";

        /**
         * memberNames is added to, not cleared, so entries already present stay. A repeated key
         * keeps its first position in the LinkedHashMap but takes the later value. A count of zero
         * or less reads no pairs.
         */
        public void readFrom(ObjectInput input, int ver) throws IOException {
            operatorHid = input.readUTF();
            peerHid = input.readUTF();
            groupId = input.readUTF();
            // The pair count comes straight from the stream and bounds the loop below; a count of
            // zero or less reads no pairs.
            int totalInfo = input.readInt();
            for (int i = 0; i < totalInfo; i++) {
                String theKey = input.readUTF();
                String theValue = input.readUTF();
                memberNames.put(theKey, theValue);
            }
            noticeType = input.readInt();
            joinType = input.readInt();
            // Invite text exists in versions 5 to 11 and from 17 on. For example version 10 reads
            // it, version 14 sets "", and version 17 reads it again.
            if ((ver >= 5 && ver < 12) || (ver >= 17)) {
                inviteText = input.readUTF();
            } else {
                inviteText = "";
            }
            if (ver >= 24) {
                memberCount = input.readInt();
                adminCount = input.readInt();
            } else {
                memberCount = 0;
                adminCount = 0;
            }
            // From version 38 a boolean says whether a verification entry follows. A failed read
            // is logged and treated as false, and reading goes on with the next field.
            if(ver >= 38) {
                try {
                    hasVerification = input.readBoolean();
                } catch (Throwable e) {
                    FileLogger.infoWithThrowable("Ignore group verification read data error! ver : " + ver, e);
                    hasVerification = false;
                }
            } else {
                hasVerification = false;
            }
            // A verification entry that fails to load is logged and set to null instead of
            // aborting the rest of the group event.
            if(hasVerification) {
                verificationEntry = new GroupVerificationEntry();
                try {
                    verificationEntry.readExternal(input);
                } catch (Throwable e) {
                    FileLogger.infoWithThrowable("failed to load group verification", e);
                    verificationEntry = null;
                }
            } else {
                verificationEntry = null;
            }
            // Versions 39 and 40 each add a block of string fields; older streams get "" for all
            // of them.
            if(ver >= 39) {
                eventType = input.readUTF();
                action = input.readUTF();
                contractId = input.readUTF();
                contractToken = input.readUTF();
                extra = input.readUTF();
                state = input.readUTF();
            } else {
                eventType = "";
                action = "";
                contractId = "";
                contractToken = "";
                extra = "";
                state = "";
            }
            if(ver >= 40) {
                ownerAccount = input.readUTF();
                mediatorAccount = input.readUTF();
                partyA = input.readUTF();
                peerName = input.readUTF();
                partyB = input.readUTF();
                buyerAccount = input.readUTF();
                sellerAccount = input.readUTF();
                status = input.readUTF();
                firstPartyPeerId = input.readUTF();
                arbitratorPeerId = input.readUTF();
            } else {
                ownerAccount = "";
                mediatorAccount = "";
                partyA = "";
                peerName = "";
                partyB = "";
                buyerAccount = "";
                sellerAccount = "";
                status = "";
                firstPartyPeerId = "";
                arbitratorPeerId = "";
            }
            // The notice flag is read from version 42, inside two try blocks; any failure leaves
            // hasNotice false so no owner-change entry is read.
            try {
                if(ver >= 42) {
                    try {
                        hasNotice = input.readBoolean();
                    } catch (Throwable e) {
                        FileLogger.infoWithThrowable("Ignore group notification read data error! ver : " + ver, e);
                        hasNotice = false;
                    }
                } else {
                    hasNotice = false;
                }
            } catch (Throwable e) {
                hasNotice = false;
                FileLogger.infoWithThrowable("Load message system event failed:" + ver, e);
            }
            if(hasNotice) {
                ownerChange = new GroupOwnerChangeEntry();
                try {
                    ownerChange.readExternal(input);
                } catch (Throwable e) {
                    FileLogger.infoWithThrowable("failed to load group notification", e);
                    ownerChange = null;
                }
            } else {
                ownerChange = null;
            }
            // noticeCode and secondArbitratorPeerId also start at version 42; a failure resets
            // both to their defaults instead of ending the read.
            try {
                if (ver >= 42) {
                    noticeCode = input.readInt();
                    secondArbitratorPeerId = input.readUTF();
                } else {
                    noticeCode = 0;
                    secondArbitratorPeerId = "";
                }
            } catch (Throwable e) {
                FileLogger.infoWithThrowable("Load message system event failed:" + ver, e);
                noticeCode = 0;
                secondArbitratorPeerId = "";
            }
            // The donation flag starts at version 43. A failed read is silently false, and a
            // failed donation entry is logged and set to null.
            if (ver >= 43) {
                try {
                    hasDonate = input.readBoolean();
                } catch (Throwable e) {
                    hasDonate = false;
                }
            } else {
                hasDonate = false;
            }
            if (hasDonate) {
                donate = new GroupMessageDonateEntry();
                try {
                    donate.readExternal(input);
                } catch (Throwable e) {
                    FileLogger.infoWithThrowable("failed to load group notification", e);
                    donate = null;
                }
            } else {
                donate = null;
            }

            // The last fields of the stream layout. Their read failure is logged and zeroes both,
            // so it never stops MessageEntry.readExtra.
            try {
                if (ver >= 44) {
                    timestampA = input.readLong();
                    timestampB = input.readLong();
                } else {
                    timestampA = 0L;
                    timestampB = 0L;
                }
            } catch (Throwable e) {
                FileLogger.infoWithThrowable("Load message system event failed:" + ver, e);
                timestampA = 0L;
                timestampB = 0L;
            }
        }

        /**
         * Writes every field whatever ver holds, so the output always matches the newest readFrom
         * branch. The order here must mirror readFrom field by field.
         */
        public void writeTo(ObjectOutput output, int ver) throws IOException {
            output.writeUTF(operatorHid);
            output.writeUTF(peerHid);
            output.writeUTF(groupId);
            // The count is written before the pairs so readFrom knows how many key/value strings
            // to take.
            output.writeInt(memberNames != null ? memberNames.size() : 0);
            for (Map.Entry<String, String> entry : memberNames.entrySet()) {
                output.writeUTF(entry.getKey());
                output.writeUTF(entry.getValue());
            }
            output.writeInt(noticeType);
            output.writeInt(joinType);
            output.writeUTF(inviteText);
            output.writeInt(memberCount);
            output.writeInt(adminCount);
            // Each has-flag is recomputed from its object before writing, so the flag in the
            // stream always agrees with what follows. Setting hasVerification by hand has no
            // effect on the output.
            hasVerification = (verificationEntry != null);
            output.writeBoolean(hasVerification);
            if (hasVerification) {
                verificationEntry.writeExternal(output);
            }
            output.writeUTF(eventType);
            output.writeUTF(action);
            output.writeUTF(contractId);
            output.writeUTF(contractToken);
            output.writeUTF(extra);
            output.writeUTF(state);
            output.writeUTF(ownerAccount);
            output.writeUTF(mediatorAccount);
            output.writeUTF(partyA);
            output.writeUTF(peerName);
            output.writeUTF(partyB);
            output.writeUTF(buyerAccount);
            output.writeUTF(sellerAccount);
            output.writeUTF(status);
            output.writeUTF(firstPartyPeerId);
            output.writeUTF(arbitratorPeerId);
            // As with verification, hasNotice is overwritten from ownerChange, and the
            // owner-change entry is written only when present.
            hasNotice = (ownerChange != null);
            output.writeBoolean(hasNotice);
            if (hasNotice) {
                ownerChange.writeExternal(output);
            }
            output.writeInt(noticeCode);
            output.writeUTF(secondArbitratorPeerId);
            // Same rule for the donation entry: hasDonate is rewritten from donate being non-null.
            hasDonate = (donate != null);
            output.writeBoolean(hasDonate);
            if (hasDonate) {
                donate.writeExternal(output);
            }
            output.writeLong(timestampA);
            output.writeLong(timestampB);
        }
    }

    /**
     * Shared payload of the four call types.
     */
    public static class CallLogEntry {
        public int callState = -1;
        public long startTime;
        public long endTime;
        public long connectTime;
        public long ringTime;
        public int reason;
        public int mediaType;
        public int videoFlag;
        public int audioFlag;

        public String callerHid = "";
        public String calleeHid = "";
        public int bitrate = -1;

        public int pstnState = 0;
        public long originalStart;
        public long originalEnd;
        public int originalReason;
        public int originalMedia;
        public long billingStart = 0;
        public long billingEnd = 0;
        public long billedSeconds = 0;
        public int billingCount = 0;

        // Call quality and traffic figures the call state machine records with the log.
        public String senderHid = "";
        public String peer = "";
        public int qualityIndex;
        public int resetCount;
        public int noCallOptions;
        public long flags;
        public long maxJitter;
        public long txIn, txOut, pktIn, pktOut;
        public long mobileTxIn, mobileTxOut, mobilePktIn, mobilePktOut;
        public long wifiTxIn, wifiTxOut, wifiPktIn, wifiPktOut;

        /**
         * Only the fields up to billingCount are streamed. senderHid, peer and the quality and
         * traffic counters are neither read nor written, so they reset after a stream round trip
         * or deepCopy.
         */
        public void readFrom(ObjectInput in, int ver) throws IOException {
            callState = in.readInt();
            startTime = in.readLong();
            endTime = in.readLong();
            reason = in.readInt();
            mediaType = in.readInt();
            // Caller and callee start at version 3; older streams get empty strings.
            if (ver >= 3) {
                callerHid = in.readUTF();
                calleeHid = in.readUTF();
            } else {
                callerHid = "";
                calleeHid = "";
            }
            // Before version 6 the original values are copied from the current ones. For a
            // version-5 stream, originalStart equals startTime and originalMedia equals mediaType.
            if (ver >= 6) {
                connectTime = in.readLong();
                ringTime = in.readLong();
                videoFlag = in.readInt();
                audioFlag = in.readInt();
                originalStart = in.readLong();
                originalEnd = in.readLong();
                originalReason = in.readInt();
                originalMedia = in.readInt();
            } else {
                connectTime = 0;
                ringTime = 0;
                videoFlag = 0;
                audioFlag = 0;
                originalStart = startTime;
                originalEnd = endTime;
                originalReason = reason;
                originalMedia = mediaType;
            }
            // Each later field has its own gate: bitrate 7, pstnState 22, billingStart 23,
            // billingEnd 25, billedSeconds and billingCount 26. Older streams get the defaults
            // shown.
            if (ver >= 7) {
                bitrate = in.readInt();
            } else {
                bitrate = -1;
            }
            if (ver >= 22) {
                pstnState = in.readInt();
            } else {
                pstnState = 0;
            }
            if (ver >= 23) {
                billingStart = in.readLong();
            } else {
                billingStart = 0;
            }
            if (ver >= 25) {
                billingEnd = in.readLong();
            } else {
                billingEnd = 0;
            }
            if (ver >= 26) {
                billedSeconds = in.readLong();
                billingCount = in.readInt();
            } else {
                billedSeconds = 0;
                billingCount = 0;
            }
        }

        /**
         * Writes all fields unconditionally in readFrom's order; ver is not consulted.
         */
        public void writeTo(ObjectOutput out, int ver) throws IOException {
            out.writeInt(callState);
            out.writeLong(startTime);
            out.writeLong(endTime);
            out.writeInt(reason);
            out.writeInt(mediaType);
            out.writeUTF(callerHid);
            out.writeUTF(calleeHid);
            out.writeLong(connectTime);
            out.writeLong(ringTime);
            out.writeInt(videoFlag);
            out.writeInt(audioFlag);
            out.writeLong(originalStart);
            out.writeLong(originalEnd);
            out.writeInt(originalReason);
            out.writeInt(originalMedia);
            out.writeInt(bitrate);
            out.writeInt(pstnState);
            out.writeLong(billingStart);
            out.writeLong(billingEnd);
            out.writeLong(billedSeconds);
            out.writeInt(billingCount);
        }
    }

    /**
     * Download and display details for image and doodle payloads. fromJson also fills it for the
     * other types in its shared branch, and toJson's default branch reads it back.
     */
    public static class HypertextEntry {
        public int width = 0;
        public int height = 0;
        public String url = "";
        public long size = -1;
        public String fid = "";
        public String codec = "";
        /**
         * rotation and quality are private and have no accessor here; they exist only to be
         * carried through the stream.
         */
        private int rotation = -1;
        private int quality = -1;
        public boolean isProtected = false;
        public String md5 = "";
        public String cacheKey = "";
        public boolean isHd = false;

        /**
         * The first nine fields are always present; md5 starts at version 4, cacheKey at 15 and
         * isHd at 16, with defaults for older streams.
         */
        public void readFrom(ObjectInput in, int ver) throws IOException {
            width = in.readInt();
            height = in.readInt();
            url = in.readUTF();
            size = in.readLong();
            fid = in.readUTF();
            codec = in.readUTF();
            rotation = in.readInt();
            quality = in.readInt();
            isProtected = in.readBoolean();
            if (ver >= 4) {
                md5 = in.readUTF();
            } else {
                md5 = "";
            }
            if (ver >= 15) {
                cacheKey = in.readUTF();
            } else {
                cacheKey = "";
            }
            if (ver >= 16) {
                isHd = in.readBoolean();
            } else {
                isHd = false;
            }
        }

        /**
         * Writes all twelve fields in readFrom's order, so it always produces the newest layout.
         */
        public void writeTo(ObjectOutput out, int ver) throws IOException {
            out.writeInt(width);
            out.writeInt(height);
            out.writeUTF(url);
            out.writeLong(size);
            out.writeUTF(fid);
            out.writeUTF(codec);
            out.writeInt(rotation);
            out.writeInt(quality);
            out.writeBoolean(isProtected);
            out.writeUTF(md5);
            out.writeUTF(cacheKey);
            out.writeBoolean(isHd);
        }
    }

    /**
     * One mention span: start offset, length and the referenced hid.
     */
    public static class MentionEntry {
        public int start;
        public int length;
        public String hid;

        /**
         * The layout is fixed at three fields; ver is accepted only to match the other readFrom
         * methods.
         */
        public void readFrom(ObjectInput in, int ver) throws IOException {
            start = in.readInt();
            length = in.readInt();
            hid = in.readUTF();
        }

        public void writeTo(ObjectOutput out, int ver) throws IOException {
            out.writeInt(start);
            out.writeInt(length);
            out.writeUTF(hid);
        }

        /**
         * Reads the "ref" array of the given object and returns null when it is missing or empty.
         * Each element gives hid, len and start; missing keys become "" and 0.
         */
        public static List<MentionEntry> fromJsonList(JSONObject jData) {
            try {
                JSONArray array = jData.optJSONArray("ref");
                if (array != null && array.length() > 0) {
                    List<MentionEntry> mentionEntries = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        // getJSONObject throws for an element that is not an object. The catch
                        // below then discards the whole list and returns null, so [{...}, 5]
                        // yields null rather than one mention.
                        JSONObject jObj = array.getJSONObject(i);
                        if (jObj != null) {
                            MentionEntry mentionEntry = new MentionEntry();
                            mentionEntry.hid = jObj.optString("hid");
                            mentionEntry.length = jObj.optInt("len");
                            mentionEntry.start = jObj.optInt("start");
                            mentionEntries.add(mentionEntry);
                        }
                    }
                    return mentionEntries;
                }
            } catch (Exception e) {
                FileLogger.infoWithThrowable("Robin List<MessageAtEntry> fronJSON error:", e);
            }
            return null;
        }
    }

    /**
     * Reads the header fields common to all types, then hands the rest to readExtra. A wrong class
     * name or a non-positive version throws to the caller; failures past the header only mark the
     * entry unknown.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The stream starts with the writer's class name. A mismatch throws ClassNotFoundException
        // before any field changes.
        String theClass = in.readUTF();
        if (!getClass().getName().equals(theClass)) {
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + theClass);
        }
        // The version is passed to every nested reader. Zero or negative is rejected because every
        // gate below assumes a positive version.
        int ver = in.readInt();
        if (ver <= 0) {
            throw new RuntimeException("bad version code from stream: " + ver);
        }
        uuid = in.readUTF();
        recipientHid = in.readUTF();
        conversationId = in.readUTF();
        senderId = in.readUTF();
        direction = in.readInt();
        type = in.readInt();
        timestamp = in.readLong();
        duration = in.readLong();
        senderHid = in.readUTF();
        mimeType = in.readUTF();
        // version 1 streams: fall back to senderId, convert phone-number senders
        if (ver == 1) {
            // An empty sender falls back to senderId; a sender starting with "+" goes through
            // PhoneNumberHelper, and a failure there is logged and keeps the original text.
            if (TextUtils.isEmpty(senderHid)) {
                senderHid = senderId;
            } else if (senderHid.startsWith("+")) {
                try {
                    senderHid = PhoneNumberHelper.internationalNumberToHid(senderHid);
                } catch (Throwable e) {
                    FileLogger.infoWithThrowable("MessageEntry parse sender error!!!", e);
                }
            }
        }

        // From version 12 these four fields are always present.
        if (ver >= 12) {
            originalJson = in.readUTF();
            body = in.readUTF();
            metaJson = in.readUTF();
            subType = in.readInt();
        } else {
            // Before version 12 only some known types carry a body string. For example a
            // version-10 plain message reads one body string, while a version-10 system event
            // reads nothing and starts with an empty body. Every pre-12 entry gets subType 2.
            if (type != TYPE_UNKNOWN) {
                if (type == TYPE_DOODLE || type == TYPE_AUDIO_NOTE || type == TYPE_NAMECARD
                        || type == TYPE_PLAIN || type == TYPE_CONTENT_IMAGE
                        || type == TYPE_VCARD || type == TYPE_RICH_URL
                        || type == TYPE_ALARM || type == TYPE_INFORMER) {
                    originalJson = "";
                    body = in.readUTF();
                    metaJson = "";
                    subType = 2;
                } else {
                    originalJson = "";
                    body = "";
                    metaJson = "";
                    subType = 2;
                }
            } else {
                // Unknown-type entries carry originalJson only from version 8; older ones read
                // nothing here.
                if (ver >= 8) {
                    originalJson = in.readUTF();
                } else {
                    originalJson = "";
                }
                body = "";
                metaJson = "";
                subType = 2;
            }
        }

        // The guard is called with the same 46 that writeExternal writes. Anything thrown by it or
        // by readExtra is logged and the entry becomes TYPE_UNKNOWN, with the header fields kept.
        try {
            VersionGuard.check(46, "20190427jdoe");
            readExtra(in, ver);
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("MessageEntry read extra error!!!", e);
            type = TYPE_UNKNOWN;
        }
    }

    /**
     * Reads, in order, the flag and timing fields, an optional EliminateEntry, the type payload,
     * the extra properties, the donation flag and extraFlags. It must mirror writeExtra exactly
     * for version 46.
     */
    private void readExtra(ObjectInput in, int ver) throws IOException, ClassNotFoundException {
        if (ver >= 13) {
            flags = in.readLong();
            readTimeMs = in.readLong();
        } else {
            flags = 0;
            readTimeMs = 0;
        }
        if (ver >= 14) {
            deliverTimeMs = in.readLong();
        } else {
            deliverTimeMs = 0;
        }
        if (ver >= 17) {
            serverTimeMs = in.readLong();
        } else {
            serverTimeMs = 0;
        }
        if (ver >= 18) {
            notifyFlag = in.readBoolean();
        } else {
            notifyFlag = false;
        }
        if (ver >= 27) {
            hasAd = in.readInt();
        } else {
            hasAd = 0;
        }
        // Streams older than 28 take sendStartTime from serverTimeMs, which was just read or
        // zeroed above; a version-20 stream copies its stored server time, and a version-16 stream
        // gets 0.
        if (ver >= 28) {
            receiptTime = in.readLong();
            sendStartTime = in.readLong();
            sendEndTime = in.readLong();
            deliverStartTime = in.readLong();
            deliverEndTime = in.readLong();
            readStartTime = in.readLong();
            readEndTime = in.readLong();
            expireTime = in.readLong();
        } else {
            receiptTime = 0;
            sendStartTime = serverTimeMs;
            sendEndTime = -1;
            deliverStartTime = -1;
            deliverEndTime = -1;
            readStartTime = -1;
            readEndTime = -1;
            expireTime = -1;
        }
        if (ver >= 29) {
            hasEliminateFlag = in.readBoolean();
        } else {
            hasEliminateFlag = false;
        }
        if (ver >= 30) {
            recallTime = in.readLong();
        } else {
            recallTime = -1;
        }
        if (ver >= 33) {
            hasUnknownFlag = in.readBoolean();
        } else {
            hasUnknownFlag = false;
        }
        // The eliminate flag exists from version 36. When set, an EliminateEntry sits before the
        // type payload; a failed read is logged and the partly filled entry stays assigned.
        if (ver >= 36) {
            hasEliminate = in.readBoolean();
        } else {
            hasEliminate = false;
        }
        if (hasEliminate) {
            eliminate = new EliminateEntry();
            try {
                eliminate.readExternal(in);
            } catch (Throwable e) {
                FileLogger.infoWithThrowable("failed to load eliminate message", e);
            }
        }

        // Each case reads the payload matching type. Payload objects are mostly assigned before
        // their readExternal call, so a failed read leaves a partly filled object in the field
        // rather than null.
        switch (type) {
            case TYPE_UNKNOWN:
                FileLogger.info("read originalJson: " + originalJson);
                break;
            // The four call types each read callLog; any failure is logged and turns the entry
            // into TYPE_UNKNOWN.
            case TYPE_VOICE_CALL: {
                try {
                    callLog.readFrom(in, ver);
                } catch (Throwable e) {
                    FileLogger.infoWithThrowable("failed load data: " + type, e);
                    type = TYPE_UNKNOWN;
                }
            }
            break;
            case TYPE_VIDEO_CALL: {
                try {
                    callLog.readFrom(in, ver);
                } catch (Throwable e) {
                    FileLogger.infoWithThrowable("failed load data: " + type, e);
                    type = TYPE_UNKNOWN;
                }
            }
            break;
            case TYPE_VOICE_CALLED: {
                try {
                    callLog.readFrom(in, ver);
                } catch (Throwable e) {
                    FileLogger.infoWithThrowable("failed load data: " + type, e);
                    type = TYPE_UNKNOWN;
                }
            }
            break;
            case TYPE_VIDEO_CALLED: {
                try {
                    callLog.readFrom(in, ver);
                } catch (Throwable e) {
                    FileLogger.infoWithThrowable("failed load data: " + type, e);
                    type = TYPE_UNKNOWN;
                }
            }
            break;
            case TYPE_SYSTEM_EVENT: {
                try {
                    groupEvent.readFrom(in, ver);
                } catch (Throwable e) {
                    FileLogger.infoWithThrowable("failed load data: " + type, e);
                    type = TYPE_UNKNOWN;
                }
                // Pre-12 system events have no streamed body, so the body is taken from the invite
                // text, which itself exists only from version 5; a version-4 event keeps an empty
                // body.
                if (ver < 12 && TextUtils.isEmpty(body)) {
                    body = groupEvent.inviteText;
                }
            }
            break;
            case TYPE_CONTENT_IMAGE: {
                try {
                    hypertext.readFrom(in, ver);
                } catch (Throwable e) {
                    FileLogger.infoWithThrowable("failed load data: " + type, e);
                    type = TYPE_UNKNOWN;
                }
            }
            break;
            case TYPE_DOODLE: {
                try {
                    hypertext.readFrom(in, ver);
                } catch (Throwable e) {
                    FileLogger.infoWithThrowable("failed load data: " + type, e);
                    type = TYPE_UNKNOWN;
                }
            }
            break;
            case TYPE_RICH_URL: {
                // From version 19 a count precedes the entries. The array is created on the first
                // pass with the full count, so a count of 0 leaves richUrls untouched. A read
                // failure here is not caught locally and ends up in readExternal's catch.
                if (ver >= 19) { // read all urls
                    int urlCount = in.readInt();
                    for (int i=0; i < urlCount; ++i) {
                        if (richUrls == null) {
                            richUrls = new RichUrlEntry[urlCount];
                        }
                        RichUrlEntry urlEntry = new RichUrlEntry();
                        urlEntry.readExternal(in);
                        richUrls[i] = urlEntry;
                    }
                } else if (ver >= 9 && ver < 19) { // read one url
                    try {
                        RichUrlEntry singleUrl = new RichUrlEntry();
                        singleUrl.readExternal(in);
                        richUrls = new RichUrlEntry[1];
                        richUrls[0] = singleUrl;
                    } catch (Throwable e) {
                        e.printStackTrace();
                        try {
                            richUrls = RichUrlEntry.fromJsonOrString(new JSONObject(originalJson), body);
                        } catch (JSONException je) {
                            // ignored
                        }
                    }
                } else {
                    try {
                        richUrls = RichUrlEntry.fromJsonOrString(new JSONObject(originalJson), body);
                    } catch (JSONException je) {
                        // ignored
                    }
                }
            }
            break;
            // The vCard, alarm, informer, name-card, abstract and sticker cases share one pattern:
            // a streamed entry from a given version, with a fallback that reparses body or
            // metaJson when that read fails or the stream is older.
            case TYPE_VCARD: {
                if (ver >= 9) {
                    vCard = new VCardEntry();
                    try {
                        vCard.readExternal(in);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        vCard = VCardEntry.parseVCard(body);
                    }
                } else {
                    vCard = VCardEntry.parseVCard(body);
                }
            }
            break;
            case TYPE_ALARM: {
                if (ver >= 10) {
                    alarm = new AlarmEntry();
                    try {
                        alarm.readExternal(in);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        alarm = AlarmEntry.parse(body);
                    }
                } else {
                    alarm = AlarmEntry.parse(body);
                }
            }
            break;
            case TYPE_INFORMER: {
                if (ver >= 11) {
                    informer = new InformerEntry();
                    try {
                        informer.readExternal(in);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        informer = InformerEntry.fromJson(body);
                    }
                } else {
                    informer = InformerEntry.fromJson(body);
                }
            }
            break;
            // From version 35 a mention count follows. A count of zero or less leaves mentions as
            // it was, matching writeExtra writing 0 for a null list.
            case TYPE_PLAIN: {
                if (ver >= 35) {
                    int mentionCount = in.readInt();
                    if (mentionCount > 0) {
                        mentions = new ArrayList<>();
                        for (int i = 0; i < mentionCount; i++) {
                            MentionEntry mentionEntry = new MentionEntry();
                            mentionEntry.readFrom(in, ver);
                            mentions.add(mentionEntry);
                        }
                    }
                }
            } break;
            case TYPE_ABSTRACT:
                if (ver >= 19) {
                    textAbstract = new TextAbstractEntry();
                    try {
                        textAbstract.readExternal(in);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        textAbstract = TextAbstractEntry.fromJsonString(metaJson);
                    }
                } else {
                    textAbstract = TextAbstractEntry.fromJsonString(metaJson);
                }
                break;
            case TYPE_STICKER:
                if (ver >= 20) {
                    sticker = new StickerEntry();
                    try {
                        sticker.readExternal(in);
                    } catch (Throwable e) {
                        FileLogger.infoWithThrowable("failed load sticker", e);
                        sticker = StickerEntry.fromJsonString(metaJson);
                    }
                } else {
                    sticker = StickerEntry.fromJsonString(metaJson);
                }
                break;
            // A failed stream read falls back to parsing originalJson, and a JSON error there
            // leaves cmd holding the partly read entry.
            case TYPE_CMD:
                if (ver >= 21) {
                    try {
                        cmd = new CmdEntry();
                        cmd.readExternal(in);
                    } catch (Throwable e) {
                        FileLogger.infoWithThrowable("failed load cmd", e);
                        try {
                            cmd = CmdEntry.fromJson(new JSONObject(originalJson));
                        } catch (JSONException je) {
                            // ignored
                        }
                    }
                } else {
                    try {
                        cmd = CmdEntry.fromJson(new JSONObject(originalJson));
                    } catch (JSONException je) {
                        // ignored
                    }
                }
                break;
            // Gift, voice and video entries exist only from versions 32, 31 and 32; older streams
            // leave these fields untouched, and only the video case resets its field to null.
            case TYPE_ENCHANTMENT_ACTION:
                if (ver >= 32) {
                    try {
                        giftNotice = new GiftNotiEntry();
                        giftNotice.readExternal(in);
                    } catch (Throwable e) {
                        FileLogger.infoWithThrowable("failed load giftEntry", e);
                    }
                }
                break;
            case TYPE_AUDIO_NOTE:
                if (ver >= 31) {
                    try {
                        voice = new VoiceEntry();
                        voice.readExternal(in);
                    } catch (Throwable e) {
                        FileLogger.infoWithThrowable("failed load audio", e);
                    }
                }
                break;
            case TYPE_VIDEO:
                if (ver >= 32) {
                    try {
                        video = new VideoEntry();
                        video.readExternal(in);
                    } catch (Throwable e) {
                        FileLogger.infoWithThrowable("failed to load video", e);
                    }
                } else {
                    video = null;
                }
                break;
            // News, rich-fun, location, file-meta, eliminate, red-package and transfer payloads
            // have no version gate and are read whenever the type matches.
            case TYPE_NEWS:
                news = new NewsEntry();
                try {
                    news.readExternal(in);
                } catch (Throwable e) {
                    FileLogger.infoWithThrowable("failed to load news", e);
                }
                break;
            case TYPE_NAMECARD:
                if (ver >= 34) {
                    nameCard = new NameCardEntry();
                    try {
                        nameCard.readExternal(in);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        nameCard = NameCardEntry.parseVCard(body);
                    }
                } else {
                    nameCard = NameCardEntry.parseVCard(body);
                }
                break;
            case TYPE_CONTENT_RICHFUN:
                richFun = new RichFunEntry();
                try {
                    richFun.readExternal(in);
                } catch (Throwable e) {
                    FileLogger.infoWithThrowable("failed to load rich fun video", e);
                }
                break;
            case TYPE_LOCATION:
                location = new LocationEntry();
                try {
                    location.readExternal(in);
                } catch (Throwable e) {
                    FileLogger.infoWithThrowable("failed to load location message", e);
                }
                break;

            case TYPE_FILE_META: {
                fileMeta = new FileMessageMetaEntry();
                try {
                    fileMeta.readExternal(in);
                } catch (Throwable e) {
                    FileLogger.infoWithThrowable("failed to load file meta", e);
                }
            } break;

            case TYPE_ELIMINATE: {
                eliminate = new EliminateEntry();
                try {
                    eliminate.readExternal(in);
                } catch (Throwable e) {
                    FileLogger.infoWithThrowable("failed to load eliminate message", e);
                }
            } break;

            case TYPE_REDENVELOP: {
                redPackage = new RedPackageEntry();
                try {
                    redPackage.readExternal(in);
                } catch (Throwable e) {
                    FileLogger.infoWithThrowable("failed to load red package message", e);
                }
            } break;
            case TYPE_TRANSFER: {
                transfer = new TransferEntry();
                try {
                    transfer.readExternal(in);
                } catch (Throwable e) {
                    FileLogger.infoWithThrowable("failed to load red package message", e);
                }
            } break;
            // The wallet, contract and arbitration payloads start at versions 38, 40 and 41. An
            // older stream with one of these types reads no payload and goes straight on to the
            // extra properties.
            case TYPE_WALLET_BALANCE_CHANGE:
                if (ver >= 38) {
                    walletBalanceChange = new WalletBalanceChangeEntry();
                    try {
                        walletBalanceChange.readExternal(in);
                    } catch (Throwable e) {
                        FileLogger.infoWithThrowable("failed to load wallet balance change  message", e);
                    }
                }
                break;

            case TYPE_CONTRACT:
                if (ver >= 40) {
                    contract = new ContractEntry();
                    try {
                        contract.readExternal(in);
                    } catch (Throwable e) {
                        FileLogger.infoWithThrowable("failed to load contract message", e);
                    }
                }
                break;
            case TYPE_ARBITRATE:
                if (ver >= 40) {
                    arbitrate= new ArbitrateMsgEntry();
                    try {
                        arbitrate.readExternal(in);
                    } catch (Throwable e) {
                        FileLogger.infoWithThrowable("failed to load arbitrate message", e);
                    }
                }
                break;

            case TYPE_WALLET_DEPOSIT_CHANGE:
                if (ver >= 41) {
                    walletDepositChange = new WalletDepositChangeEntry();
                    try {
                        walletDepositChange.readExternal(in);
                    } catch (Throwable e) {
                        FileLogger.infoWithThrowable("failed to load wallet deposit change  message", e);
                    }
                }
                break;

            // Both OTC contract codes read the same otcContract entry from version 42, matching
            // writeExtra's shared case.
            case TYPE_OTC_CONTRACT:
            case TYPE_OTC_CONTRACT_EVENT:
                if (ver >= 42) {
                    otcContract = new OtcContractEntry();
                    try {
                        otcContract.readExternal(in);
                    } catch (Throwable e) {
                        FileLogger.infoWithThrowable("failed to load otc contract message", e);
                    }
                }
                break;

            case TYPE_OTC_ORDER:
                if (ver >= 42) {
                    otcOrder = new OTCMsgOrderEntry();
                    try {
                        otcOrder.readExternal(in);
                    } catch (Throwable e) {
                        FileLogger.infoWithThrowable("failed to load wallet balance change  message", e);
                    }
                }
                break;

            case TYPE_OTC_ARBITRATE:
                if (ver >= 42) {
                    otcArbitrate = new OTCMsgArbitrateEntry();
                    try {
                        otcArbitrate.readExternal(in);
                    } catch (Throwable e) {
                        FileLogger.infoWithThrowable("failed to load wallet balance change  message", e);
                    }
                }
                break;

            // Code 7 and ad placeholders carry no payload, so nothing is read before the extra
            // properties.
            case 7:
            case TYPE_ADPLACEHOLDER:
                break;

            // An unlisted type reads no payload and is only logged. Reading then continues at the
            // extra properties, so the writer must also have written no payload for such a type.
            default:
                FileLogger.info("bad entry type: " + type);
                break;
        }

        // A count of zero or less yields null, so an empty map written by writeExtra reads back as
        // null.
        if (ver >= 43) {
            int totalProperties = in.readInt();
            if (totalProperties > 0) {
                extraProperties = new HashMap<>();
                for (int i = 0; i < totalProperties; i++) {
                    String key = in.readUTF();
                    String value = in.readUTF();
                    extraProperties.put(key, value);
                }
            } else {
                extraProperties = null;
            }
        } else {
            extraProperties = null;
        }

        // The donation flag starts at version 45; any failure reading it is logged and taken as
        // false.
        try {
            if (ver >= 45) {
                try {
                    donatedByMyself = in.readBoolean();
                } catch (Throwable e) {
                    FileLogger.infoWithThrowable("isDonatedByMyself read data error! ver : " + ver, e);
                    donatedByMyself = false;
                }
            } else {
                donatedByMyself = false;
            }
        } catch (Throwable e) {
            donatedByMyself = false;
            FileLogger.infoWithThrowable("Load message system event failed:" + ver, e);
        }
        // extraFlags has no else branch, so pre-46 streams keep the instance's current value, -1
        // on a fresh entry.
        if (ver >= 46) {
            extraFlags = in.readInt();
        }
    }

    /**
     * Writes the class name, version and header strings and numbers outside any try, so a null
     * senderId, or another null string, throws to the caller. Everything after subType goes
     * through writeExtra, whose failures are only logged.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        // Always the newest layout. Raising it requires a matching gate in readExtra or a nested
        // readFrom, and the VersionGuard call in readExternal passes this same number.
        int ver = 46;
        out.writeInt(ver);
        out.writeUTF(uuid);
        out.writeUTF(recipientHid);
        out.writeUTF(conversationId);
        out.writeUTF(senderId);
        out.writeInt(direction);
        out.writeInt(type);
        out.writeLong(timestamp);
        out.writeLong(duration);
        out.writeUTF(senderHid);
        out.writeUTF(mimeType);
        out.writeUTF(originalJson);
        out.writeUTF(body);
        out.writeUTF(metaJson);
        out.writeInt(subType);

        // A failure in writeExtra is logged, not rethrown, so the stream may stop partway through
        // the extra part; on reading, readExternal's catch then marks such an entry TYPE_UNKNOWN
        // if readExtra fails.
        try {
            writeExtra(out, ver);
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("MessageEntry write extra error!!!", e);
        }
    }

    /**
     * Writes, in readExtra's order, the flag and timing fields, an optional EliminateEntry, the
     * type payload, the extra properties, the donation flag and extraFlags. Most payload cases
     * throw when their object is null, and the throw reaches writeExternal's catch.
     */
    private void writeExtra(ObjectOutput out, int ver) throws IOException {
        out.writeLong(flags);
        out.writeLong(readTimeMs);
        out.writeLong(deliverTimeMs);
        out.writeLong(serverTimeMs);
        out.writeBoolean(notifyFlag);
        out.writeInt(hasAd);
        out.writeLong(receiptTime);
        out.writeLong(sendStartTime);
        out.writeLong(sendEndTime);
        out.writeLong(deliverStartTime);
        out.writeLong(deliverEndTime);
        out.writeLong(readStartTime);
        out.writeLong(readEndTime);
        out.writeLong(expireTime);
        out.writeBoolean(hasEliminateFlag);
        out.writeLong(recallTime);
        out.writeBoolean(hasUnknownFlag);
        // hasEliminate is written as stored, not derived from eliminate, so a true flag without an
        // entry throws here before any payload is written.
        out.writeBoolean(hasEliminate);
        if (hasEliminate) {
            if (eliminate == null) {
                throw new RuntimeException("error: no eliminateEntry found for type:" + type);
            }
            eliminate.writeExternal(out);
        }

        // Types without a case below, receipt and withdraw among them, reach default and throw.
        // writeExternal logs that, and the stream then lacks the properties, donation flag and
        // extraFlags.
        switch (type) {
            case TYPE_UNKNOWN:
            case 7:
            case TYPE_ADPLACEHOLDER:
                break;
            case TYPE_VOICE_CALL:
            case TYPE_VIDEO_CALL:
            case TYPE_VOICE_CALLED:
            case TYPE_VIDEO_CALLED: {
                if (callLog == null) {
                    throw new RuntimeException("no calllog found for type: " + type);
                }
                callLog.writeTo(out, ver);
            }
            break;

            case TYPE_SYSTEM_EVENT: {
                if (groupEvent == null) {
                    throw new RuntimeException("no system event found for type: " + type);
                }
                groupEvent.writeTo(out, ver);
            }
            break;

            // A null mention list writes a count of 0; readExtra then leaves mentions null.
            case TYPE_PLAIN: {
                if (mentions != null) {
                    int count = mentions.size();
                    out.writeInt(count);
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            mentions.get(i).writeTo(out, ver);
                        }
                    }
                } else {
                    out.writeInt(0);
                }
            } break;

            // A null array writes a count of 0 before throwing, so the stream at least holds the
            // count readExtra expects for version 19 and later.
            case TYPE_RICH_URL: {
                if (richUrls == null) {
                    out.writeInt(0);
                    throw new RuntimeException("error: no rich url found for type: " + type);
                }
                // Null slots are dropped so the count matches the entries written. For example [a,
                // null, b] writes 2, then a and b.
                RichUrlEntry[] validUrls = new RichUrlEntry[richUrls.length];
                int validIndex = 0;
                for (int i = 0; i < richUrls.length; ++i) {
                    if (richUrls[i] != null) {
                        validUrls[validIndex] = richUrls[i];
                        ++validIndex;
                    }
                }
                out.writeInt(validIndex);
                for (int i = 0; i < validIndex; ++i) {
                    validUrls[i].writeExternal(out);
                }
            }
            break;
            case TYPE_CONTENT_IMAGE:
            case TYPE_DOODLE: {
                if (hypertext == null) {
                    throw new RuntimeException("no hypertext found for type: " + type);
                }
                hypertext.writeTo(out, ver);
            }
            break;

            case TYPE_VCARD: {
                if (vCard == null) {
                    throw new RuntimeException("error: no vcard found for type: " + type);
                }
                vCard.writeExternal(out);
            }
            break;

            case TYPE_ALARM: {
                if (alarm == null) {
                    throw new RuntimeException("error: no alarm found for type: " + type);
                }
                alarm.writeExternal(out);
            }
            break;
            case TYPE_INFORMER: {
                if (informer == null) {
                    throw new RuntimeException("error: no informer found for type: " + type);
                }
                informer.writeExternal(out);
            }
            break;

            case TYPE_ABSTRACT:
                if (textAbstract == null) {
                    throw new RuntimeException("error: no abstractEntry found for type: " + type);
                }
                textAbstract.writeExternal(out);
                break;

            case TYPE_STICKER:
                if (sticker == null) {
                    throw new RuntimeException("error: no sticker found for type: " + type);
                }
                sticker.writeExternal(out);
                break;

            case TYPE_CMD:
                if (cmd == null) {
                    throw new RuntimeException("error: no cmd found for type: " + type);
                }
                cmd.writeExternal(out);
                break;

            case TYPE_ENCHANTMENT_ACTION:
                if (giftNotice == null) {
                    throw new RuntimeException("error: no gift notification found for type: " + type);
                }
                giftNotice.writeExternal(out);
                break;
            case TYPE_AUDIO_NOTE:
                if (voice == null) {
                    throw new RuntimeException("error: no audio found for type: " + type);
                }
                voice.writeExternal(out);
                break;
            case TYPE_VIDEO:
                if (video == null) {
                    throw new RuntimeException("error: no video found for type: " + type);
                }
                video.writeExternal(out);
                break;
            case TYPE_NEWS:
                if (news == null) {
                    throw new RuntimeException("error: no news found for type: " + type);
                }
                news.writeExternal(out);
                break;
            case TYPE_NAMECARD:
                if (nameCard == null) {
                    throw new RuntimeException("error: no name card found for type: " + type);
                }
                nameCard.writeExternal(out);
                break;
            case TYPE_CONTENT_RICHFUN:
                if (richFun == null) {
                    throw new RuntimeException("error: no rich fun video found for type: " + type);
                }
                richFun.writeExternal(out);
                break;
            case TYPE_LOCATION:
                if (location == null) {
                    throw new RuntimeException("error: no location entry found for type:" + type);
                }
                location.writeExternal(out);
                break;

            case TYPE_FILE_META: {
                if (fileMeta == null) {
                    throw new RuntimeException("error: no file meta entry found for type:" + type);
                }
                fileMeta.writeExternal(out);
            } break;

            case TYPE_ELIMINATE: {
                if (eliminate == null) {
                    throw new RuntimeException("error: no eliminateEntry found for type:" + type);
                }
                eliminate.writeExternal(out);
            } break;

            case TYPE_REDENVELOP: {
                if (redPackage == null) {
                    throw new RuntimeException("error: no red package entry found for type:" + type);
                }
                redPackage.writeExternal(out);
            } break;

            case TYPE_TRANSFER: {
                if (transfer == null) {
                    throw new RuntimeException("error: no transfer entry found for type:" + type);
                }
                transfer.writeExternal(out);
            } break;

            case TYPE_WALLET_BALANCE_CHANGE:
                if (walletBalanceChange == null) {
                    throw new RuntimeException("error: no wallet balance change entry found for type:" + type);
                }
                walletBalanceChange.writeExternal(out);
                break;

            case TYPE_CONTRACT:
                if (contract == null) {
                    throw new RuntimeException("error: no transfer entry found for type:" + type);
                }
                contract.writeExternal(out);
                break;

            case TYPE_ARBITRATE:
                if (arbitrate == null) {
                    throw new RuntimeException("error: no transfer entry found for type:" + type);
                }
                arbitrate.writeExternal(out);
                break;

            case TYPE_WALLET_DEPOSIT_CHANGE:
                if (walletDepositChange == null) {
                    throw new RuntimeException("error: no wallet deposit change entry found for type:" + type);
                }
                walletDepositChange.writeExternal(out);
                break;

            // Both OTC contract codes write otcContract, mirroring the shared read case.
            case TYPE_OTC_CONTRACT:
            case TYPE_OTC_CONTRACT_EVENT:
                if (otcContract == null) {
                    throw new RuntimeException("error: no otc entry found for type:" + type);
                }
                otcContract.writeExternal(out);
                break;

            case TYPE_OTC_ORDER:
                if (otcOrder == null) {
                    throw new RuntimeException("error: no otc order entry found for type:" + type);
                }
                otcOrder.writeExternal(out);
                break;

            case  TYPE_OTC_ARBITRATE:
                if (otcArbitrate == null) {
                    throw new RuntimeException("error: no otc arbitrate entry found for type:" + type);
                }
                otcArbitrate.writeExternal(out);
                break;

            default:
                throw new RuntimeException("bad entry type: " + type + ", " + mimeType);
        }

        // Iteration order of the HashMap is not fixed, but the reader loads the pairs into a
        // HashMap too, so order does not matter. A null value is passed to writeUTF, which throws
        // inside the try of writeExternal.
        int totalProperties = (extraProperties == null ? 0 : extraProperties.size());
        out.writeInt(totalProperties);
        if (totalProperties > 0) {
            for (String key : extraProperties.keySet()) {
                String value = extraProperties.get(key);
                out.writeUTF(key);
                out.writeUTF(value);
            }
        }

        // These two fields close the layout, matching the version-45 and version-46 reads.
        out.writeBoolean(donatedByMyself);
        out.writeInt(extraFlags);
    }

    /**
     * Only direction values 1 and 4 count as outgoing; the default -1 and all other values do not.
     */
    public boolean isOutgoing() {
        return (direction == 1 || direction == 4);
    }

    /**
     * True for every type code except unknown, system event and the four call codes, so receipts,
     * withdraws, code 7 and any unmapped positive code all count as content.
     */
    public boolean isContentMessage() {
        if (type != TYPE_UNKNOWN
                && type != TYPE_SYSTEM_EVENT
                && type != TYPE_VOICE_CALL
                && type != TYPE_VOICE_CALLED
                && type != TYPE_VIDEO_CALL
                && type != TYPE_VIDEO_CALLED) {
            return true;
        }
        return false;
    }

    public boolean isCallLog() {
        switch (type) {
            case TYPE_VOICE_CALL:
            case TYPE_VOICE_CALLED:
            case TYPE_VIDEO_CALL:
            case TYPE_VIDEO_CALLED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only plain and rich-URL messages can report mentions. A non-null list counts whatever its
     * size, though the loaders here never leave an empty list.
     */
    public boolean hasMentions() {
        switch (type) {
            case TYPE_PLAIN:
                if (mentions != null) {
                    return true;
                }
                break;
            case TYPE_RICH_URL:
                if (mentions != null) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * False for a null array and for a zero-length one; fromJson rejects a rich-URL message when
     * this is false.
     */
    public boolean hasRichUrls() {
        return (richUrls != null && richUrls.length > 0);
    }


    /**
     * Builds the JSON wire form: common keys first, then a type-specific "meta" or "cmd". It
     * returns null on any JSONException, including metaJson that does not parse as an object for a
     * plain message.
     */
    public String toJson() {
        try {
            JSONObject jData = new JSONObject();
            jData.put("ctime", timestamp);
            jData.put("uuid", uuid);
            jData.put("MIMETYPE", mimeType);
            // Optional keys are left out at their neutral values: "nf" only when set, "flags" only
            // when non-zero, "receipt" only when non-zero, "body" only when non-empty.
            if (notifyFlag) {
                jData.put("nf", (notifyFlag ? 1 : 0));
            }
            if (flags != 0) {
                jData.put("flags", flags);
            }
            if (receiptTime != 0) {
                jData.put("receipt", receiptTime);
            }
            if (!TextUtils.isEmpty(body)) {
                jData.put("body", body);
            }

            switch (type) {
                // metaJson is reparsed as an object. An array or plain string there throws
                // JSONException, and the whole method then returns null.
                case TYPE_PLAIN:
                    if (!TextUtils.isEmpty(metaJson)) {
                        jData.put("meta", new JSONObject(metaJson));
                    }
                    break;

                case TYPE_RICH_URL: {
                    jData.put("meta", RichUrlEntry.toJsonArray(richUrls));
                }
                break;
                // The informer, abstract, sticker, cmd, voice and video branches dereference their
                // payload without a null check, so the caller must have set that payload for these
                // types.
                case TYPE_INFORMER: {
                    jData.put("meta", informer.toJsonArray());
                }
                break;
                case TYPE_ABSTRACT:
                    jData.put("meta", textAbstract.toJson());
                    break;
                case TYPE_STICKER:
                    jData.put("meta", sticker.toJson());
                    break;
                case TYPE_CMD:
                    jData.put("cmd", cmd.cmd);
                    break;
                // Receipts and withdraws carry only si=1 beyond the common keys; their body is
                // written above only when non-empty.
                case TYPE_RECEIPT:
                    jData.put("si", 1);
                    break;
                case TYPE_WITHDRAW:
                    jData.put("si", 1);
                    break;
                case TYPE_AUDIO_NOTE:
                    jData.put("meta", voice.toJson());
                    break;
                case TYPE_VIDEO:
                    jData.put("meta", video.toJson());
                    break;
                case TYPE_NEWS:
                    jData.put("meta", (news == null ? new JSONObject() : news.toJson()));
                    break;
                case TYPE_CONTENT_RICHFUN:
                    jData.put("meta", (richFun == null ? new JSONObject() : richFun.toJson()));
                    break;
                // Location, red-package, transfer, contract, arbitration, file-meta and
                // OTC-contract branches always write a meta object, empty when the payload is
                // null.
                case TYPE_LOCATION: {
                    JSONObject infoObj = new JSONObject();
                    if (location != null) {
                        JSONObject locData = new JSONObject();
                        locData.put("name", location.name);
                        locData.put("address", location.address);
                        locData.put("latitude", location.latitude);
                        locData.put("longitude", location.longitude);
                        infoObj.put("location", locData);
                    }
                    jData.put("meta", infoObj);
                }
                break;

                case TYPE_REDENVELOP: {
                    JSONObject infoObj = new JSONObject();
                    if (redPackage != null) {
                        infoObj.put("message", redPackage.message);
                        infoObj.put("type", redPackage.type);
                        infoObj.put("token", redPackage.token);
                        infoObj.put("currency", redPackage.currency);
                    }
                    jData.put("meta", infoObj);
                }
                break;

                case TYPE_TRANSFER: {
                    JSONObject infoObj = new JSONObject();
                    if (transfer != null) {
                        infoObj.put("message", transfer.message);
                        infoObj.put("type", transfer.type);
                        infoObj.put("token", transfer.token);
                        infoObj.put("currency", transfer.currency);
                        infoObj.put("amount", transfer.amount);
                    }
                    jData.put("meta", infoObj);
                }
                break;

                // Any code with no case of its own, including system events, call logs, images and
                // code 7, gets meta built from hypertext. In Java the position of default does not
                // matter, so the cases listed after it still match directly.
                case TYPE_SYSTEM_EVENT:
                default: {
                    JSONObject infoObj = new JSONObject();
                    // The download block and size are written only when the URL is non-empty, and
                    // codec with duration only when the codec is non-empty; a message with neither
                    // gets "meta":{}.
                    if (!TextUtils.isEmpty(hypertext.url)) {
                        JSONObject dlObj = new JSONObject();
                        dlObj.put("url", hypertext.url);
                        dlObj.put("size", hypertext.size);
                        dlObj.put("fid", hypertext.fid);
                        dlObj.put("md5", hypertext.md5);
                        infoObj.put("download", dlObj);
                        infoObj.put("w", hypertext.width);
                        infoObj.put("h", hypertext.height);
                    }
                    if (!TextUtils.isEmpty(hypertext.codec)) {
                        infoObj.put("codec", hypertext.codec);
                        infoObj.put("duration", duration);
                    }
                    jData.put("meta", infoObj);
                }
                break;

                // These payload types write no meta at all.
                case TYPE_ELIMINATE:
                case TYPE_WALLET_BALANCE_CHANGE:
                case TYPE_WALLET_DEPOSIT_CHANGE:
                case TYPE_OTC_ORDER:
                case TYPE_OTC_ARBITRATE:
                    break;
                case TYPE_CONTRACT: {
                    JSONObject infoObj = new JSONObject();
                    if (contract != null) {
                        infoObj.put("message", contract.message);
                        infoObj.put("type", contract.type);
                        infoObj.put("token", contract.token);
                        infoObj.put("symbol", contract.symbol);
                        infoObj.put("amount", contract.amount);
                    }
                    jData.put("meta", infoObj);
                }
                break;
                case TYPE_ARBITRATE: {
                    JSONObject infoObj = new JSONObject();
                    if (arbitrate != null) {
                        infoObj.put("token", arbitrate.token);
                        infoObj.put("currency", arbitrate.currency);
                        // amount is a BigInteger here and is written as its decimal string, and
                        // skipped when null.
                        if (arbitrate.amount != null) {
                            infoObj.put("amount", arbitrate.amount.toString());
                        }
                        infoObj.put("state", arbitrate.state);
                        infoObj.put("contractToken", arbitrate.contractToken);
                        infoObj.put("arbitratorHid", arbitrate.arbitratorHid);
                        infoObj.put("message", arbitrate.message);
                    }
                    jData.put("meta", infoObj);
                }
                break;
                case TYPE_FILE_META: {
                    JSONObject infoObj = new JSONObject();
                    if (fileMeta != null) {
                        infoObj.put("filename", fileMeta.filename);
                        infoObj.put("isOrigin", (fileMeta.origin ? 1 : 0));
                        JSONObject dlObj = new JSONObject();
                        dlObj.put("url", fileMeta.url);
                        dlObj.put("size", fileMeta.size);
                        dlObj.put("fid", fileMeta.fid);
                        infoObj.put("download", dlObj);
                    }
                    jData.put("meta", infoObj);
                }
                break;
                case TYPE_OTC_CONTRACT: {
                    JSONObject infoObj = new JSONObject();
                    if (otcContract != null) {
                        infoObj.put("createHid", otcContract.createHid);
                        infoObj.put("receiveHid", otcContract.receiveHid);
                        infoObj.put("token", otcContract.token);
                        infoObj.put("cTime", otcContract.createTime);
                        infoObj.put("trigger", otcContract.trigger);
                        infoObj.put("name", otcContract.name);
                        infoObj.put("state", otcContract.state);
                        infoObj.put("action", otcContract.action);
                        infoObj.put("fromHid", otcContract.fromHid);
                        infoObj.put("toHid", otcContract.toHid);
                        infoObj.put("symbol", otcContract.symbol);
                        infoObj.put("currency", otcContract.currency);
                        infoObj.put("amount", otcContract.amount);
                        infoObj.put("currencyAmount", otcContract.currencyAmount);
                    }
                    jData.put("meta", infoObj);
                }
                break;
            }
            // The result is the compact JSON text, or null if any put failed with JSONException.
            return jData.toString();
        } catch (JSONException je) {
            return null;
        }
    }

    /**
     * In this method type and timestamp are the parameters, while uuid and mimeType are this
     * entry's own fields. For uuid "m1" and RECEIPT_READ the receipt uuid is "receipt|read|m1",
     * and its meta points back with origUUID "m1".
     */
    public JSONObject buildReceiptMessage(int type, long timestamp, String tag) {
        String receiptUuid = "";
        switch (type) {
            case RECEIPT_READ:
                receiptUuid = "receipt|read|" + uuid;
                break;
            case RECEIPT_READ_UI:
                receiptUuid = "receipt|readui|" + uuid;
                break;
            case RECEIPT_WITHDRAW:
                receiptUuid = "receipt|withdrew|" + uuid;
                break;
            case RECEIPT_EXPIRED:
                receiptUuid = "receipt|expired|" + uuid;
                break;
            case RECEIPT_SHOWN:
                receiptUuid = "receipt|shown|" + uuid;
                break;
            case RECEIPT_DELIVERED:
                receiptUuid = "receipt|delivered|" + uuid;
                break;
            case RECEIPT_DESTRUCTOR:
                receiptUuid = "receipt|removed|" + uuid;
                break;
            case RECEIPT_FORWARD:
                receiptUuid = "receipt|forward|" + uuid;
                break;
            default:
                FileLogger.info("bad receipt type: " + type);
                return null;
        }

        // The MIME type matches the map entry for TYPE_RECEIPT, so fromJson on this object yields
        // a receipt entry with origUUID and the receipt kind copied into extraData.
        try {
            JSONObject jData = new JSONObject();
            jData.put("ctime", timestamp);
            jData.put("uuid", receiptUuid);
            jData.put("MIMETYPE", "application/receipt");
            jData.put("si", 1);

            JSONObject jMeta = new JSONObject();
            jMeta.put("origUUID", uuid);
            jMeta.put("origMimeType", mimeType);
            jMeta.put("type", type);
            // TextUtils.isEmpty covers both null and "", so either leaves the tag out.
            if (!TextUtils.isEmpty(tag)) {
                jMeta.put("tag", tag);
            }
            jData.put("meta", jMeta);

            return jData;
        } catch (JSONException je) {
            return null;
        }
    }

    /**
     * Builds the recall notice for this entry with uuid "withdraw|" plus the entry's uuid.
     * fromJson maps its MIME type to TYPE_WITHDRAW and copies origUUID into extraData.
     */
    public JSONObject buildWithdrawMessage(long timestamp) {
        try {
            JSONObject jData = new JSONObject();
            jData.put("ctime", timestamp);
            jData.put("uuid", "withdraw|" + uuid);
            jData.put("MIMETYPE", "application/withdraw");
            jData.put("si", 1);

            JSONObject jMeta = new JSONObject();
            jMeta.put("origUUID", uuid);
            jData.put("meta", jMeta);

            return jData;
        } catch (JSONException je) {
            return null;
        }
    }

    /**
     * Any parse failure, including null or invalid text, is printed and returns null instead of
     * throwing.
     */
    public static MessageEntry fromJsonString(String text) {
        try {
            final JSONObject jData = new JSONObject(text);
            return fromJson(jData);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses the wire form: MIME type to type code, common keys, then one branch per payload type.
     * Missing required keys or any throw return null. Some failures return an entry marked
     * TYPE_UNKNOWN, which is still dropped when the JSON has si equal to 1.
     */
    public static MessageEntry fromJson(JSONObject jData) {
        if (jData == null) {
            return null;
        }
        try {
            MessageEntry msg = new MessageEntry();

            // "MIMETYPE" and "uuid" are required: getString throws on a missing key and the outer
            // catch returns null.
            msg.mimeType = jData.getString("MIMETYPE");
            msg.type = getTypeForMime(msg.mimeType);

            msg.notifyFlag = (jData.optInt("nf", 0) == 1);
            msg.hasAd = jData.optInt("hasAd", 0);
            msg.originalJson = jData.toString();

            // A server time replaces the client time; "ctime" is required only when "stime" is
            // absent or exactly -1. For {"ctime":5} the timestamp is 5, and adding "stime":9 makes
            // it 9.
            long serverTime = jData.optLong("stime", -1);
            if (serverTime == -1) {
                msg.timestamp = jData.getLong("ctime");
            } else {
                msg.timestamp = serverTime;
            }

            msg.uuid = jData.getString("uuid");
            JSONObject jBody = jData.optJSONObject("body");
            // optString turns a non-string body into its text form, so an object body is kept as
            // JSON text.
            String body = jData.optString("body", "");

            // The meta value is read three ways: as an object for most payloads, as raw text for
            // metaJson, and as an array for rich-URL mentions; only one of the object and array
            // views can be non-null.
            JSONObject jMeta = jData.optJSONObject("meta");
            String orig = jData.optString("meta", "");
            JSONArray jArray = jData.optJSONArray("meta");

            msg.body = body;
            msg.metaJson = orig;
            msg.flags = jData.optLong("flags", 0);
            msg.receiptTime = jData.optLong("receipt", 0);

            // A plain message without an object meta keeps mentions null; fromJsonList also
            // returns null for a missing or empty "ref".
            if (msg.type == TYPE_PLAIN) {
                if (jMeta != null) {
                    msg.mentions = MentionEntry.fromJsonList(jMeta);
                }
            } else if (msg.type == TYPE_STICKER) {
                if (jMeta != null) {
                    msg.sticker = StickerEntry.fromJson(jMeta);
                }
                if (msg.sticker == null) {
                    FileLogger.info("failed to parse sticker meta, mark type as unknown");
                    msg.type = TYPE_UNKNOWN;
                }
            } else if (msg.type == TYPE_CMD) {
                msg.cmd = CmdEntry.fromJson(jData);
                if (msg.cmd == null) {
                    FileLogger.info("failed to parse cmd, mark type as unknown");
                    msg.type = TYPE_UNKNOWN;
                }
            } else if (msg.type == TYPE_RECEIPT) {
                if (jMeta != null) {
                    msg.extraData = new HashMap<>();
                    msg.extraData.put("uuid", jMeta.optString("origUUID"));
                    msg.extraData.put("type", jMeta.optLong("type"));
                }
            } else if (msg.type == TYPE_WITHDRAW) {
                if (jMeta != null) {
                    msg.extraData = new HashMap<>();
                    msg.extraData.put("uuid", jMeta.optString("origUUID"));
                }
            } else if (msg.type == TYPE_ENCHANTMENT_ACTION) {
                if (jMeta != null) {
                    msg.giftNotice = GiftNotiEntry.fromJson(jMeta);
                }
                if (msg.giftNotice == null) {
                    FileLogger.info("failed to parse gift notify entry, mark type as unknown");
                    msg.type = TYPE_UNKNOWN;
                }
            } else if (msg.type == TYPE_AUDIO_NOTE) {
                if (jMeta != null) {
                    msg.voice = VoiceEntry.fromJson(jData);
                }
                if (msg.voice == null) {
                    FileLogger.info("failed to parse voice meta, mark type as unknown");
                    msg.type = TYPE_UNKNOWN;
                }
            } else if (msg.type == TYPE_VIDEO) {
                if (jMeta != null) {
                    msg.video = VideoEntry.fromJson(jMeta);
                }
                if (msg.video == null) {
                    FileLogger.info("failed to parse incoming video: " + jMeta);
                    msg.type = TYPE_UNKNOWN;
                }
            } else if (msg.type == TYPE_NEWS) {
                if (jMeta != null) {
                    msg.news = NewsEntry.fromJson(jMeta);
                }
                if (msg.news == null) {
                    FileLogger.info("failed to parse incoming news: " + jMeta);
                    msg.type = TYPE_UNKNOWN;
                }
            } else if (msg.type == TYPE_CONTENT_RICHFUN) {
                if (jMeta != null) {
                    msg.richFun = RichFunEntry.fromJson(jMeta);
                }
                if (msg.richFun == null) {
                    FileLogger.info("failed to parse incoming richFunNews: " + jMeta);
                    msg.type = TYPE_UNKNOWN;
                }
            } else if (msg.type == TYPE_LOCATION) {
                if (jMeta != null) {
                    JSONObject locObj = jMeta.optJSONObject("location");
                    if (locObj != null) {
                        msg.location = new LocationEntry();
                        msg.location.name = locObj.optString("name");
                        msg.location.address = locObj.optString("address");
                        msg.location.longitude = locObj.optDouble("longitude");
                        msg.location.latitude = locObj.optDouble("latitude");
                    }
                }
            } else if (msg.type == TYPE_ELIMINATE) {
                if (jMeta != null) {
                    msg.eliminate = EliminateEntry.fromJson(jMeta);
                }
            } else if (msg.type == TYPE_REDENVELOP) {
                if (jMeta != null) {
                    msg.redPackage = new RedPackageEntry();
                    msg.redPackage.message = jMeta.optString("message");
                    msg.redPackage.type = jMeta.optString("type");
                    msg.redPackage.token = jMeta.optString("token");
                    msg.redPackage.currency = jMeta.optString("currency");
                }
            } else if (msg.type == TYPE_TRANSFER) {
                if (jMeta != null) {
                    msg.transfer = new TransferEntry();
                    msg.transfer.message = jMeta.optString("message");
                    msg.transfer.type = jMeta.optString("type");
                    msg.transfer.token = jMeta.optString("token");
                    msg.transfer.currency = jMeta.optString("currency");
                    msg.transfer.amount = jMeta.optString("amount");
                }
            } else if (msg.type == TYPE_FILE_META) {
                msg.fileMeta = new FileMessageMetaEntry();
                if (jMeta != null) {
                    msg.fileMeta.filename = jMeta.optString("filename");
                    msg.fileMeta.origin = (jMeta.optInt("isOrigin") == 1);
                    JSONObject dlObj = jMeta.optJSONObject("download");
                    if (dlObj != null) {
                        msg.fileMeta.url = dlObj.optString("url");
                        msg.fileMeta.size = dlObj.optLong("size");
                        msg.fileMeta.fid = dlObj.optString("fid");
                    }
                }
            } else if (msg.type == TYPE_WALLET_BALANCE_CHANGE) {
                if (jMeta != null) {
                    msg.walletBalanceChange = WalletBalanceChangeEntry.fromJson(jMeta);
                }
            } else if (msg.type == TYPE_CONTRACT) {
                if (jMeta != null) {
                    msg.contract = new ContractEntry();
                    msg.contract.message = jMeta.optString("message");
                    msg.contract.type = jMeta.optString("type");
                    msg.contract.token = jMeta.optString("token");
                    msg.contract.symbol = jMeta.optString("symbol");
                    msg.contract.amount = jMeta.optString("amount");
                }
            } else if (msg.type == TYPE_ARBITRATE) {
                if (jMeta != null) {
                    msg.arbitrate = new ArbitrateMsgEntry();
                    msg.arbitrate.token = jMeta.optString("token");
                    msg.arbitrate.currency = jMeta.optString("currency");
                    // An empty or non-integer amount such as "1.5" leaves arbitrate.amount unset;
                    // the parse error is swallowed.
                    String amountStr = jMeta.optString("amount");
                    if (!TextUtils.isEmpty(amountStr)) {
                        try {
                            msg.arbitrate.amount = new BigInteger(amountStr);
                        } catch (Throwable e) {
                        }
                    }
                    msg.arbitrate.state = jMeta.optString("state");
                    msg.arbitrate.contractToken = jMeta.optString("contractToken");
                    msg.arbitrate.arbitratorHid = jMeta.optString("arbitratorHid");
                    msg.arbitrate.fromHid = jMeta.optString("fromHid");
                    msg.arbitrate.toHid = jMeta.optString("toHid");
                    msg.arbitrate.message = jMeta.optString("message");
                }
            } else if (msg.type == TYPE_WALLET_DEPOSIT_CHANGE) {
                if (jMeta != null) {
                    msg.walletDepositChange = new WalletDepositChangeEntry();
                    msg.walletDepositChange.symbol = jMeta.optString("symbol");
                    msg.walletDepositChange.token = jMeta.optString("token");
                    msg.walletDepositChange.status = jMeta.optString("status");
                    msg.walletDepositChange.amount = jMeta.optString("amount");
                }
            } else if (msg.type == TYPE_OTC_CONTRACT || msg.type == TYPE_OTC_CONTRACT_EVENT) {
                if (jMeta != null) {
                    msg.otcContract = new OtcContractEntry();
                    // Hid fields of OTC contracts pass through PhoneNumberHelper.formatHid, while
                    // the OTC arbitration hids further down are stored as received.
                    msg.otcContract.createHid = PhoneNumberHelper.formatHid(jMeta.optString("createHid"));
                    msg.otcContract.receiveHid = PhoneNumberHelper.formatHid(jMeta.optString("receiveHid"));
                    msg.otcContract.token = jMeta.optString("token");
                    msg.otcContract.createTime = jMeta.optLong("cTime");
                    msg.otcContract.trigger = PhoneNumberHelper.formatHid(jMeta.optString("trigger"));
                    msg.otcContract.name = jMeta.optString("name");
                    msg.otcContract.state = jMeta.optString("state");
                    msg.otcContract.action = jMeta.optString("action");
                    msg.otcContract.fromHid = PhoneNumberHelper.formatHid(jMeta.optString("fromHid"));
                    msg.otcContract.toHid = PhoneNumberHelper.formatHid(jMeta.optString("toHid"));
                    msg.otcContract.symbol = jMeta.optString("symbol");
                    msg.otcContract.currency = jMeta.optString("currency");
                    // amount must be an integer string for BigInteger, while currencyAmount goes
                    // through BigDecimal. So "12.5" fails for amount and is logged, yet loads for
                    // currencyAmount.
                    try {
                        String amountStr = jMeta.optString("amount");
                        if (!TextUtils.isEmpty(amountStr)) {
                            msg.otcContract.amount = new BigInteger(amountStr);
                        }
                    } catch (Throwable e) {
                        FileLogger.infoWithThrowable("could not load otc amount", e);
                    }
                    try {
                        String amountStr = jMeta.optString("currencyAmount");
                        if (!TextUtils.isEmpty(amountStr)) {
                            msg.otcContract.currencyAmount = new BigDecimal(amountStr);
                        }
                    } catch (Throwable e) {
                        FileLogger.infoWithThrowable("could not load otc currency amount", e);
                    }
                    msg.otcContract.type = jMeta.optString("type");
                }
            } else if (msg.type == TYPE_OTC_ORDER) {
                if (jMeta != null) {
                    msg.otcOrder = new OTCMsgOrderEntry();
                    msg.otcOrder.token = jMeta.optString("token");
                    msg.otcOrder.createTime = jMeta.optLong("cTime");
                    msg.otcOrder.type = jMeta.optString("type");
                    msg.otcOrder.currency = jMeta.optString("currency");
                    msg.otcOrder.symbol = jMeta.optString("symbol");
                    msg.otcOrder.dropReason = jMeta.optInt("dropReason");
                }
            } else if (msg.type == TYPE_OTC_ARBITRATE) {
                if (jMeta != null) {
                    msg.otcArbitrate = new OTCMsgArbitrateEntry();
                    msg.otcArbitrate.token = jMeta.optString("token");
                    msg.otcArbitrate.symbol = jMeta.optString("symbol");
                    try {
                        String amountStr = jMeta.optString("amount");
                        if (!TextUtils.isEmpty(amountStr)) {
                            msg.otcArbitrate.amount = new BigInteger(amountStr);
                        }
                    } catch (Throwable e) {
                    }
                    msg.otcArbitrate.currency = jMeta.optString("currency");
                    try {
                        String amountStr = jMeta.optString("currencyAmount");
                        if (!TextUtils.isEmpty(amountStr)) {
                            msg.otcArbitrate.currencyAmount = new BigDecimal(amountStr);
                        }
                    } catch (Throwable e) {
                    }
                    msg.otcArbitrate.contractToken = jMeta.optString("contractToken");
                    msg.otcArbitrate.fromHid = jMeta.optString("fromHid");
                    msg.otcArbitrate.toHid = jMeta.optString("toHid");
                    msg.otcArbitrate.arbitratorHid = jMeta.optString("arbitratorHid");
                    msg.otcArbitrate.arbitrationState = jMeta.optString("arbitrationState");
                    msg.otcArbitrate.action = jMeta.optString("action");
                }
            } else {
                // remaining types share the body / download / text-entry parsing
                if (msg.type == TYPE_RICH_URL && jArray != null) {
                    msg.mentions = MentionEntry.fromJsonList(jArray.getJSONObject(0));
                }

                // A "richurl" key replaces the body for every type in this branch. Informers
                // without it take their body from the raw meta text, which InformerEntry.fromJson
                // then parses.
                if (jData.has("richurl")) {
                    msg.body = jData.optString("richurl");
                } else {
                    if (msg.type == MessageEntry.TYPE_INFORMER) {
                        msg.body = jData.optString("meta");
                    }
                }
                // Download details load only when the download object has a "url"; codec,
                // duration, width and height are read from meta whenever it is an object.
                if (jMeta != null) {
                    JSONObject dlData = jMeta.optJSONObject("download");
                    if (dlData != null && dlData.has("url")) {
                        msg.hypertext.url = dlData.optString("url", "");
                        msg.hypertext.size = dlData.optLong("size");
                        msg.hypertext.fid = dlData.optString("fid", "");
                        msg.hypertext.md5 = dlData.optString("md5", "");
                    }
                    msg.hypertext.codec = jMeta.optString("codec");
                    msg.duration = jMeta.optInt("duration", -1);
                    msg.hypertext.width = jMeta.optInt("w");
                    msg.hypertext.height = jMeta.optInt("h");
                }

                // Unlike the earlier branches, these payload failures return null at once, so a
                // rich-URL message with no URL, or a card or alarm body that does not parse, is
                // dropped instead of kept as unknown.
                if (msg.type == MessageEntry.TYPE_RICH_URL) {
                    msg.richUrls = RichUrlEntry.fromJsonOrString(jData, msg.body);
                    if (!msg.hasRichUrls()) {
                        return null;
                    }
                } else if (msg.type == MessageEntry.TYPE_VCARD) {
                    msg.vCard = VCardEntry.parseVCard(msg.body);
                    if (msg.vCard == null) {
                        return null;
                    }
                } else if (msg.type == MessageEntry.TYPE_NAMECARD) {
                    msg.nameCard = NameCardEntry.parseVCard(msg.body);
                    if (msg.nameCard == null) {
                        return null;
                    }
                } else if (msg.type == MessageEntry.TYPE_ALARM) {
                    msg.alarm = AlarmEntry.parse(msg.body);
                    if (msg.alarm == null) {
                        return null;
                    }
                } else if (msg.type == MessageEntry.TYPE_INFORMER) {
                    msg.informer = InformerEntry.fromJson(msg.body);
                    if (msg.informer == null) {
                        return null;
                    }
                } else if (msg.type == TYPE_ABSTRACT) {
                    msg.textAbstract = TextAbstractEntry.fromJsonObject(jMeta);
                    if (msg.textAbstract == null) {
                        return null;
                    }
                }
            }

            // Unknown entries, whether from an unmapped MIME type or a failed payload, are dropped
            // when si is 1 and otherwise returned with originalJson kept.
            if (msg != null && msg.type == TYPE_UNKNOWN && jData.optInt("si", 0) == 1) {
                FileLogger.info("ignore message: " + jData);
                return null;
            }
            return msg;
        } catch (Throwable e) {
            FileLogger.errorWithThrowable("failed to parse message: " + jData, e);
        }
        return null;
    }

    /**
     * Exact map lookup first, then a case-insensitive check of the major type. "image/bmp" gives
     * TYPE_CONTENT_IMAGE, "video/mp4" gives TYPE_VIDEO, and "audio/mpeg", "text" or "/x" give -1.
     * A null argument misses the map and then throws at indexOf.
     */
    public static int getTypeForMime(String mime) {
        Integer retType;
        synchronized (typeByMimeType) {
            retType = typeByMimeType.get(mime);
        }
        if (retType != null) {
            return retType.intValue();
        }
        int colIndex = mime.indexOf("/");
        if (colIndex < 0) {
            return -1;
        }
        // Everything before the first slash is the major type; an empty major type, as in "/png",
        // falls through to -1.
        String majorType = mime.substring(0, colIndex);
        if (!TextUtils.isEmpty(majorType)) {
            if (majorType.equalsIgnoreCase("image")) {
                return TYPE_CONTENT_IMAGE;
            }
            if (majorType.equalsIgnoreCase("video")) {
                return TYPE_VIDEO;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Copies by writing the entry to a byte array and reading it back into a new instance, then
     * clears identity, timing and eliminate state so the copy can be sent as a new message. It
     * returns null when either pass fails; fields outside the stream, such as extraData, are not
     * carried over.
     */
    public static MessageEntry deepCopy(MessageEntry msg) {
        ByteArrayOutputStream bos = null;
        ObjectOutputStream oos = null;
        byte[] array = null;

        try {
            bos = new ByteArrayOutputStream();
            // writeUTF throws on null, and senderId defaults to null, so this override writes ""
            // for any null string and lets entries with unset strings be copied. The copy's
            // readExternal then sees those fields as "".
            oos = new ObjectOutputStream(bos) {
                @Override
                public void writeUTF(String str) throws IOException {
                    super.writeUTF(str != null ? str : "");
                }
            };
            // A payload failure inside writeExtra is swallowed by writeExternal, so the bytes may
            // stop early; readExternal on the copy then marks it unknown instead of failing the
            // copy.
            msg.writeExternal(oos);
            oos.flush();
            array = bos.toByteArray();
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("could not create deep copy 1", e);
            return null;
        } finally {
            CursorUtils.closeQuietly(bos);
            CursorUtils.closeQuietly(oos);
        }

        // Reading into a fresh instance gives new callLog, hypertext and groupEvent objects, so
        // the copy shares no nested payload holder with the source.
        MessageEntry newMsg = new MessageEntry();
        ByteArrayInputStream bis = null;
        ObjectInputStream ois = null;

        try {
            bis = new ByteArrayInputStream(array);
            ois = new ObjectInputStream(bis);
            newMsg.readExternal(ois);
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("could not create deep copy 2", e);
            return null;
        } finally {
            CursorUtils.closeQuietly(bis);
            CursorUtils.closeQuietly(ois);
        }

        // The identity strings become null, so they must be set again before the copy goes through
        // writeExternal, which writes them outside its try block.
        newMsg.senderId = null;
        newMsg.uuid = null;
        newMsg.conversationId = null;
        newMsg.recipientHid = null;
        newMsg.timestamp = -1;

        newMsg.senderHid = "";
        // The copy always gets subType 1 and -1 for every delivery timestamp, whatever the source
        // held.
        newMsg.subType = 1;
        newMsg.sendStartTime = -1;
        newMsg.sendEndTime = -1;
        newMsg.deliverStartTime = -1;
        newMsg.deliverEndTime = -1;
        newMsg.readStartTime = -1;
        newMsg.readEndTime = -1;
        newMsg.expireTime = -1;

        newMsg.recallTime = -1;
        newMsg.hasEliminateFlag = false;
        // Only the flag is cleared; eliminate stays loaded, and writeExtra will not stream it
        // again unless the type itself is TYPE_ELIMINATE.
        newMsg.hasEliminate = false;

        return newMsg;
    }

}
