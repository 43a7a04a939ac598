package cs.jdbc.driver;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The one selector thread of the driver: it runs the channels' pending requests (connect, close,
 * write interest), finishes connects, hands a readable channel to its reader and a writable one to
 * its encoder.
 */
class ReplySelectThread extends Thread {

    private static ReplySelectThread instance;

    private final Selector selector;
    private final long selectTimeout;
    private final LinkedList<ClientChannelConnection> pending = new LinkedList<ClientChannelConnection>();
    private volatile boolean shutdown;

    private ReplySelectThread(long selectTimeout) throws IOException {
        super("telrator-jdbc-select");
        setDaemon(true);
        this.selectTimeout = selectTimeout;
        this.selector = Selector.open();
    }

    static synchronized ReplySelectThread getInstance(long selectTimeout) throws IOException {
        if (instance == null || instance.shutdown) {
            instance = new ReplySelectThread(selectTimeout);
            instance.start();
        }
        return instance;
    }

    static synchronized ReplySelectThread getInstanceNoCreate() {
        return instance;
    }

    void registerPendingRequest(ClientChannelConnection channel) {
        synchronized (pending) {
            pending.add(channel);
        }
        selector.wakeup();
    }

    void shutdown() {
        shutdown = true;
        selector.wakeup();
    }

    public void run() {
        while (!shutdown) {
            try {
                selector.select(selectTimeout);
            }
            catch (IOException ex) {
                break;
            }
            while (true) {
                ClientChannelConnection channel;
                synchronized (pending) {
                    if (pending.isEmpty()) break;
                    channel = pending.removeFirst();
                }
                try {
                    channel.handlePendingRequest(selector);
                }
                catch (IOException ex) {
                    channel.registerForClose(ex);
                }
            }
            for (Iterator<SelectionKey> it = selector.selectedKeys().iterator(); it.hasNext(); ) {
                SelectionKey key = it.next();
                it.remove();
                ClientChannelConnection channel = (ClientChannelConnection) key.attachment();
                try {
                    if (key.isConnectable()) {
                        channel.finishConnect();
                        continue;
                    }
                    if (key.isReadable()) {
                        channel.setInterest(SelectionKey.OP_READ, false);
                        channel.readReady();
                    }
                    if (key.isValid() && key.isWritable())
                        channel.getEncoder().processOutput();
                }
                catch (CancelledKeyException ex) {
                    // the channel closed meanwhile
                }
                catch (IOException ex) {
                    channel.registerForClose(ex);
                }
            }
        }
        try { selector.close(); }
        catch (IOException ex) { }
    }
}
