/*
 * Builds an invite dynamic link from a typed URL and offers to send it by SMS. The build button
 * URL-encodes the field into InviteLinkParams and hands it to DynamicLinkHelper, whose callback
 * stores the link and shows it. The share button works only after that callback has set
 * generatedLink; otherwise it shows a toast instead.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

@SuppressLint("InflateParams")
public class DynamicLinkFragment extends BaseContainerFragment implements View.OnClickListener {

    private TextView linkResult;
    private EditText urlEdit;
    private View buildButton;
    private View shareButton;

    /**
     * Null until the build callback runs; the share button checks it.
     */
    private String generatedLink;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fd, null);
        linkResult = (TextView)view.findViewById(R.id.aod);

        urlEdit = (EditText)view.findViewById(R.id.w0);
        urlEdit.setText("demoapp://ui/web?url=http://www.demoapp.example&a=1&b=2");

        buildButton = view.findViewById(R.id.ec);
        buildButton.setOnClickListener(this);

        shareButton = view.findViewById(R.id.gi);
        shareButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v == buildButton) {
            // Empty input does nothing.
            if (!TextUtils.isEmpty(urlEdit.getText().toString())) {
                InviteLinkParams params = new InviteLinkParams();
                // The whole field is form-encoded into one value, so for example a=1&b=2 becomes
                // a%3D1%26b%3D2.
                params.url = URLEncoder.encode(urlEdit.getText().toString());
                DynamicLinkHelper.shareInviteLink(getActivity(), params, new DynamicLinkHelper.ShareCallback() {
                    @Override
                    public void onShareLink(String link) {
                        generatedLink = link;
                        linkResult.setText("Build DynamicLink complete, here is the link:\n" + link);
                    }
                });
            }
        }
        else if (v == shareButton)
        {
            if (!TextUtils.isEmpty(generatedLink))
            {
                Uri smsToUri = Uri.parse("smsto:+15555550100");
                // ACTION_SENDTO with an smsto: URI targets messaging apps, and the sms_body extra
                // pre-fills the message with the link.
                Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                intent.putExtra("sms_body", generatedLink);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No SMS app is available on this device.
                }
            }
            else
            {
                StyledToastUtils.showToast("请先生成dynamicLink", Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public String getPageName() {
        return "";
    }
}
