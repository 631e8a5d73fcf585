package lish.model.finance;

/**
 * Stage of a reminder, from the friendly payment reminder to the last dunning.
 */
public enum DunningLevel {
	/**
	 * Constants are declared from the mildest stage to the last one.
	 */
	paymentReminder,
	firstDunning,
	secondDunning,
	lastDunning;
}
