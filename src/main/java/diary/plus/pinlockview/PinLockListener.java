package diary.plus.pinlockview;

/**
 * Told about every change of the PIN typed on a {@link PinLockView}.
 */
public interface PinLockListener {

    /** The PIN reached the set length. */
    void onComplete(String pin);

    /** The last digit was deleted. */
    void onEmpty();

    /** A digit was added or deleted and the PIN is not complete (nor empty). */
    void onPinChange(int pinLength, String intermediatePin);
}
