// Stand-in for com.Pinkamena: in the app these calls stand where ad load and show calls were.
// With no ad network here there is nothing to load or show, so both do nothing.
package com;

public class Pinkamena {

    public static void DianePie() {
    }

    public static void DianePieNull() {
    }
}
