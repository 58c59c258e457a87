/*
 * Sell-side market page. After the base views are wired, it sets the header text, sets orderType
 * to OTC_SELL and attaches an OtcOrderListPresenter for OTC_SELL as the list adapter.
 */
package ai.evroza.videochat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class OtcSellMarketFragment extends BaseOtcMarketFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        headerText.setText(activity.getResources().getString(R.string.ahg));
        // orderType is set after the base onCreateView returns; the base code reads it later, when
        // a click or scroll happens.
        orderType = "OTC_SELL";
        initContent();
        return view;
    }

    @Override
    protected void initContent()
    {
        // A null dataStore moves manager and presenter creation into a ThreadDispatcher task, with
        // setAdapter posted back to the main thread; otherwise the presenter is built and attached
        // inline.
        if(dataStore == null)
        {
            ThreadDispatcher.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    if (accountInfo == null)
                    {
                        accountInfo = UserDataManager.getContactManager();
                    }
                    dataStore = UserDataManager.getWalletManager();
                    listPresenter = new OtcOrderListPresenter(activity, OtcSellMarketFragment.this, recyclerView, lifecycleHelper,
                            dataStore, accountInfo, "OTC_SELL");
                    ThreadDispatcher.postToMain(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            recyclerView.setAdapter(listPresenter);
                        }
                    });
                }
            });
        }
        else
        {
            listPresenter = new OtcOrderListPresenter(activity, this, recyclerView, lifecycleHelper,
                    dataStore, accountInfo, "OTC_SELL");
            recyclerView.setAdapter(listPresenter);
        }
    }
}
