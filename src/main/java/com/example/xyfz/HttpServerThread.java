/*
 * Thread whose stopServer only sets this thread's interrupt flag.
 */
package com.example.xyfz;

public class HttpServerThread extends Thread {
    public void stopServer() {
        interrupt();
    }
}
