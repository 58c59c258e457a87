package ai.evroza.videochat;

/**
 * What an invite (dynamic) link carries: the query (action, sender, targets, position, share id)
 * and the preview and store parameters of the link.
 */
public class InviteLinkParams {
    public String action;
    /** Sender hid (query "fromid"). */
    public String fromId;
    /** Invited hids (query "toid"). */
    public String[] toIds;
    /** Where the invite was made (query "position"). */
    public String position;
    /** Query "shareID". */
    public String shareId;
    public String url;

    public String title;
    public String subTitle;
    public String imageUrl;
    public String reportId;

    /** Set by the contact list's SMS invite. */
    public String accountId;
    public String[] phoneNumbers;
    public String inviteTag;

    public String socialTitle;
    public String socialDescription;
    public String socialImageUrl;
    public String socialExtra1;
    public String socialExtra2;
    public String iosBundleId;
    public String iosAppStoreId;
    public String iosFallbackUrl;
    public String campaignName;
    public String campaignMedium;
    public String campaignContent;
}
