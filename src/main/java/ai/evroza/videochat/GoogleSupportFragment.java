/*
 * Three buttons exercise the RemoteConfig wrapper around one key, idc_config. One installs
 * settings and a default and then reads the key. One does the same, then fetches and activates on
 * success. One just reads the key as it stands. Every path ends by showing the current value in a
 * styled toast, so the buttons can be pressed in any order to compare the default with a fetched
 * value.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.HashMap;

@SuppressLint("InflateParams")
public class GoogleSupportFragment extends BaseContainerFragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        View localView = paramLayoutInflater.inflate(R.layout.fh, null);
        localView.findViewById(R.id.g5).setOnClickListener(this);
        localView.findViewById(R.id.g6).setOnClickListener(this);
        localView.findViewById(R.id.g7).setOnClickListener(this);
        return localView;
    }

    @Override
    public String getPageName() {
        return "TestGoogleSupport";
    }

    @Override
    public void onClick(View paramView) {
        switch (paramView.getId()) {
            case R.id.g5:
                initConfig();
                break;
            case R.id.g6:
                // The fetch is handed to ThreadDispatcher with a delay of 100 rather than run
                // inside the click, so the click returns before any fetch work starts.
                ThreadDispatcher.executeDelayed(new Runnable() {
                    public void run() {
                        GoogleSupportFragment.this.fetchConfig();
                    }
                }, 100);
                break;
            case R.id.g7:
                showConfig();
                break;
            default:
                break;
        }
    }

    /**
     * Installs the same settings and default map as fetchConfig, then reads the key once and shows
     * it for longer than a short toast.
     */
    private void initConfig() {
        RemoteConfig localRemoteConfig = RemoteConfig.getInstance();
        localRemoteConfig.setConfigSettings(new RemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build());

        HashMap<String, Object> localHashMap = new HashMap<>();
        localHashMap.put("idc_config", "http://idc.config.example");
        localRemoteConfig.setDefaults(localHashMap);
        String firstVar = localRemoteConfig.getString("idc_config");
        StyledToastUtils.showToast("getConfig : " + firstVar, 1);
    }

    private void fetchConfig() {
        RemoteConfig localRemoteConfig = RemoteConfig.getInstance();
        localRemoteConfig.setConfigSettings(new RemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build());
        HashMap<String, Object> localHashMap = new HashMap<>();
        localHashMap.put("idc_config", "http://idc.config.example");
        localRemoteConfig.setDefaults(localHashMap);

        // The listener runs once the fetch ends, either way. Because activate is called only on
        // success, after a failure the value read below is the one that was active before the
        // fetch.
        localRemoteConfig.fetch(0L).addOnCompleteListener( new  CompletionListener<Void>() {
            @Override
            public void onComplete(SmsTask<Void> task) {
                if (task.isSuccessful()) {
                    Toast.makeText(getActivity(), "Fetch Succeeded",
                            Toast.LENGTH_SHORT).show();

                    RemoteConfig.getInstance().activate();

                } else {
                    Toast.makeText(getActivity(), "Fetch Failed",
                            Toast.LENGTH_SHORT).show();
                }
                String  userCntThreshold = RemoteConfig.getInstance().getString("idc_config");
                StyledToastUtils.showToast("getConfig : " + userCntThreshold, 1);
            }
        });
    }

    /**
     * Reads without touching settings or defaults, so the result depends on what an earlier
     * initConfig or fetchConfig left in place.
     */
    private void showConfig(){
        String userCntThreshold = RemoteConfig.getInstance().getString("idc_config");
        StyledToastUtils.showToast("getConfig : " + userCntThreshold, 1);
    }
}
