/*
 * Records audio on a RecordThread and then plays it back on an AudioPlayerThread. Both threads
 * receive this fragment and so can reach its public Opus codec and AudioChunkQueue, which the
 * record button resets before each take. The stop button clears the recorder's running flag,
 * waits, and then starts playback. While the page is attached, the activity's volume keys control
 * the voice-call stream.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.library.jni.Opus;

public class AudioTestFragment extends BaseContainerFragment implements View.OnClickListener
{
    public final Opus opusCodec = new Opus();
    
    public final AudioChunkQueue audioPlayer = new AudioChunkQueue();
    
    public RecordThread recordThread = null;
    
    public AudioPlayerThread playThread = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.ai, null);
        
        view.findViewById(R.id.ajm).setOnClickListener(this);
        view.findViewById(R.id.ak0).setOnClickListener(this);
        
        // The queue is given a chunk size of 160 each time the view is created.
        audioPlayer.setChunkSize(160);
        
        return view;
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }
    
    @Override
    public void onDetach()
    {
        // Stops a recording still in progress when the page detaches, then restores the default
        // volume stream.
        if(null != recordThread)
        {
            recordThread.running = false;
            recordThread = null;
        }
        
        getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        
        super.onDetach();
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
        case R.id.ajm:
        {
            // Refuses to start while either thread field is set; the codec is released and
            // initialised again so each take starts with fresh codec state.
            if(null==recordThread && null==playThread)
            {
                audioPlayer.reset();
                
                opusCodec.release();
                opusCodec.init(16000, 10, 0);
                
                recordThread = new RecordThread(this);
                recordThread.start();
            }
            else
            {
                FileLogger.info("ERROR: record / play in progress");
            }
            break;
        }
        
        case R.id.ak0:
        {
            if(null != recordThread)
            {
                recordThread.running = false;
                
                try
                {
                    // Blocks the UI thread for 500 ms to give the record thread time to see
                    // running=false before playback starts.
                    Thread.sleep(500);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
                
                recordThread = null;

                Log.i("MA", "stop clicked");
                
                playThread = new AudioPlayerThread(this);
                playThread.start();
            }
            break;
        }
        }
    }

	@Override
	public String getPageName()
	{
		return "TestAudio";
	}
}
