package com.cyvetix.wordtopdf;

/**
 * The outcome of an in-app billing call: a billing response code (0 is success) or one of
 * IabHelper's own negative codes.
 */
public class IabResult {

    private final int mResponse;

    public IabResult(int response) {
        mResponse = response;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
