/*
 * Drives RoverController with a RoverUnit playing into the shadowed AudioRecord and records every
 * listener call in Calls, along with the controller's state at that moment. Most callbacks arrive
 * on the recording thread, so tests block in waitFor until an expected call shows up, then compare
 * the whole call sequence. Plug tests send headset broadcasts and idle the main looper so the
 * receiver runs before the asserts. One test feeds RoverUnit samples straight into a PulseDecoder.
 */
package net.galravan.rover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.galravan.rover.RoverController.RoverControllerState;
import net.galravan.rover.RoverController.RoverStateChangedListener;
import net.galravan.rover.RoverController.TransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;

/**
 * Runs each job of the library through RoverController, with the unit's stand-in playing its sound.
 */
@RunWith(RobolectricTestRunner.class)
public class RoverControllerTest
{
	/**
	 * The name field ends in a space, which parseCard trims away. The last field splits into 2512,
	 * 101 and 000123456.
	 */
	private static final String CARD = "%B4111111111111111^DOE/JOHN ^2512101000123456?";
	/**
	 * The three empty strings that a swiped transaction passes are joined with spaces, which
	 * leaves three trailing spaces.
	 */
	private static final String SWIPED_CARD = "onCardDecodeCompleted SWIPED_TRANSACTION 411111 4111111111111111 2512 DOE/JOHN 101 000123456   ";
	/**
	 * Has three fields separated by ^. onEPBDecodeCompleted receives only the first and third.
	 */
	private static final String EPB = "A1B2C3^0412AC89^FFFF9876543210E00001";
	private static final String PINNED_CARD = "onCardDecodeCompleted PINNED_TRANSACTION 411111 4111111111111111 2512 DOE/JOHN 101 000123456 "
			+ "A1B2C3 0412AC89 FFFF9876543210E00001";

	private final Context context = RuntimeEnvironment.getApplication();
	private final Calls calls = new Calls();
	/**
	 * JUnit creates a new instance for each test, so each test gets a fresh controller and
	 * listener.
	 */
	private final RoverController controller = new RoverController(context, calls);

	/**
	 * A listener that records its calls, with the controller's state at each.
	 */
	private class Calls implements RoverStateChangedListener
	{
		/**
		 * Indexes match the states list, since both are appended together under the same lock.
		 */
		final List<String> calls = new ArrayList<>();
		final List<RoverControllerState> states = new ArrayList<>();
		/**
		 * Names the call at which the listener itself calls stopRover. This lets a test stop the
		 * session from inside a callback on the recording thread.
		 */
		String stopAt;

		/**
		 * Synchronized so waitFor sees complete entries. The session changes its state before
		 * calling the listener, so the recorded state is the one after the transition.
		 */
		private synchronized void add(String call)
		{
			calls.add(call);
			states.add(controller.getRoverState());
			// Stopping from the recording thread sets the session idle and calls onInterrupted,
			// which re-enters this method through the reentrant lock.
			if (call.equals(stopAt))
				controller.stopRover();
			notifyAll();
		}

		/**
		 * Waits for a call that starts with the given text and returns the calls so far.
		 */
		synchronized List<String> waitFor(String call) throws InterruptedException
		{
			// Forty seconds exceeds the 20 s timeout, so the slowest expected call still arrives.
			// On expiry the calls so far are returned and the assertion fails with them.
			long end = System.currentTimeMillis() + 40000;
			// The bounded wait rechecks the deadline even when no notifyAll comes.
			while (calls.stream().noneMatch(c -> c.startsWith(call)) && System.currentTimeMillis() < end)
				wait(100);
			// Returns a copy, so calls that arrive later do not change what the test compares.
			return new ArrayList<>(calls);
		}

		public void onEnterButtonPressed() { add("onEnterButtonPressed"); }
		public void onBackButtonPressed() { add("onBackButtonPressed"); }
		public void onCancelButtonPressed() { add("onCancelButtonPressed"); }
		public void onPinButtonPressed() { add("onPinButtonPressed"); }
		public void onWaitingForDevice() { add("onWaitingForDevice"); }
		public void onDevicePlugged() { add("onDevicePlugged"); }
		public void onDeviceUnplugged() { add("onDeviceUnplugged"); }
		/**
		 * Records only the name, so expectations do not depend on the error text.
		 */
		public void onError(String message) { add("onError"); }
		public void onNoDeviceDetected() { add("onNoDeviceDetected"); }
		public void onWaitingForCardSwipe() { add("onWaitingForCardSwipe"); }
		public void onInterrupted() { add("onInterrupted"); }
		public void onTimeout() { add("onTimeout"); }
		public void onDecodingCardData() { add("onDecodingCardData"); }
		public void onDecodingEPBData() { add("onDecodingEPBData"); }

