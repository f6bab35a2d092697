// Stand-in for an account library's Base64 helper; it hands on to java.util.Base64.
// See README, "Stand-ins".
package com.account.util;

public class Base64 {
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
