/*
 * Starts and stops a native recorder from one button and logs each data chunk it delivers. The
 * first click creates and prepares the recorder and starts recording; the next click stops and
 * destroys it. onDestroyView does the same teardown when the view goes away. The other listed
 * buttons reach the shared click handler but take no action.
 */
package ai.evroza.videochat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveno.library.jni.OpenSLRecorder;

public class AudioRecorderFragment extends BaseContainerFragment implements View.OnClickListener
{
	TextView statusText;
	
	OpenSLRecorder recorder;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fc, container, false);
		
		statusText = (TextView)view.findViewById(R.id.aot);
		
		view.findViewById(R.id.gq).setOnClickListener(this);
		view.findViewById(R.id.fn).setOnClickListener(this);
		view.findViewById(R.id.fe).setOnClickListener(this);
		view.findViewById(R.id.kg).setOnClickListener(this);
		view.findViewById(R.id.gc).setOnClickListener(this);
		view.findViewById(R.id.gb).setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onClick(View v)
	{
		FileLogger.info(String.valueOf(v) + " clicked");
		
		switch(v.getId())
		{
		case R.id.gq:
		{
			// The recorder field doubles as the on/off state: null means idle.
			if(null==recorder)
			{
				OpenSLRecorder r = OpenSLRecorder.create(16000, 1);
				if(null!=r)
				{
					// The callback logs each chunk's sequence index, buffer length and a hex dump
					// from HexCodec; the play and event callbacks return false.
					if(r.prepareRecording(new OpenSLRecorder.RecordCallback(){

						@Override
						public void onRecordData(
								final int index,
								final byte[] data,
								final int count)
						{
							FileLogger.info("notify from JNI: seq="
									+ index
									+ " (" + data.length + ") "
									+ HexCodec.toHexString(
											data, 0, 64));
						}

						@Override
						public boolean onPlayDataNeeded()
						{
							return false;
						}

						@Override
						public boolean onEvent(int alarmId, int param)
						{
							return false;
						}
					}))
					{
						r.startRecording();
					}
					
					// Stored even when prepareRecording fails, so the next click still stops and
					// destroys it.
					recorder = r;
				}
			}
			else
			{
				// The field is cleared before stopping, so no later click sees a recorder that is
				// being destroyed.
				OpenSLRecorder r = recorder;
				recorder = null;
				if(null != r)
				{
					r.stopRecording();
					r.destroy();
				}
			}
		
			break;
		}
		case R.id.fn:
		{
			break;
		}
		case R.id.fe:
		{
			break;
		}
		case R.id.kg:
		{
			break;
		}
		case R.id.gc:
		{
			break;
		}
		case R.id.gb:
		{
			break;
		}
		default:
		{
			FileLogger.info("bad view clicked: " + v);
		}
		}
	}

	@Override
	public void onDestroyView()
	{
		// Same teardown as the toggle, so leaving the page does not leave the recorder running.
		OpenSLRecorder r = recorder;
		recorder = null;
		if(null != r)
		{
			r.stopRecording();
			r.destroy();
		}
		super.onDestroyView();
	}

	@Override
	public String getPageName()
	{
		return "testAudioRecorder";
	}
}
