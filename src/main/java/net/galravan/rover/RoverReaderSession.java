package net.galravan.rover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import java.nio.charset.StandardCharsets;

import net.galravan.rover.RoverController.RoverControllerState;
import net.galravan.rover.RoverController.RoverStateChangedListener;
import net.galravan.rover.RoverController.TransactionType;

/**
 * Records the unit's sound from the microphone, detects the unit by its carrier tone, decodes its
 * blocks and reports each step to the listener. Listener calls come from the recording thread, but
 * onWaitingForDevice and onInterrupted, which come from the caller of start and stop, and the plug
 * events, which come on the main thread.
 */
class RoverReaderSession
{
	/**
	 * The sample rate that BitBuffer's timing assumes.
	 */
	private static final int SAMPLE_RATE = 44100;

	/**
	 * Samples read from the recorder at a time.
	 */
	private static final int BUFFER_SAMPLES = 4410;

	/**
	 * Samples without a carrier tone after which no unit is taken to be there: 3 s.
	 */
	private static final int DETECTION_SAMPLES = SAMPLE_RATE * 3;

	/**
	 * Samples in a recording state without a message after which the transaction times out: 20 s.
	 */
	private static final int TIMEOUT_SAMPLES = SAMPLE_RATE * 20;

	/**
	 * Mean square of a filter's output, in any of its buckets, that counts as a carrier tone.
	 */
	private static final double TONE_THRESHOLD = 1e6;

	/**
	 * Bytes copied out of a completed block, the size of BitBuffer's buffers.
	 */
	private static final int BLOCK_BYTES = 2048;

	private final Context context;
	private final RoverStateChangedListener listener;
	private volatile RoverControllerState state = RoverControllerState.STATE_IDLE;
	private volatile Thread recordingThread;
	private TransactionType transactionType;
	private int silentSamples;
	private String[] card;
	private BroadcastReceiver headsetReceiver;
	private volatile boolean headsetPlugged;

