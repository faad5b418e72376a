/*
 * Runs one swiped transaction under Robolectric and prints each listener call as it arrives. A
 * RoverUnit installed as the AudioRecord source plays one card block into the microphone, and
 * RoverController starts the session. The test thread then blocks on a latch that only
 * onCardDecodeCompleted releases. If no card arrives in time, the test stops the controller.
 */
package net.galravan.rover.example;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.galravan.rover.RoverController;
import net.galravan.rover.RoverController.RoverStateChangedListener;
import net.galravan.rover.RoverController.TransactionType;
import net.galravan.rover.RoverUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * An app's part in a swiped transaction: Robolectric stands in for the phone, and the unit's
 * stand-in plays one card swipe into its microphone. Run it with mvn -B test -Dtest=SwipeExample.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeExample
{
	/**
	 * Starts a swiped transaction and prints the listener's calls until the card comes.
	 */
	@Test
	public void swipeOneCard() throws InterruptedException
	{
		// Has a count of one, because a swiped transaction reports at most one card; it is counted
		// down by a callback that is not made on the test thread.
		CountDownLatch cardDecoded = new CountDownLatch(1);
		RoverStateChangedListener listener = new RoverStateChangedListener()
		{
			public void onEnterButtonPressed() { System.out.println("onEnterButtonPressed"); }
			public void onBackButtonPressed() { System.out.println("onBackButtonPressed"); }
			public void onCancelButtonPressed() { System.out.println("onCancelButtonPressed"); }
			public void onPinButtonPressed() { System.out.println("onPinButtonPressed"); }
			public void onWaitingForDevice() { System.out.println("onWaitingForDevice"); }
			public void onDevicePlugged() { System.out.println("onDevicePlugged"); }
			public void onDeviceUnplugged() { System.out.println("onDeviceUnplugged"); }
			public void onError(String message) { System.out.println("onError: " + message); }
			public void onNoDeviceDetected() { System.out.println("onNoDeviceDetected"); }
			public void onWaitingForCardSwipe() { System.out.println("onWaitingForCardSwipe"); }
			public void onInterrupted() { System.out.println("onInterrupted"); }
			public void onTimeout() { System.out.println("onTimeout"); }
			public void onDecodingCardData() { System.out.println("onDecodingCardData"); }
			public void onDecodingEPBData() { System.out.println("onDecodingEPBData"); }

			// For a swiped transaction the session passes empty strings for the last three
			// arguments, so they are left out of the printout.
			public void onCardDecodeCompleted(TransactionType type, String bin, String pan, String expDate,
					String cardHolderName, String serviceCode, String discretionaryData, String specEastEpb,
					String pinBlock, String specEastKeySerial)
			{
				System.out.println("onCardDecodeCompleted " + type + ": bin " + bin + ", pan " + pan + ", expDate "
						+ expDate + ", cardHolderName " + cardHolderName + ", serviceCode " + serviceCode
						+ ", discretionaryData " + discretionaryData);
				// Releases the await below, which then returns true, so stopRover is not called.
				cardDecoded.countDown();
			}

			public void onEPBDecodeCompleted(String epbKey, String epbSerial)
			{
				System.out.println("onEPBDecodeCompleted " + epbKey + " " + epbSerial);
			}
		};
		// Must be installed before startRover, because the recording thread opens the AudioRecord
		// as soon as it starts. The text parses to bin 411111, expDate 2512, serviceCode 101 and
		// discretionaryData 000123456.
		ShadowAudioRecord.setSource(new RoverUnit(2000, false).queue("%B4111111111111111^DOE/JOHN^2512101000123456?"));
		RoverController controller = new RoverController(RuntimeEnvironment.getApplication(), listener);
		controller.startRover(TransactionType.SWIPED_TRANSACTION);
		// Thirty seconds covers both failure reports: no tone gives onNoDeviceDetected after 3 s,
		// and a unit that sends nothing gives onTimeout after 20 s.
		if (!cardDecoded.await(30, TimeUnit.SECONDS))
			controller.stopRover();
	}
}
