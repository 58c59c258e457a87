/*
 * Loads a DeviceConfig from a binder service looked up by name, shows its fields in edit texts,
 * spinners and a radio group, and writes the edited values back over the same service. onCreate
 * fetches the JSON on an internal thread and posts refreshViews to the main thread. onCreateView
 * builds the views and also calls refreshViews, so whichever of the two finishes last fills the
 * form. The step buttons change two integer fields in config. The save button runs collectConfig
 * to copy every view into config before sending it. The config object is shared between the loader
 * thread and the UI thread, and every refresh reads from it.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.dalveno.library.configurations.DeviceConfig;

/**
 * Debug page that loads a DeviceConfig as JSON from the "dalveno.debug" binder service, shows it for
 * editing, and writes it back with setConfig when saved.
 */
public class AudioDebugFragment extends BaseContainerFragment implements View.OnClickListener
{
	/**
	 * Each entry starts with its numeric value before the '.', and the values run 0 to 3 in order,
	 * so a value equals its position; refreshViews relies on that when it selects
	 * config.defaultAudioMode directly as a position.
	 */
	private static final String[] modeNames  = new String[]{"0. NORMAL", "1. RINGTONE", "2. IN_CALL", "3. IN_COMMUNICATION" };
	/**
	 * The gain and filter spinners use arrays holding {0, 1, 2}, so a config value is also its own
	 * spinner position.
	 */
	private static final  Integer[] levelValues  = new Integer[]{ 0, 1, 2 };
	private static final  Integer[] levelValues2  = new Integer[]{ 0, 1, 2 };
	private static final  Integer[] micValues = new Integer[]{ 0, 1, 2 };
	private static final  Integer[] gainValues = new Integer[]{ 0, 1, 2 };
	/**
	 * Entries run from -1 upward, so position = recordStream + 1; for example recordStream -1
	 * selects position 0, and recordStream 4 selects "4. CALL" at position 5. collectConfig parses
	 * the value back from the text before the '.', so that prefix format must be kept.
	 */
	private static final String[] streamTypeNames  = new String[]{"-1. COMMUNICATION", "0. DEFAULT", "1. MIC", "2.UPLINK", "3. DOWNLINK", "4. CALL", "5. CAMCORDER", "6. RECOGNITION", "7. COMMUNICATION" };
	
	CheckBox debugCheck;
	
	RadioGroup algoGroup;
	
	EditText sampleRateEdit;
	
	Spinner modeSpinner;
	
	EditText bitrateEdit;
	
	EditText thresholdEdit;
	
	Spinner gainSpinner;
	
	Spinner levelSpinner;
	
	EditText timeoutEdit;
	
	EditText delayEdit;
	
	Spinner micSpinner;
	
	Spinner uplinkSpinner;
	
	Spinner streamSpinner;
	
	/**
	 * Set by the loader thread in onCreate and stays null if the binder lookup fails; saveConfig
	 * then skips the remote call.
	 */
	private volatile DebugConfigService service = null;
	private boolean debugEnabled = false;

	/**
	 * Written by the loader thread and read on the UI thread, hence volatile; null until the
	 * service returns a config.
	 */
	volatile DeviceConfig config = null;
	
