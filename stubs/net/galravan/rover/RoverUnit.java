package net.galravan.rover;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * A stand-in for the card reader unit, which is a device: it plays the unit's sound into the
 * microphone of a Robolectric AudioRecord. Install it with ShadowAudioRecord.setSource.
 * It plays 0.2 s of sine at its carrier, then for each queued message 0.05 s of silence and the
 * message's block (64 Manchester zero bits, a sync bit 1, the text's bytes and a 0 byte, most
 * significant bit first), then silence. On a peak handset each level change shows as one positive
 * peak. Each read takes as long as its samples last.
 */
public class RoverUnit implements ShadowAudioRecord.AudioRecordSource
{
	private static final int SAMPLE_RATE = 44100;

	private final int carrierHz;
	private final boolean peaks;
	private final ConcurrentLinkedQueue<String> messages = new ConcurrentLinkedQueue<>();
	private short[] playing;
	private int position;

	/**
	 * Creates a unit with the given carrier in hertz, for a handset that shows level changes as
	 * peaks or not.
	 */
	public RoverUnit(int carrierHz, boolean peaks)
	{
		this.carrierHz = carrierHz;
		this.peaks = peaks;
		playing = new short[SAMPLE_RATE / 5];
		for (int i = 0; i < playing.length; i++)
			playing[i] = (short) Math.round(10000 * Math.sin(2 * Math.PI * carrierHz * i / SAMPLE_RATE));
	}

	/**
	 * Queues a message text for the unit to send.
	 */
	public RoverUnit queue(String... texts)
	{
		for (String text : texts)
			messages.add(text);
		return this;
	}

	@Override
	public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking)
	{
		for (int i = 0; i < sizeInShorts; i++)
		{
			if (position == playing.length)
			{
				String text = messages.poll();
				playing = text == null ? new short[sizeInShorts] : block(text);
				position = 0;
			}
			audioData[offsetInShorts + i] = playing[position++];
		}
		try
		{
			Thread.sleep(sizeInShorts * 1000L / SAMPLE_RATE);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		return sizeInShorts;
	}

	/**
	 * Renders 0.05 s of silence and the block of one message.
	 */
	private short[] block(String text)
	{
		byte[] bytes = (text + "\0").getBytes(StandardCharsets.US_ASCII);
		int bits = 65 + bytes.length * 8;
		double halfBit = (double) SAMPLE_RATE / carrierHz / 2;
		int start = SAMPLE_RATE / 20;
		short[] samples = new short[start + (int) Math.ceil(2 * bits * halfBit)];
		int previous = 0;
		for (int half = 0; half < 2 * bits; half++)
		{
			int bit = half / 2;
			int value = bit < 64 ? 0 : bit == 64 ? 1 : (bytes[(bit - 65) / 8] >> (7 - (bit - 65) % 8)) & 1;
			// Manchester: 0 is low then high, 1 is high then low.
			int level = (value == 0) == (half % 2 == 0) ? -12000 : 12000;
			int from = start + (int) Math.round(half * halfBit);
			int to = start + (int) Math.round((half + 1) * halfBit);
			if (peaks)
			{
				if (level != previous)
					samples[from] = 14000;
			}
			else
			{
				for (int i = from; i < to; i++)
					samples[i] = (short) level;
			}
			previous = level;
		}
		return samples;
	}
}
