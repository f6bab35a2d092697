/*
 * Pairs a billing response code with a message; success means the code equals IabHelper's OK
 * constant, and isFailure is exactly its negation.
 */
package jp.co.soltavex.grimoire.util;

/**
 * 課金APIの結果。応答コード0が成功。
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
