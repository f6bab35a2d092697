/*
 * Serializable data holder with public fields for a key, identifiers, a hint, a renewal date
 * string, a numeric id, code and status, and a message; toString joins most of them into one
 * string.
 */
package jp.co.soltavex.grimoire.android;

import java.io.Serializable;

/**
 * Validation用Dto
 * 認証情報
 */
public class UuidDto implements Serializable {
    private static final long serialVersionUID = -6068921611998443806L;
    public String key;
    public String udId;
    public String hint;
    public String uuId;
    public String renewDateStr;
    public int id;
    public int code;
    public int status;
    public String message;

    @Override
    public String toString(){
        // The id follows the label "code:", the other values follow with no separators between
        // them, and key is never included.
        final StringBuilder sb = new StringBuilder();
        sb.append("code:" + this.id + ",");
        sb.append(this.status);
        sb.append(this.udId);
        sb.append(this.hint);
        sb.append(this.uuId);
        sb.append(this.renewDateStr);
        sb.append(this.message);
        sb.append(this.code);

        return sb.toString();
    }
}
