/*
 * Counts a user's failed matches in the authenticator database. When the limit is reached, it
 * either locks the user out for a set period or erases the database while keeping the AK
 * configuration. The count and the time of the last counted failure are stored as strings through
 * the database, so each state check reads them again. The limit, the periods and the time provider
 * are fields of the superclass. The lockout exceptions require callers to check getLockedState
 * before calling incrementFailedCount or resetFailedCount.
 */
package com.dorrotro.android.client.asm.core.uaf;

import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.uaf.asmcore.AuthenticatorDatabase;

/*
 * Helper class to keep track of the number of wrong matches by user
 * and delete Authenticator Key (AK) when a limit is reached
 */
public final class AntiHammering extends IMatcher.IAntiHammeringCallback
{

	public interface IEraseCallback
	{
		/*
		 * Called when number of false attempts exceeds the limit
		 */
		void onErase();
	}

	private enum State {
		BASELINE,
		PROBATION,
		LOCKOUT
	}

	/**
	 * Derives the state from the stored count alone. For example, with a limit of 5, a count of 0
	 * gives BASELINE, 3 gives PROBATION, and 5 or more gives LOCKOUT.
	 */
	private State currentState()
	{
		int count = getFailedCount();

		if (count >= mMaxFalseAttempts)
			return State.LOCKOUT;

		if (count > 0)
			return State.PROBATION;

		return State.BASELINE;
	}

	private final IEraseCallback eraseCallback;
	private final AuthenticatorDatabase database;

	public AntiHammering(final AuthenticatorDatabase database, final IEraseCallback eraseCallback)
	{
		this.eraseCallback = eraseCallback;
		this.database = database;

		/* Use System.currentTimeMillis() to provide a timestamp in seconds */
		mTimeProvider = () -> System.currentTimeMillis() / 1000;
	}

	@Override
	public int getFailedCount()
	{
		final String value = database.getAntiHammeringFailedAttempts();
		if (value != null)
		{
			return Integer.parseInt(value);
		}

		// When nothing is stored yet, a zero is written so that later reads find a value.
		storeFailedCount(0);
		return 0;
	}

	@Override
	public long getLockedState()
	{
		// A zero lockout period means lockout is handled by erasure. The AK configuration is read
		// before the erase so it can be written back afterwards.
		if ((currentState() == State.LOCKOUT) && (mLockoutPeriod == 0))
		{
			/* Erase the database, keeping the AK configuration. */
			final String akConfig = database.getAKConfig();
			eraseCallback.onErase();
			database.eraseDatabase();
			database.storeAKConfig(akConfig);
		}

		long ret = 0;
		if ((currentState() == State.LOCKOUT)
					&& (mLockoutPeriod != 0))
		{
			long currentFailureTime = mTimeProvider.getCurrentTime();

			final String failedTime = database.getAntiHammeringFailedTime();
			long lastFailureTime = failedTime != null ? Long.parseLong(failedTime) : 0;
			// Returns the seconds left in the lockout. With a period of 30 and a last failure at
			// 1000, a time of 1010 returns 20. A time of 1035 resets the count to 0 and returns 0,
			// which ends the lockout.
			if (mLockoutPeriod - (currentFailureTime - lastFailureTime) > 0)
			{
				ret = mLockoutPeriod - (currentFailureTime - lastFailureTime);
			}
			else
			{
				storeFailedCount(0);
			}

		}

		return ret;
	}

	@Override
	public boolean incrementFailedCount()
	{
		long currentFailTime;

		switch (currentState())
		{
			case BASELINE:
				storeFailedCount(1);

				// The failure time is recorded only when a probation window is in use.
				if (mProbationPeriod != 0) {
					storeFailedTime(mTimeProvider.getCurrentTime());
				}

				break;

			case PROBATION:
				boolean canLockout = true;

				currentFailTime = mTimeProvider.getCurrentTime();

				if (mProbationPeriod != 0)
				{
					final String value = database.getAntiHammeringFailedTime();
					long failedTime = value != null ? Long.parseLong(value) : 0;

					// A failure that comes later than the probation window restarts counting at 1
					// with the new time, so it cannot lock out. For example, with a window of 60,
					// a last failure at 1000 and a new one at 1070, the count becomes 1.
					if (currentFailTime - failedTime > mProbationPeriod)
					{
						storeFailedCount(1);
						storeFailedTime(currentFailTime);
						canLockout = false;
					}
				}

				if (canLockout)
				{
					storeFailedCount(getFailedCount() + 1);
				}

				// Returns true only for the failure that reaches the limit. Storing the time
				// starts the lockout countdown that getLockedState measures.
				if (currentState() == State.LOCKOUT)
				{
					if (mLockoutPeriod != 0)
					{
						/* update the failed time */
						storeFailedTime(currentFailTime);
					}
					else
					{
						final String akConfig = database.getAKConfig();
						eraseCallback.onErase();
						database.eraseDatabase();
						database.storeAKConfig(akConfig);
					}

					return true;
				}
				break;

			case LOCKOUT:
				throw new IllegalArgumentException("Lockout state was not checked");
		}

		return false;
	}

	@Override
	public boolean resetFailedCount()
	{
		// In BASELINE nothing changes, and the method returns true in both allowed states.
		switch (currentState())
		{
			case PROBATION:
				storeFailedCount(0);
				break;

			case LOCKOUT:
				throw new IllegalArgumentException("Lockout state was not checked");
		}

		return true;
	}

	private void storeFailedCount(int count)
	{
		final String value = Integer.toString(count);
		database.storeAntiHammeringFailedAttempts(value);
	}

	private void storeFailedTime(long currentFailTime)
	{
		final String value = Long.toString(currentFailTime);
		database.storeAntiHammeringFailedTime(value);
	}
}