	/**
	 * Creates an idle session that reports to the given listener.
	 */
	RoverReaderSession(Context context, RoverStateChangedListener listener)
	{
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Starts a transaction of the given type: waits for the unit's tone, then for its messages.
	 * Does nothing unless the session is idle.
	 */
	void start(TransactionType type)
	{
		if (state != RoverControllerState.STATE_IDLE)
			return;
		transactionType = type;
		state = RoverControllerState.STATE_WAITING_FOR_DEVICE;
		listener.onWaitingForDevice();
		recordingThread = new Thread(this::record, "RoverReaderSession");
		recordingThread.start();
	}

	/**
	 * Ends a running transaction: the recording stops, the session goes idle and the listener gets
	 * onInterrupted. Does nothing when idle.
	 */
	void stop()
	{
		if (state == RoverControllerState.STATE_IDLE)
			return;
		Thread thread = recordingThread;
		recordingThread = null;
		if (thread != null && thread != Thread.currentThread())
		{
			try
			{
				thread.join();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		state = RoverControllerState.STATE_IDLE;
		listener.onInterrupted();
	}

	/**
	 * Stops any transaction and stops listening for plug events.
	 */
	void release()
	{
		stop();
		setHeadsetMonitoring(false);
	}

	/**
	 * Returns the session's state.
	 */
	RoverControllerState getState()
	{
		return state;
	}

	/**
	 * Tells whether a wired headset, as the unit is, is connected.
	 */
	boolean isHeadsetConnected()
	{
		return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();
	}

	/**
	 * Returns the plugged flag, as the last plug event set it.
	 */
	boolean isHeadsetPlugged()
	{
		return headsetPlugged;
	}

	/**
	 * Starts or stops listening for headset plug events, which set the plugged flag and reach the
	 * listener as onDevicePlugged and onDeviceUnplugged.
	 */
	void setHeadsetMonitoring(boolean monitoring)
	{
		if (monitoring && headsetReceiver == null)
		{
			headsetReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					int plugState = intent.getIntExtra("state", -1);
					if (plugState == 1)
					{
						headsetPlugged = true;
						listener.onDevicePlugged();
					}
					else if (plugState == 0)
					{
						headsetPlugged = false;
						listener.onDeviceUnplugged();
					}
				}
			};
			context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		}
		else if (!monitoring && headsetReceiver != null)
		{
			context.unregisterReceiver(headsetReceiver);
			headsetReceiver = null;
		}
	}

	/**
	 * Tells the recording thread whether its transaction still runs; a stop, or a start made from
	 * a listener call, ends it.
	 */
	private boolean isRecording()
	{
		return recordingThread == Thread.currentThread() && state != RoverControllerState.STATE_IDLE;
	}

	/**
	 * The recording thread: reads the microphone until the transaction ends.
	 */
	private void record()
	{
		int bufferBytes = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), BUFFER_SAMPLES * 2);
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes);
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
		{
			audioRecord.release();
			state = RoverControllerState.STATE_IDLE;
			listener.onError("The microphone could not be opened");
			return;
		}
		try
		{
			audioRecord.startRecording();
			short[] samples = new short[BUFFER_SAMPLES];
			double[] lastInput = new double[4];
			double[] outputA = new double[4];
			double[] outputB = new double[4];
			double[] buckets = new double[10];
			int listenedSamples = 0;
			PulseDecoder decoder = null;
			while (isRecording())
			{
				int count = audioRecord.read(samples, 0, BUFFER_SAMPLES);
				if (decoder == null)
				{
					if (count <= 0)
						continue;
					// Each filter continues from the previous buffer's input and its own previous output.
					double[] input = PulseDecoder.toDoubles(samples, null);
					outputA = PulseDecoder.applyIirFilterA(input, lastInput, outputA, count, null);
					outputB = PulseDecoder.applyIirFilterB(input, lastInput, outputB, count, null);
					lastInput = input;
					CarrierFrequency carrier = null;
					PulseDecoder.computeMeanSquareBuckets(outputA, count, buckets);
					if (PulseDecoder.anyAtLeast(buckets, TONE_THRESHOLD))
						carrier = CarrierFrequency.FREQ_2K;
					else
					{
						PulseDecoder.computeMeanSquareBuckets(outputB, count, buckets);
						if (PulseDecoder.anyAtLeast(buckets, TONE_THRESHOLD))
							carrier = CarrierFrequency.FREQ_4K;
					}
					listenedSamples += count;
					if (carrier != null)
						decoder = deviceDetected(carrier);
					else if (listenedSamples >= DETECTION_SAMPLES)
					{
						state = RoverControllerState.STATE_IDLE;
						listener.onNoDeviceDetected();
					}
				}
				else
				{
					for (int i = 0; i < count && isRecording(); i++)
						processSample(decoder, samples[i]);
				}
			}
		}
		finally
		{
			audioRecord.stop();
			audioRecord.release();
		}
	}

	/**
	 * The unit's tone was heard: returns the decoder for its blocks, with peak detection on a
	 * Motorola handset.
	 */
	private PulseDecoder deviceDetected(CarrierFrequency carrier)
	{
		DecodeMode mode = "motorola".equals(Build.MANUFACTURER) ? DecodeMode.MOTOROLA : DecodeMode.NORMAL;
		PulseDecoder decoder = new PulseDecoder(EndMode.SILENCE, carrier, mode);
		silentSamples = 0;
		state = RoverControllerState.STATE_RECORDINGCARD;
		listener.onWaitingForCardSwipe();
		return decoder;
	}

	/**
	 * Decodes one sample; hands on each completed block, and times out a recording state that has
	 * heard no message for too long.
	 */
	private void processSample(PulseDecoder decoder, short sample)
	{
		if (decoder.processSample(sample))
		{
			byte[] block = new byte[BLOCK_BYTES];
			decoder.readBits(block, BLOCK_BYTES);
			int length = 0;
			while (length < BLOCK_BYTES && block[length] != 0)
				length++;
			silentSamples = 0;
			handleMessage(new String(block, 0, length, StandardCharsets.US_ASCII));
		}
		else if (++silentSamples >= TIMEOUT_SAMPLES)
		{
			state = RoverControllerState.STATE_IDLE;
			listener.onTimeout();
		}
	}

	/**
	 * Handles one message of the unit by the state it comes in; a stop made during a listener call
	 * ends the handling.
	 */
	private void handleMessage(String message)
	{
		switch (state)
		{
			case STATE_RECORDINGCARD:
				state = RoverControllerState.STATE_DECODINGCARD;
				listener.onDecodingCardData();
				if (!isRecording())
					return;
				card = parseCard(message);
				if (card == null)
				{
					state = RoverControllerState.STATE_RECORDINGCARD;
					listener.onError("Invalid card data: " + message);
				}
				else if (transactionType == TransactionType.SWIPED_TRANSACTION)
				{
					state = RoverControllerState.STATE_IDLE;
					listener.onCardDecodeCompleted(TransactionType.SWIPED_TRANSACTION, card[0], card[1], card[2],
							card[3], card[4], card[5], "", "", "");
				}
				else
					state = RoverControllerState.STATE_RECORDINGPIN;
				break;
			case STATE_RECORDINGPIN:
				state = RoverControllerState.STATE_DECODINGPIN;
				handleKey(message);
				break;
			case STATE_RECORDINGEPB:
				state = RoverControllerState.STATE_DECODINGEPB;
				listener.onDecodingEPBData();
				if (!isRecording())
					return;
				String[] epb = message.split("\\^", -1);
				if (epb.length != 3)
				{
					state = RoverControllerState.STATE_RECORDINGEPB;
					listener.onError("Invalid EPB data: " + message);
				}
				else
				{
					listener.onEPBDecodeCompleted(epb[0], epb[2]);
					if (!isRecording())
						return;
					state = RoverControllerState.STATE_IDLE;
					listener.onCardDecodeCompleted(TransactionType.PINNED_TRANSACTION, card[0], card[1], card[2],
							card[3], card[4], card[5], epb[0], epb[1], epb[2]);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Handles a key pressed on the unit during PIN entry.
	 */
	private void handleKey(String key)
	{
		switch (key)
		{
			case "P":
				state = RoverControllerState.STATE_RECORDINGPIN;
				listener.onPinButtonPressed();
				break;
			case "B":
				state = RoverControllerState.STATE_RECORDINGPIN;
				listener.onBackButtonPressed();
				break;
			case "E":
				state = RoverControllerState.STATE_RECORDINGEPB;
				listener.onEnterButtonPressed();
				break;
			case "C":
				state = RoverControllerState.STATE_IDLE;
				listener.onCancelButtonPressed();
				break;
			default:
				state = RoverControllerState.STATE_RECORDINGPIN;
				listener.onError("Invalid key: " + key);
				break;
		}
	}

	/**
	 * Parses a track-1 text, %B&lt;PAN&gt;^&lt;NAME&gt;^&lt;YYMM&gt;&lt;service code&gt;&lt;discretionary data&gt;?,
	 * into bin, pan, expiry date, card holder name, service code and discretionary data; null when
	 * it is not such a text.
	 */
	private static String[] parseCard(String track)
	{
		if (!track.startsWith("%B") || !track.endsWith("?"))
			return null;
		String[] fields = track.substring(2, track.length() - 1).split("\\^", -1);
		if (fields.length != 3 || !fields[0].matches("[0-9]{6,}") || fields[2].length() < 7)
			return null;
		String pan = fields[0];
		String data = fields[2];
		return new String[] {pan.substring(0, 6), pan, data.substring(0, 4), fields[1].trim(),
				data.substring(4, 7), data.substring(7)};
	}
}
