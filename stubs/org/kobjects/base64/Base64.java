/*
 * Stand-in for org.kobjects.base64.Base64, which no registry reached here serves: only the one
 * member the library calls, handing on to java.util.Base64 (standard alphabet, '=' padding).
 */
package org.kobjects.base64;

public class Base64 {

    public static String encode(byte[] dados) {
        return java.util.Base64.getEncoder().encodeToString(dados);
    }
}
