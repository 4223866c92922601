/*
 * Pairs a billing response code with a message; success means exactly code 0, so every negative
 * code from the helper counts as a failure.
 */
package com.teldano.jote.util;

// The outcome of a billing operation: Google Play's response code (0 is success) and a message
public class IabResult
{
	int mResponse;
	String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess()
	{
		return mResponse == 0;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	public String toString()
	{
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
