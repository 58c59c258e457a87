/*
 * Hashes a typed password with the logged-in account's pid and shows the result. A click on the
 * convert button submits a task to a TaskRunner. The background part reads the field and computes
 * the hash, then posts the display, clipboard copy and toast back to the UI thread. The runner is
 * created in onCreate and cancelled in onDestroyView.
 */
package ai.evroza.videochat;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

public class DataConvertFragment extends
		BaseContainerFragment implements View.OnClickListener {
	
	EditText passwordEdit;
	
	Button convertButton;
	
	TextView resultText;
	
	private TaskRunner taskRunner;
	
	@Override
	protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout titlebarContainer, YCTitleBar titleBar) {
		titleBar.setTitle("数据转换工具页面");
		titleBar.setNavigationIcon(R.drawable.ah1);
		// The navigation icon closes the page.
		titleBar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		taskRunner = new TaskRunner(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		if(null != taskRunner)
		{
			taskRunner.cancel();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fe, container, false);
		
		passwordEdit = (EditText)view.findViewById(R.id.acn);

		convertButton = (Button)view.findViewById(R.id.acm);
		
		resultText = (TextView)view.findViewById(R.id.ack);
		
		convertButton.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.acm:
		{
			convert();
			
			break;
		}
		}
	}
	
	public void convert()
	{
		taskRunner.submit(new TaskCallback(){
			public void doInBackground()
			{
				final String password = passwordEdit.getText().toString().trim();
				
				// entry.pid is passed to the hash along with the password, and the same pid is
				// shown in the result text.
				LoginEntry entry = ServiceLocator.getAccountManager().getLoginEntry();
				// Stays empty if hashing throws, and the empty string is then shown and copied.
				String encode = "";
				try
				{
					encode = AccountApi.PasswordUtil.hashPassword(password, entry.pid);
				}
				catch(Exception e)
				{
					
				}
				
				// Final copies so the UI runnable can capture them.
				final String _encode = encode;
				final LoginEntry _entry = entry;
				
				taskRunner.postToUi(new Runnable(){
					public void run()
					{
						resultText.setText("pid(" + _entry.pid + "), password(" + password + ")\nencode(" + _encode + ")");
						
						// Copies the hash to the clipboard before the toast confirms the copy.
						ClipboardHelper.setClipboardText(getActivity(), _encode);
						
						StyledToastUtils.showToast("密码已经复制到剪切板", Toast.LENGTH_LONG);
					}
				});
			}
		});
	}

	@Override
	public String getPageName() {
		return "test";
	}

}
