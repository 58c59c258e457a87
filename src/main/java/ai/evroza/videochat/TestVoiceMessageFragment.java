/*
 * Records and plays back a short voice clip for testing. While the user holds one button, the
 * touch listener keeps a single RecordSession open; releasing finishes it and a cancel gesture
 * drops it. RecordCallback drives the microphone and face animations, copies each encoded frame
 * into a shared 64 KiB buffer, and writes the same bytes to system-only storage under the key
 * "test". The play button later reads that key back into the same buffer on an IO thread and
 * starts playback, and the stop button stops the stored PlayControl. recordSession, playSession
 * and audioBuffer are the state shared between these paths.
 */
package ai.evroza.videochat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.cmp.ContactFaceView;
import com.dalveno.cmp.MicrophoneView;

public class TestVoiceMessageFragment extends BaseContainerFragment implements View.OnClickListener {
    /**
     * A single shared VoiceMessageManager instance is used for both recording and playback.
     */
    VoiceMessageManager recorder = VoiceMessageManager.getInstance();

    /**
     * 64 * 1024 = 65536 bytes. onFrame writes into this array and startPlay reads into it, so a
     * frame's oggLength must not exceed 65536 or System.arraycopy throws.
     */
    EncodedPacket audioBuffer = EncodedPacket.wrap(new byte[64 * 1024]);
    /**
     * Non-null only between a touch-down and the matching up or cancel. Only the touch listener
     * assigns or clears it.
     */
    VoiceMessageManager.RecordSession recordSession = null;
    /**
     * Assigned from the IO thread in onClick and cleared by stopPlay on the click thread.
     */
    VoiceMessageManager.PlayControl playSession = null;

    ContactFaceView faceView = null;
    MicrophoneView microphoneView = null;

    public TestVoiceMessageFragment() {
        // Opts this fragment into options-menu callbacks from its host.
        setHasOptionsMenu(true);
    }

    @Override
    public String getFragmentName() {
        return "TestVoiceMessage";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fp, container, false);
        faceView = (ContactFaceView) rootView.findViewById(R.id.o2);
        microphoneView = (MicrophoneView) rootView.findViewById(R.id.a38);

        rootView.findViewById(R.id.g3).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        {
                            // The field is read and cleared before cancel. A session left over
                            // from a gesture that never delivered an up or cancel is cancelled
                            // first, so two recordings never overlap.
                            VoiceMessageManager.RecordSession current = recordSession;
                            recordSession = null;
                            if (current != null) {
                                current.cancel();
                            }

                            recordSession = startRecord();
                            // The listener consumes the event, so the pressed look has to be set
                            // and cleared by hand.
                            v.setPressed(true);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        {
                            v.setPressed(false);
                            // Releasing the button finishes the recording, which keeps it.
                            // ACTION_CANCEL below cancels it instead.
                            VoiceMessageManager.RecordSession current = recordSession;
                            recordSession = null;
                            if (current != null) {
                                current.finish();
                            }
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        {
                            v.setPressed(false);
                            VoiceMessageManager.RecordSession current = recordSession;
                            recordSession = null;
                            if (current != null) {
                                current.cancel();
                            }
                        }
                        break;
                }
                // Returning true for every action, including ACTION_DOWN, is what makes Android
                // deliver the later UP or CANCEL of the same gesture to this listener.
                return true;
            }
        });
        rootView.findViewById(R.id.g2).setOnClickListener(this);
        rootView.findViewById(R.id.ew).setOnClickListener(this);
        return rootView;
    }
    
    @Override
    public void onClick(View v) {
        // Unlike the other screens, there is no null check, so a null view would throw here.
        switch (v.getId()) {
            case R.id.g2:
                // startPlay reads from storage, so it runs on the IO executor. playSession is only
                // set once that read and the play call return.
                ThreadDispatcher.executeIo(new Runnable() {
                    @Override
                    public void run() {
                        playSession = startPlay();
                        FileLogger.info("called: " + playSession);
                    }
                });
                break;
            case R.id.ew:
                // stopPlay acts only on a playSession the IO task has already stored.
                stopPlay();
                break;
        }
    }

    private VoiceMessageManager.RecordSession startRecord() {
        // Callbacks here touch the two views directly. onStart starts both animations, and both
        // onCancel and onFinish stop them, so every recording ends with the views idle.
        return recorder.record(30 * 1000, new VoiceMessageManager.RecordCallback() {
            @Override
            public void onCancel() {
                FileLogger.info("called");
                microphoneView.stopAnimating();
                faceView.stopAnimation();
            }

            @Override
            public void onStart() {
                FileLogger.info("called");
                microphoneView.startAnimating();
                faceView.startAnimation();
            }

            @Override
            public void onFinish() {
                FileLogger.info("called");
                microphoneView.stopAnimating();
                faceView.stopAnimation();
            }

            @Override
            public void onFrame(VoiceMessage voiceMessage, long voiceDurationMs, byte[] oggAudio, int oggOffset, int oggLength) {
                // Each frame overwrites the buffer from index 0 and sets length. Only the most
                // recent frame stays in memory, and that is the data startPlay would otherwise use
                // before reloading from storage.
                System.arraycopy(oggAudio, oggOffset, audioBuffer.data, 0, oggLength);
                audioBuffer.length = oggLength;

                FileLogger.info("Result: length=" + audioBuffer.length + ", duration=" + voiceDurationMs);

                // This write is what startPlay reads back. Both use the key "test", so the two
                // must stay in sync.
                UserDataManager.getSystemOnlyAdapter().write("test", oggAudio, oggOffset, oggLength);
            }

            @Override
            public void onVolume(long spent, double[] levels) {
                // The same levels and elapsed time feed both views so their animations track one
                // another.
                microphoneView.updateLevels(levels, spent);
                faceView.onAudioData(levels, spent);
            }
        });
    }

    private VoiceMessageManager.PlayControl startPlay() {
        SimpleVoiceMessageStorage storage = UserDataManager.getSystemOnlyAdapter();
        // The read may fill the buffer up to its full capacity. The count it returns becomes
        // length, and only bytes 0 to length are passed to play.
        audioBuffer.length = storage.read("test", audioBuffer.data, 0, audioBuffer.data.length);

        // Every playback callback only logs, and none of them clears playSession.
        return recorder.play(audioBuffer.data, 0, audioBuffer.length, new VoiceMessageManager.PlayCallback() {
            @Override
            public void onCancel() {
                FileLogger.info("called");
            }

            @Override
            public void onStart() {
                FileLogger.info("called");
            }

            @Override
            public void onComplete() {
                FileLogger.info("called");
            }

            @Override
            public void onError() {
                FileLogger.info("called");
            }
        });
    }

    private void stopPlay() {
        // playSession is set to null even when it was already null, so a second stop is a no-op.
        if (null != playSession) {
            playSession.stop();
        }
        playSession = null;
    }
}
