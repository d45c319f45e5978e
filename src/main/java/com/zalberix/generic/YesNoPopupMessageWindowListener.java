/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.zalberix.generic;

public class YesNoPopupMessageWindowListener {
}
