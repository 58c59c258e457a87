package ai.evroza.videochat;

/**
 * The selection page under the name the appeal form opens it by; the page is
 * WalletSelectCoinFragment, and these keys are its own under the appeal form's names.
 */
public class ContainerPages extends WalletSelectCoinFragment {

    public static final String KEY_TYPE = KEY_SELECT_STYLE;
    public static final String TYPE_APPEAL_REASON = VALUE_APPEAL_REASON;
    public static final String KEY_SELECTED_REASON = KEY_APPEAL_REASON;
    public static final String KEY_RESULT_REASON = BACK_COIN_NAME;
}
