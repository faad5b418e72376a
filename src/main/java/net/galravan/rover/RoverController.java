package net.galravan.rover;

import android.content.Context;

/**
 * Controls the rover reader unit and reports its events to a listener.
 */
public class RoverController {

	/**
	 * Rover controller internal states.
	 */
	public enum RoverControllerState {
		STATE_IDLE,
		/**
		 * Waiting to detect the device.
		 */
		STATE_WAITING_FOR_DEVICE,
		/**
		 * Waiting for a card swipe.
		 */
		STATE_RECORDINGCARD,
		STATE_RECORDINGPIN,
		STATE_RECORDINGEPB,
		/**
		 * Decoding card data.
		 */
		STATE_DECODINGCARD,
		/**
		 * Decoding PIN data.
		 */
		STATE_DECODINGPIN,
		/**
		 * Decoding EPB data.
		 */
		STATE_DECODINGEPB
	}

	/**
	 * Interface to deliver entered events.
	 */
	public interface RoverStateChangedListener {
		/**
		 * Listener for enter button pressed.
		 */
		public void onEnterButtonPressed();
		/**
		 * Listener for back button pressed.
		 */
		public void onBackButtonPressed();
		/**
		 * Listener for cancel button pressed.
		 */
		public void onCancelButtonPressed();
		/**
		 * Listener for pin button pressed.
		 */
		public void onPinButtonPressed();
		public void onWaitingForDevice();
		public void onDevicePlugged();
		public void onDeviceUnplugged();
		public void onError(String message);
		public void onNoDeviceDetected();
		public void onWaitingForCardSwipe();
		public void onInterrupted();
		public void onTimeout();
		public void onDecodingCardData();
		public void onDecodingEPBData();
		
		/**
		 * Called once a card block is decoded; the type tells which of the two transaction kinds
		 * produced it.
		 */
		public void onCardDecodeCompleted(TransactionType type, String bin, String pan, String expDate, String cardHolderName, 
				String serviceCode, String discretionaryData, String specEastEpb,
				String pinBlock, String specEastKeySerial);
		public void onEPBDecodeCompleted(String epbKey, String epbSerial);
	}
	
	public enum TransactionType
	{
		/**
		 * A card swipe only.
		 */
		SWIPED_TRANSACTION,   
		/**
		 * A transaction that also takes a PIN entry.
		 */
		PINNED_TRANSACTION	  
	}

	private RoverReaderSession roverReader;


	/**
	 * Constructor.
	 */
	public RoverController(Context activity, RoverStateChangedListener roverStateChangedListener)
	{
		// The session receives the listener directly; all events reach it from the session, not
		// from this class.
		roverReader = new RoverReaderSession(activity, roverStateChangedListener);
	}

	/**
	 * Starts the rover unit for the given transaction type.
	 */
	public void startRover(TransactionType transactionType)
	{
		// Each call delegates to the single session created in the constructor; there is no check
		// of the current state here.
		roverReader.start(transactionType);
	}

	/**
	 * Stops the rover unit.
	 */
	public void stopRover()
	{
		roverReader.stop();
	}
	
	/**
	 * Deletes the rover unit.
	 */
	public void deleteRover()
	{
		// After release, the other methods still call into the same session object.
		roverReader.release();
	}

	/**
	 * Returns the internal state of the rover controller.
	 */
	public RoverControllerState getRoverState()
	{
		// The state value comes from the session; this class keeps no state of its own.
		return roverReader.getState();
	}

	/**
	 * Checks if the reader device is connected.
	 */
	public boolean isDevicePresent()
	{
		return roverReader.isHeadsetConnected();
	}
	
	/**
	 * Checks for device plugged and unplugged events.
	 */
	public boolean detectDeviceChange()
	{
		// Returns the session's plugged flag, while isDevicePresent asks whether the headset is
		// connected.
		return roverReader.isHeadsetPlugged();
	}
	
	/**
	 * Enables or disables device plugged and unplugged events.
	 */
	public void setDetectDeviceChange(boolean detectDeviceChange)
	{
		roverReader.setHeadsetMonitoring(detectDeviceChange);
	}

}