		public void onCardDecodeCompleted(TransactionType type, String bin, String pan, String expDate,
				String cardHolderName, String serviceCode, String discretionaryData, String specEastEpb,
				String pinBlock, String specEastKeySerial)
		{
			add(String.join(" ", "onCardDecodeCompleted", type.name(), bin, pan, expDate, cardHolderName,
					serviceCode, discretionaryData, specEastEpb, pinBlock, specEastKeySerial));
		}

		public void onEPBDecodeCompleted(String epbKey, String epbSerial)
		{
			add("onEPBDecodeCompleted " + epbKey + " " + epbSerial);
		}
	}

	private static List<String> list(String... calls)
	{
		return Arrays.asList(calls);
	}

	private void plug(int state)
	{
		// A state extra of 1 means plugged and 0 means unplugged; the session's receiver ignores
		// any other value.
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		// Robolectric delivers the broadcast only when the main looper runs, so idling it makes
		// the receiver run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void swipedTransactionReportsTheCard() throws InterruptedException
	{
		ShadowAudioRecord.setSource(new RoverUnit(2000, false).queue(CARD));
		controller.startRover(TransactionType.SWIPED_TRANSACTION);
		assertEquals(list("onWaitingForDevice", "onWaitingForCardSwipe", "onDecodingCardData", SWIPED_CARD),
				calls.waitFor("onCardDecodeCompleted"));
		// Each state is the one set just before its call: waiting, recording the card, decoding
		// it, then idle before the card is reported.
		assertEquals(Arrays.asList(RoverControllerState.STATE_WAITING_FOR_DEVICE, RoverControllerState.STATE_RECORDINGCARD,
				RoverControllerState.STATE_DECODINGCARD, RoverControllerState.STATE_IDLE), calls.states);
	}

	@Test
	public void pinnedTransactionReportsKeysEpbAndCard() throws InterruptedException
	{
		// Each P or B message reports a key and returns to PIN recording. E moves on to EPB
		// recording, so the next message is parsed as the EPB.
		ShadowAudioRecord.setSource(new RoverUnit(2000, false).queue(CARD, "P", "P", "B", "P", "E", EPB));
		controller.startRover(TransactionType.PINNED_TRANSACTION);
		assertEquals(list("onWaitingForDevice", "onWaitingForCardSwipe", "onDecodingCardData", "onPinButtonPressed",
				"onPinButtonPressed", "onBackButtonPressed", "onPinButtonPressed", "onEnterButtonPressed",
				"onDecodingEPBData", "onEPBDecodeCompleted A1B2C3 FFFF9876543210E00001", PINNED_CARD),
				calls.waitFor("onCardDecodeCompleted"));
		assertEquals(RoverControllerState.STATE_IDLE, controller.getRoverState());
	}

	@Test
	public void cancelKeyEndsThePinEntry() throws InterruptedException
	{
		ShadowAudioRecord.setSource(new RoverUnit(2000, false).queue(CARD, "P", "C"));
		controller.startRover(TransactionType.PINNED_TRANSACTION);
		assertEquals(list("onWaitingForDevice", "onWaitingForCardSwipe", "onDecodingCardData", "onPinButtonPressed",
				"onCancelButtonPressed"), calls.waitFor("onCancelButtonPressed"));
		// C sets the state to idle before onCancelButtonPressed, so the fifth recorded state is
		// idle.
		assertEquals(RoverControllerState.STATE_IDLE, calls.states.get(4));
	}

	@Test
	public void badKeyAndBadEpbAreErrorsAndTheWaitGoesOn() throws InterruptedException
	{
		// X is an invalid key, so the session reports an error and keeps recording PIN keys. The
		// two-field EPB fails the three-field check and returns to EPB recording.
		ShadowAudioRecord.setSource(new RoverUnit(2000, false).queue(CARD, "X", "E", "A1B2C3^0412AC89", EPB));
		controller.startRover(TransactionType.PINNED_TRANSACTION);
		assertEquals(list("onWaitingForDevice", "onWaitingForCardSwipe", "onDecodingCardData", "onError",
				"onEnterButtonPressed", "onDecodingEPBData", "onError", "onDecodingEPBData",
				"onEPBDecodeCompleted A1B2C3 FFFF9876543210E00001", PINNED_CARD), calls.waitFor("onCardDecodeCompleted"));
	}

	@Test
	public void badCardsAreErrorsUntilAGoodOneComes() throws InterruptedException
	{
		// These fail parseCard in order: no %B prefix, only two fields, a PAN under six digits,
		// and a last field of six characters where seven are needed. Each failure returns to card
		// recording.
		ShadowAudioRecord.setSource(new RoverUnit(2000, false).queue("4111111111111111^DOE^2512101?",
				"%B4111111111111111^DOE?", "%B41111^DOE^2512101?", "%B4111111111111111^DOE^251210?", CARD));
		controller.startRover(TransactionType.SWIPED_TRANSACTION);
		List<String> expected = new ArrayList<>(list("onWaitingForDevice", "onWaitingForCardSwipe"));
		for (int i = 0; i < 4; i++)
			expected.addAll(list("onDecodingCardData", "onError"));
		expected.addAll(list("onDecodingCardData", SWIPED_CARD));
		assertEquals(expected, calls.waitFor("onCardDecodeCompleted"));
	}

	@Test
	public void noUnitMeansNoDeviceDetected() throws InterruptedException
	{
		// With no source installed, no carrier tone is heard, so after 3 s of samples the session
		// goes idle.
		controller.startRover(TransactionType.SWIPED_TRANSACTION);
		assertEquals(list("onWaitingForDevice", "onNoDeviceDetected"), calls.waitFor("onNoDeviceDetected"));
		assertEquals(RoverControllerState.STATE_IDLE, controller.getRoverState());
		// The controller is already idle, so the test expects this call to add no onInterrupted.
		controller.stopRover();
		assertEquals(2, calls.calls.size());
	}

	@Test
	public void noSwipeTimesOut() throws InterruptedException
	{
		// A unit with nothing queued plays its tone and then only silence. The tone is detected,
		// but no message follows for 20 s, which causes the timeout.
		ShadowAudioRecord.setSource(new RoverUnit(2000, false));
		controller.startRover(TransactionType.SWIPED_TRANSACTION);
		assertEquals(list("onWaitingForDevice", "onWaitingForCardSwipe", "onTimeout"), calls.waitFor("onTimeout"));
		assertEquals(RoverControllerState.STATE_IDLE, controller.getRoverState());
	}

	@Test
	public void stopRoverInterruptsTheWaitForASwipe() throws InterruptedException
	{
		ShadowAudioRecord.setSource(new RoverUnit(2000, false));
		controller.startRover(TransactionType.SWIPED_TRANSACTION);
		calls.waitFor("onWaitingForCardSwipe");
		// The session is not idle, so this start does nothing, and only one onInterrupted follows.
		controller.startRover(TransactionType.SWIPED_TRANSACTION);
		controller.stopRover();
		assertEquals(RoverControllerState.STATE_IDLE, controller.getRoverState());
		// Compared without waitFor, because stopping from the test thread joins the recording
		// thread, so no calls can follow.
		assertEquals(list("onWaitingForDevice", "onWaitingForCardSwipe", "onInterrupted"), calls.calls);
	}

	@Test
	public void stopRoverFromAListenerCallEndsTheTransaction() throws InterruptedException
	{
		// The stop happens during onDecodingCardData, and handleMessage then sees it is no longer
		// recording and returns before reporting the card.
		calls.stopAt = "onDecodingCardData";
		ShadowAudioRecord.setSource(new RoverUnit(2000, false).queue(CARD));
		controller.startRover(TransactionType.SWIPED_TRANSACTION);
		calls.waitFor("onInterrupted");
		calls.stopAt = null;
		ShadowAudioRecord.setSource(new RoverUnit(2000, false).queue(CARD));
		// The earlier stop left the session idle, so this start runs a full transaction.
		controller.startRover(TransactionType.SWIPED_TRANSACTION);
		assertEquals(list("onWaitingForDevice", "onWaitingForCardSwipe", "onDecodingCardData", "onInterrupted",
				"onWaitingForDevice", "onWaitingForCardSwipe", "onDecodingCardData", SWIPED_CARD),
				calls.waitFor("onCardDecodeCompleted"));
	}

	@Test
	public void unitAt4kHzIsDecoded() throws InterruptedException
	{
		// At 4 kHz, filter A's buckets stay under the threshold and filter B detects FREQ_4K.
		ShadowAudioRecord.setSource(new RoverUnit(4000, false).queue(CARD));
		controller.startRover(TransactionType.SWIPED_TRANSACTION);
		assertEquals(SWIPED_CARD, calls.waitFor("onCardDecodeCompleted").get(3));
	}

	@Test
	public void motorolaHandsetDecodesPeaks() throws InterruptedException
	{
		// This manufacturer name makes deviceDetected pick peak decoding, which matches the unit
		// rendering level changes as peaks.
		ShadowBuild.setManufacturer("motorola");
		ShadowAudioRecord.setSource(new RoverUnit(2000, true).queue(CARD));
		controller.startRover(TransactionType.SWIPED_TRANSACTION);
		assertEquals(SWIPED_CARD, calls.waitFor("onCardDecodeCompleted").get(3));
	}

	@Test
	public void decoderResetAfterUseStillDecodes()
	{
		PulseDecoder decoder = new PulseDecoder(EndMode.SILENCE, CarrierFrequency.FREQ_2K, DecodeMode.NORMAL);
		// Leaves the decoder partway through some state, so the test checks that reset clears it.
		for (int i = 0; i < 21; i++)
			decoder.processSample((short) 0);
		decoder.reset();
		// Holds 0.5 s of samples. That is 8820 of tone, 2205 of silence and about 9724 for the
		// block, since 441 bits times 22.05 samples per bit, so the whole block fits.
		short[] sound = new short[22050];
		new RoverUnit(2000, false).queue(CARD).readInShortArray(sound, 0, sound.length, true);
		boolean ready = false;
		for (short sample : sound)
			ready |= decoder.processSample(sample);
		assertTrue(ready);
		// CARD.length() bytes leaves out the block's terminating 0 byte, so the text compares
		// exactly.
		byte[] block = new byte[CARD.length()];
		decoder.readBits(block, block.length);
		assertEquals(CARD, new String(block, StandardCharsets.US_ASCII));
	}

	@Test
	public void isDevicePresentFollowsTheHeadset()
	{
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The session reports the headset by AudioManager.isWiredHeadsetOn, which the shadow sets
		// here.
		audioManager.setWiredHeadsetOn(true);
		assertTrue(controller.isDevicePresent());
		audioManager.setWiredHeadsetOn(false);
		assertFalse(controller.isDevicePresent());
	}

	@Test
	public void plugEventsReachTheListenerWhileMonitored()
	{
		controller.setDetectDeviceChange(true);
		// Enabling twice registers only one receiver, since the session registers only while it
		// holds none. The second disable below is a no-op for the same reason.
		controller.setDetectDeviceChange(true);
		plug(1);
		assertTrue(controller.detectDeviceChange());
		plug(0);
		assertFalse(controller.detectDeviceChange());
		controller.setDetectDeviceChange(false);
		controller.setDetectDeviceChange(false);
		// No receiver is registered, so this event changes neither the recorded calls nor the
		// plugged flag.
		plug(1);
		assertEquals(list("onDevicePlugged", "onDeviceUnplugged"), calls.calls);
		assertFalse(controller.detectDeviceChange());
	}

	@Test
	public void deleteRoverEndsTheTransactionAndMonitoringAndAllowsANewStart() throws InterruptedException
	{
		controller.setDetectDeviceChange(true);
		ShadowAudioRecord.setSource(new RoverUnit(2000, false));
		controller.startRover(TransactionType.SWIPED_TRANSACTION);
		calls.waitFor("onWaitingForCardSwipe");
		// Ends the transaction and the headset monitoring, so the plug event after it records
		// nothing.
		controller.deleteRover();
		plug(1);
		assertEquals(list("onWaitingForDevice", "onWaitingForCardSwipe", "onInterrupted"), calls.calls);
		ShadowAudioRecord.setSource(new RoverUnit(2000, false).queue(CARD));
		controller.startRover(TransactionType.SWIPED_TRANSACTION);
		// Index 6 follows the three earlier calls and this run's waiting, swipe and decoding
		// calls.
		assertEquals(SWIPED_CARD, calls.waitFor("onCardDecodeCompleted").get(6));
	}
}
