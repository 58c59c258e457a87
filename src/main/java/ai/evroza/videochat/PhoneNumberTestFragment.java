/*
 * Test screen that parses the typed phone number with CN as the default region. It shows the
 * joined digits, the numeric pid, the id returned by IdUtils.pidToHid and whether the parser
 * judges the number valid.
 */
package ai.evroza.videochat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

public class PhoneNumberTestFragment extends BaseFragment implements View.OnClickListener
{

	EditText phoneInput = null;
	TextView resultView = null;

	@Override
	public String getPageName()
	{
		return "TestPhoneNumber";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View contentView = inflater.inflate(R.layout.fj, container, false);
		phoneInput = (EditText) contentView.findViewById(R.id.w1);
		resultView = (TextView) contentView.findViewById(R.id.aop);
		contentView.findViewById(R.id.g0).setOnClickListener(this);
		return contentView;
	}

	@Override
	public void onClick(View v)
	{
		String input = phoneInput.getEditableText().toString();
		Logger.info("input: " + input);

		PhoneNumberParser parser = IdUtils.getPhoneNumberUtil();
		PhoneNumberData.PhoneNumber2 ppn = null;
		try
		{
			// CN is used as the region when the input carries no country code of its own; a parse
			// failure leaves ppn null and the click does nothing.
			ppn = parser.parse(input, "CN");
			Logger.debug(ppn.toString());
		}
		catch (NumberParseException e1)
		{
		}
		if (ppn == null)
		{
			// unparseable input, nothing to show
			return;
		}
		// Country code and national number are joined as digits; for example, 1 and 5550100 give
		// 15550100.
		String phoneNumber = "" + ppn.getCountryCode() + ppn.getNationalNumber();
		long pid = 0;
		try
		{
			// If the digits do not fit in a long, pid stays 0 and the hid below is computed from
			// 0.
			pid = Long.parseLong(phoneNumber);
		}
		catch (NumberFormatException nfe)
		{
			Logger.infoWithThrowable("format error", nfe);
		}
		String plusNumber = "+" + phoneNumber;
		String hid = IdUtils.pidToHid(pid);
		boolean isValid = parser.isValidNumber(ppn);
		// Each field goes on its own line, prefixed with "f - " after the first.
		resultView.setText("Input: " + input + "\n" + "f - " + "Phone: " + phoneNumber + "\n" + "f - " + "pid: " + pid + "\n" + "f - " + "hid: " + hid + "\n" + "f - " + "isValid: " + isValid);
	}
}
