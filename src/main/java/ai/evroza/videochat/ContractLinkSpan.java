/*
 * Clickable, non-underlined link span for contract messages. Its color comes from a resource id.
 * onClick opens a screen chosen by the LinkParams set earlier through setParams. Type 0 opens the
 * arbitration group conversation. Type 1 opens the arbitration detail while an appeal is active,
 * and otherwise opens the OTC or general contract screen for the first or second party. Clicks do
 * nothing when the activity is gone or when no params have been set.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.conversation.ConversationActivity;

public class ContractLinkSpan extends ClickableSpan {

    private final Activity activity;
    /**
     * Must be set through setParams before the span is clicked. Until then, onClick only logs in
     * debug builds.
     */
    private LinkParams params;
    private int colorRes;

    /**
     * Plain holder for everything onClick needs. type selects the group-chat path (0) or the
     * contract path (1), and which other fields matter depends on that choice.
     */
    public static class LinkParams {
        public boolean secondParty;
        public boolean firstParty;
        public int type;
        public String arbitrateGroupHid;
        public boolean appealing;
        public String appealToken;
        public String token;
        public String firstPartyPeerId;
        public String secondPartyPeerId;
        public String contractType;

        public LinkParams() {

        }
    }

    public void setParams(LinkParams params) {
        this.params = params;
    }

    public ContractLinkSpan(Activity activity, int colorRes) {
        this.colorRes = colorRes;
        this.activity = activity;
    }

    /**
     * Normal sans-serif text in the given color without an underline, so the link looks like
     * colored text rather than a default hyperlink.
     */
    @Override
    public void updateDrawState(TextPaint paint) {
        super.updateDrawState(paint);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        paint.setColor(AppContext.get().getResources().getColor(colorRes));
        paint.setUnderlineText(false);
    }

    @Override
    public void onClick(View view) {
        // Clicks that arrive after the activity has died are ignored, so no screen is started from
        // a dead activity.
        if (!ActivityState.isActivityAlive(this.activity)) {
            return;
        }

        if (params == null) {
            if (DebugFlags.enabled) {
                Logger.info("[YEE_WALLET] please execute setParamsInfo()");
            }
            return;
        }
        // Type 0 needs arbitrateGroupHid. The conversation opens with the keyboard hidden, and an
        // empty id does nothing.
        if (params.type == 0) {
            if (!TextUtils.isEmpty(params.arbitrateGroupHid)) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("extra_action_show_keyboard", false);
                ConversationActivity.openConversationWithBundle(activity, params.arbitrateGroupHid, bundle);
            } else {
                if (DebugFlags.enabled) {
                    Logger.info("[YEE_WALLET] arbitrate group id is null, need execute method setArbitrateGroupHid");
                }
            }
        } else if (params.type == 1) {
            // An active appeal takes precedence over the party roles. Only appealToken is passed
            // on.
            if (params.appealing) { // 申诉中，跳转到仲裁详情页
                Bundle bundle = new Bundle();
                bundle.putString("extra_appeal_token", params.appealToken);
                DalvenoContainerActivity.presentFragmentWithAnim(activity, ArbitrateDetailFragment.class, bundle, 1);
            } else {
                // Viewers who are neither party are ignored here. Any type other than 0 or 1 is
                // ignored as well.
                if (params.firstParty || params.secondParty) {
                    // OTC contracts need only the token and the appeal-entry flag. The party
                    // identity is not passed.
                    if ("OTCCONTRACT".equals(params.contractType)) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("present_flags", 34);
                        bundle.putString("extra_token", params.token);
                        bundle.putBoolean("extra_appeal_enter", true);
                        DalvenoContainerActivity.presentFragmentWithAnim(activity, OtcDealOperateFragment.class, bundle, 1);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putInt("present_flags", 34);
                        bundle.putString("extra_token", params.token);
                        // When both flags are set, the first party wins. The matching peer id
                        // travels with the party type.
                        if (params.firstParty) {
                            bundle.putString("extra.party.type", "contract.first.party");
                            bundle.putString("extra.peer.id", params.firstPartyPeerId);
                        } else if (params.secondParty) {
                            bundle.putString("extra.party.type", "contract.second.party");
                            bundle.putString("extra.peer.id", params.secondPartyPeerId);
                        }
                        DalvenoContainerActivity.presentFragmentWithAnim(activity, ContractHandlerFragment.class, bundle, 1);
                    }
                } else {
                    if (DebugFlags.enabled) {
                        Logger.info("[YEE_WALLET] the role is not arbitrator or partA or PartB, so do nothing");
                    }
                }
            }
        }
    }
}
