/*
 * Result codes with fixed int values; value() gives the number that listeners receive.
 */
package com.renreno.yingsdk;

public enum YingErrorCode {
	YEC_SUCCESS(0),
	YEC_PAY_USER_CANCEL(1),
	YEC_PAY_FAILED(2),
	YEC_PAY_FINISH(3);

	private final int value;

	YingErrorCode(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
