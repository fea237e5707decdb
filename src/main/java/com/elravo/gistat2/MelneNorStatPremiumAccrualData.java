/*
 * A plain serializable value pairing a unix time in seconds with an amount. The fixed
 * serialVersionUID keeps stored instances readable as long as the fields stay the same.
 */
package com.elravo.gistat2;

import java.io.Serializable;

/**
 * One currency accrual: when (unix time, seconds) and how much.
 */
public final class MelneNorStatPremiumAccrualData implements Serializable {
	private static final long serialVersionUID = 1L;

	public long Timestamp;
	public float Amount;

	public MelneNorStatPremiumAccrualData(long pTimestamp, float pAmount) {
		Timestamp = pTimestamp;
		Amount = pAmount;
	}
}
