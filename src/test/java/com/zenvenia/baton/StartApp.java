/*
 * Prints each row instead of asserting, so running it shows the list as the user first sees it.
 */
package com.zenvenia.baton;

import org.junit.Test;

/**
 * The start: the app launched as Android launches it, on a phone with two paired devices, and the
 * rows that its device list then shows.
 */
public class StartApp extends AppTest {
    @Test
    public void start() {
        pair(band(), headset());
        for (String row : rows(startApp())) {
            System.out.println(row);
        }
    }
}