	/**
	 * Copies every config field into its view, overwriting whatever the user has typed; called
	 * after loading, after each click and at view creation.
	 */
	private void refreshViews()
	{
		// Returns without touching the views until a config has been loaded, which makes the call
		// from onCreateView harmless when the loader is still running.
		if(null==config)
		{
			return;
		}
		if("aecm".equals(config.defaultAEC))
		{
			algoGroup.check(R.id.alf);
		}
		else
		{
			algoGroup.check(R.id.ale);
		}
		sampleRateEdit.setText(Integer.toString(config.defaultAecDelay));
		// Moves the cursor after the new number rather than leaving it at the start.
		sampleRateEdit.setSelection(sampleRateEdit.getText().length());
		
		modeSpinner.setSelection(config.defaultAudioMode);
		bitrateEdit.setText(Integer.toString(config.defaultRecordPlayOffset));
		thresholdEdit.setText(Integer.toString(config.defaultRecordPlayTolerance));
		gainSpinner.setSelection(config.playGain);
		levelSpinner.setSelection(config.recordGain);
		timeoutEdit.setText(Long.toString(config.playJitterCtrl));
		delayEdit.setText(Long.toString(config.recordJitterCtrl));
		micSpinner.setSelection(config.playLPF);
		uplinkSpinner.setSelection(config.recordLPF);
		// Shifts by one because streamTypeNames begins with the -1 entry.
		streamSpinner.setSelection(config.recordStream + 1);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The binder lookup and getConfig run off the main thread; results reach the views by
		// posting back to the main looper.
		ThreadHelper.postToInternal(new Runnable(){
			public void run()
			{
				service = DebugConfigService.Stub.asInterface(BinderLookup.getBinder("dalveno.debug"));
				if(null==service)
				{
					return;
				}

				try
				{
					String _config = service.getConfig();
					// A null reply leaves config null, and refreshViews then does nothing.
					if(null!=_config)
					{
						config = DeviceConfig.fromJson(_config);
					}
				}
				catch(RemoteException e)
				{
					e.printStackTrace();
				}
				// Posted even when loading failed. The view check skips the refresh if the view
				// does not exist; in that case the later refreshViews call in onCreateView fills
				// the form.
				new Handler(Looper.getMainLooper()).post(new Runnable(){
					public void run()
					{
						if(null!=getView())
						{
							refreshViews();
						}
					}
				});
			}
		});
	}

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fb, null);
		debugCheck = (CheckBox)view.findViewById(R.id.ain);
		debugCheck.setChecked(false);
		debugCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				debugEnabled = isChecked;
			}
		});
		algoGroup = (RadioGroup)view.findViewById(R.id.alh);
		// Writes the chosen algorithm straight into config as the selection changes; collectConfig
		// reads the same choice again on save.
		algoGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				switch(checkedId)
				{
				case R.id.ale:
				{
					config.defaultAEC = "aec";
					break;
				}
				case R.id.alf:
				{
					config.defaultAEC = "aecm";
					break;
				}
				}
			}
		});
		sampleRateEdit = (EditText)view.findViewById(R.id.alg);
		modeSpinner = (Spinner)view.findViewById(R.id.ali);
		ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(getContext(), R.layout.k3, modeNames);
		modeSpinner.setAdapter(modeAdapter);
		Button xUpButton = (Button)view.findViewById(R.id.als);
		xUpButton.setOnClickListener(this);
		Button xDownButton = (Button)view.findViewById(R.id.alr);
		xDownButton.setOnClickListener(this);
		bitrateEdit =  (EditText)view.findViewById(R.id.alq);
		Button thUpButton = (Button)view.findViewById(R.id.alw);
		thUpButton.setOnClickListener(this);
		Button thDownButton = (Button)view.findViewById(R.id.alv);
		thDownButton.setOnClickListener(this);
		thresholdEdit = (EditText)view.findViewById(R.id.alu);
		gainSpinner = (Spinner)view.findViewById(R.id.alk);
		// levelValues and levelValues2 back gainSpinner and levelSpinner, which refreshViews fills
		// from playGain and recordGain.
		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(getContext(), R.layout.k3, levelValues);
		gainSpinner.setAdapter(adapter);
		levelSpinner = (Spinner)view.findViewById(R.id.aln);
		ArrayAdapter<Integer> adapter2 = new ArrayAdapter<Integer>(getContext(), R.layout.k3, levelValues2);
		levelSpinner.setAdapter(adapter2);
		timeoutEdit = (EditText)view.findViewById(R.id.alm);
		delayEdit = (EditText)view.findViewById(R.id.alo);
		
		micSpinner = (Spinner)view.findViewById(R.id.alj);
		ArrayAdapter<Integer> adapter3 = new ArrayAdapter<Integer>(getContext(), R.layout.k3, micValues);
		micSpinner.setAdapter(adapter3);
		
		uplinkSpinner = (Spinner)view.findViewById(R.id.alp);
		ArrayAdapter<Integer> adapter4 = new ArrayAdapter<Integer>(getContext(), R.layout.k3, gainValues);
		uplinkSpinner.setAdapter(adapter4);
		
		streamSpinner = (Spinner)view.findViewById(R.id.alt);
		ArrayAdapter<String> adapter5 = new ArrayAdapter<String>(getContext(), R.layout.k3, streamTypeNames);
		streamSpinner.setAdapter(adapter5);
		
		Button saveButton = (Button)view.findViewById(R.id.ut);
		saveButton.setOnClickListener(this);
		
		Button applyButton = (Button)view.findViewById(R.id.us);
		applyButton.setOnClickListener(this);
		
		// Fills the form if the loader has already finished; otherwise the refresh posted from
		// onCreate does it.
		refreshViews();
		
		return view;
	}

	@Override
	public void onClick(View v)
	{
		// The step buttons change config directly, and the save button sends it. Every click then
		// reaches refreshViews, which rewrites all fields from config, so unsaved text in the
		// other edit fields is replaced by config values.
		switch(v.getId())
		{
		// alr/als step defaultRecordPlayOffset by one, and alv/alw step defaultRecordPlayTolerance
		// by one.
		case R.id.alr:
		{
			config.defaultRecordPlayOffset = config.defaultRecordPlayOffset - 1;
			break;
		}
		case R.id.als:
		{
			config.defaultRecordPlayOffset = config.defaultRecordPlayOffset + 1;
			break;
		}
		case R.id.alv:
		{
			config.defaultRecordPlayTolerance = config.defaultRecordPlayTolerance - 1;
			break;
		}
		case R.id.alw:
		{
			config.defaultRecordPlayTolerance = config.defaultRecordPlayTolerance + 1;
			break;
		}
		
		case R.id.ut:
		{
			saveConfig();
			break;
		}
		}
		
		refreshViews();
	}
	
	/**
	 * Reads every view back into config, one field at a time. Integer.parseInt throws
	 * NumberFormatException on empty or non-numeric text, leaving only the fields before the
	 * failing one updated.
	 */
	private void collectConfig()
	{
		if(algoGroup.getCheckedRadioButtonId()==R.id.alf)
		{
			config.defaultAEC = "aecm";
		}
		else
		{
			config.defaultAEC = "aec";
		}
		int aecOffset = Integer.parseInt(sampleRateEdit.getText().toString());
		config.defaultAecDelay = aecOffset;
		
		// the number before the '.' of the selected entry is the value
		String modeDesc = modeNames[modeSpinner.getSelectedItemPosition()];
		// For position 3, "3. IN_COMMUNICATION" gives pos 1 and mode "3".
		int pos = modeDesc.indexOf(".");
		String mode = modeDesc.substring(0, pos);
		config.defaultAudioMode = Integer.parseInt(mode);
		
		int xOffset = Integer.parseInt(bitrateEdit.getText().toString());
		config.defaultRecordPlayOffset = xOffset;
		
		int threshold = Integer.parseInt(thresholdEdit.getText().toString());
		config.defaultRecordPlayTolerance = threshold;
		
		// Spinner positions map back to values through the same arrays used as adapters.
		int playGain = levelValues[gainSpinner.getSelectedItemPosition()];
		config.playGain = playGain;
		
		int recordGain = levelValues2[levelSpinner.getSelectedItemPosition()];
		config.recordGain = recordGain;
		
		int playJitter = Integer.parseInt(timeoutEdit.getText().toString());
		config.playJitterCtrl = playJitter;
		
		int recordJitter =  Integer.parseInt(delayEdit.getText().toString());
		config.recordJitterCtrl = recordJitter;
		
		int playLPF = micValues[micSpinner.getSelectedItemPosition()];
		config.playLPF = playLPF;
		
		int recordLPF = micValues[uplinkSpinner.getSelectedItemPosition()];
		config.recordLPF = recordLPF;
		
		String streamDesc = streamTypeNames[streamSpinner.getSelectedItemPosition()];
		pos = streamDesc.indexOf(".");
		String stream = streamDesc.substring(0, pos);
		// For "-1. COMMUNICATION" the text before '.' is "-1", so recordStream becomes -1.
		config.recordStream = Integer.parseInt(stream);
	}
	
	/**
	 * Snapshots config as JSON before collecting, so a parse failure can restore the previous
	 * values; in that case nothing is sent to the service.
	 */
	public void saveConfig()
	{
		String saved = config.toJsonString();
		try
		{
			collectConfig();
		}
		catch(NumberFormatException e)
		{
			// Replaces config with a copy rebuilt from the snapshot, discarding the fields
			// collectConfig had already changed.
			config = DeviceConfig.fromJson(saved);
			return;
		}
		// Sends only when the binder lookup succeeded; a RemoteException is logged and config
		// keeps the local edits.
		if(null!=service)
		{
			try
			{
				service.setConfig(config.toJsonString());
			}
			catch(RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public String getPageName()
	{
		return "TestAudioDebug";
	}
}
