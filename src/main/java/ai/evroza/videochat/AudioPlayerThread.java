/*
 * Plays queued audio once per thread start. run switches the audio manager to communication mode
 * with the speakerphone on. It then drains the shared chunk queue into a local list of Opus
 * packets through the codec's encode call. Next it decodes that list back to 16-bit PCM and
 * streams it to an AudioTrack. On exit it turns the speakerphone off and clears the fragment's
 * thread references.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.dalveno.library.jni.Opus;

import java.util.LinkedList;

@SuppressLint("NewApi")
public class AudioPlayerThread extends Thread
{

	public boolean running = true;
	/**
	 * Taken from the fragment in the constructor, so the player and the fragment share one queue.
	 */
	final public AudioChunkQueue packetQueue;
	AudioManager audioManager = null;
	AudioTestFragment config = null;
	Opus decoder;
	/**
	 * Filled by decodePackets and emptied by playPcm; only this thread touches it.
	 */
	LinkedList<EncodedPacket> pendingFrames = new LinkedList<EncodedPacket>();

	public AudioPlayerThread(AudioTestFragment config)
	{
		Log.e("PlayerThread", "init");
		this.audioManager = (AudioManager) AppContext.getSystemService(Context.AUDIO_SERVICE);
		this.config = config;
		this.packetQueue = config.audioPlayer;
		this.decoder = config.opusCodec;
	}

	@Override
	public void run()
	{
		Logger.info("play start");
		try
		{
			running = true;
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			audioManager.setSpeakerphoneOn(true);

			// Encoding finishes before playback starts, so only chunks queued by now are played;
			// chunks added to the queue later are not picked up by this run.
			this.decodePackets();
			this.playPcm();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Cleanup runs even after an exception, because the catch above swallows it.
		audioManager.setSpeakerphoneOn(false);
		this.config.playThread = null;
		this.config.recordThread = null;
		this.config = null;
		Logger.info("play end");
	}

	private void decodePackets()
	{
		while (this.packetQueue.hasChunk())
		{
			PcmBuffer pcmBuffer = this.packetQueue.takeChunk();
			if (pcmBuffer == null)
			{
				// A null chunk ends the drain even if hasChunk reported more.
				break;
			}
			EncodedPacket opusPacket = EncodedPacket.obtain();
			opusPacket.length = decoder.encode(pcmBuffer.samples, pcmBuffer.length, opusPacket.data, opusPacket.data.length);
			// The PCM buffer goes back to its pool right after encoding; its samples are not read
			// again.
			pcmBuffer.release();
			// Packets with a non-positive length are returned to the pool instead of being queued
			// for playback.
			if (opusPacket.length > 0)
			{
				this.pendingFrames.add(opusPacket);
			}
			else
			{
				opusPacket.release();
			}
		}
	}

	private void playPcm()
	{
		int bufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// The track buffer is eight times the minimum for 16 kHz mono 16-bit output.
		AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 8, AudioTrack.MODE_STREAM);

		track.play();
		// One PCM buffer is reused for every packet and released once after the loop.
		PcmBuffer rawBlock = PcmBuffer.obtain();
		while (this.pendingFrames.isEmpty() == false)
		{
			EncodedPacket opusPacket = this.pendingFrames.pop();
			// decode returns the number of samples written; zero or a negative result skips the
			// write.
			rawBlock.length = decoder.decode(opusPacket.data, rawBlock.samples, opusPacket.length);
			opusPacket.release();
			if (rawBlock.length > 0)
			{
				track.write(rawBlock.samples, 0, rawBlock.length);
				rawBlock.length = 0;
			}
		}
		rawBlock.release();
		track.stop();
		// The track is stopped and released here, so each run builds a new one.
		track.release();
	}
}
