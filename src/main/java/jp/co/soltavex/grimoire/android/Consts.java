/*
 * Holds shared constants, including the billing response codes, whose ordinal position is their
 * numeric code.
 */
package jp.co.soltavex.grimoire.android;

/**
 * 定数
 */
public class Consts {
    /**
     * 環境3 (ローカル開発) の接続先: この端末
     */
    public static final String LOCAL_HOST = "localhost";

    /**
     * Market課金サービスの応答コード。並び順がコード値になる。
     */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        // 範囲外のコードは RESULT_ERROR
        public static ResponseCode valueOf(int index) {
            // Out-of-range codes such as -1 or 7 map to RESULT_ERROR instead of throwing; code 3
            // maps to RESULT_BILLING_UNAVAILABLE.
            ResponseCode[] values = ResponseCode.values();
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }
    }
}
