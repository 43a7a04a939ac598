package cs.jdbc.driver.protocol;

import java.io.IOException;
import java.nio.channels.SelectionKey;

/**
 * Reads a connection's replies on a pool thread: the select thread calls readReady() when the
 * socket is readable (and stops watching it meanwhile); the reader decodes what is there and
 * has the socket watched again.
 */
public class DataReader implements Runnable {

    private final ChannelConnection channel;
    private boolean ready;
    private boolean shutdown;

    public DataReader(ChannelConnection channel) {
        this.channel = channel;
    }

    public synchronized void readReady() {
        ready = true;
        notify();
    }

    public synchronized void shutdown() {
        shutdown = true;
        notify();
    }

    public void run() {
        while (true) {
            synchronized (this) {
                while (!ready && !shutdown) {
                    try { wait(); }
                    catch (InterruptedException ex) { return; }
                }
                if (shutdown) return;
                ready = false;
            }
            try {
                channel.decoder.processInput();
            }
            catch (IOException ex) {
                channel.registerForClose(ex);
            }
            channel.setInterest(SelectionKey.OP_READ, true);
        }
    }
}
