/*
 * Mutable holder for one String, kept in a public field.
 */
package com.cylara.mobiaudit.util;

public class WrappedString {
    public String string;  
}
