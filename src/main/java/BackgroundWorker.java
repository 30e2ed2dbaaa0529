import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * The upload worker thread, started with the MIDlet and again by the first upload queued after a
 * stop; each queued upload is an instance too, holding the user, the request data and the local file.
 */
public class BackgroundWorker implements Runnable {
    // True while uploads are waiting or running: the title strip shows it and exit asks first.
    public static volatile boolean transferring = false;
    private static Vector tasks = new Vector();
    // The worker the MIDlet started, and whether its thread runs (logout and exit stop it).
    private static BackgroundWorker worker;
    private static boolean running;
    public RateMe midlet;
    public volatile boolean stopped = false;
    public Button user;
    public byte[] data;
    public NavImages item;

    /**
     * Op 0 queues task, 1 returns every queued item as NavImages[], 2 drops the finished ones.
     */
    public static Object queue(byte op, BackgroundWorker task) {
        Object ret = null;
        synchronized (tasks) {
            switch (op) {
                case 0:
                    // A stop that has not been taken back yet first marks every waiting upload
                    // failed. If the thread has not noticed the stop, running is still true.
                    // Clearing stopped then keeps that same thread going instead of starting a
                    // second one.
                    if (worker.stopped) {
                        abort();
                        worker.stopped = false;
                        if (!running) {
                            running = true;
                            new Thread(worker).start();
                        }
                    }
                    // Status runs 0 waiting, 1 sending, 2 sent, 3 failed. A re-queued item starts
                    // over as waiting, with no old error.
                    task.item.status = 0;
                    task.item.error = null;
                    tasks.addElement(task);
                    transferring = true;
                    break;
                case 1:
                    NavImages[] items = new NavImages[tasks.size()];
                    for (int i = 0; i < items.length; i++) {
                        items[i] = ((BackgroundWorker) tasks.elementAt(i)).item;
                    }
                    ret = items;
                    break;
                case 2:
                    // The walk goes backwards so that removing an element does not shift the ones
                    // still to be checked. Status 2 or more means sent or failed.
                    for (int i = tasks.size() - 1; i >= 0; i--) {
                        if (((BackgroundWorker) tasks.elementAt(i)).item.status >= 2) {
                            tasks.removeElementAt(i);
                        }
                    }
                    break;
            }
        }
        return ret;
    }

    // The first waiting upload, or null; transferring is cleared when none is left.
    private static BackgroundWorker next() {
        synchronized (tasks) {
            BackgroundWorker next = null;
            for (int i = 0; i < tasks.size() && next == null; i++) {
                if (((BackgroundWorker) tasks.elementAt(i)).item.status == 0) {
                    next = (BackgroundWorker) tasks.elementAt(i);
                }
            }
            transferring = next != null;
            return next;
        }
    }

    // A stopped worker sends none of the uploads still waiting: they show an error.
    private static void abort() {
        // Both callers already hold the tasks lock.
        for (int i = 0; i < tasks.size(); i++) {
            NavImages item = ((BackgroundWorker) tasks.elementAt(i)).item;
            if (item.status == 0) item.status = 3;
        }
        transferring = false;
    }

    public void run() {
        // run registers itself as the worker, so queue can clear stopped on it and restart it.
        synchronized (tasks) {
            worker = this;
            running = true;
        }
        while (true) {
            BackgroundWorker task;
            synchronized (tasks) {
                // The stop is checked under the lock, so queue sees stopped and running change
                // together.
                if (stopped) {
                    running = false;
                    abort();
                    return;
                }
                task = next();
            }
            if (task == null) {
                try {
                    // When nothing is waiting, the thread polls every 500 ms.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            } else {
                // Uploads run one at a time, outside the tasks lock, so queueing and listing are
                // not blocked during a transfer.
                upload(task);
            }
        }
    }

    /**
     * Sends /photomngr type 22: the task's data, then the file's length and bytes.
     */
    private void upload(BackgroundWorker task) {
        NavImages item = task.item;
        item.status = 1;
        StringBuffer error = new StringBuffer();
        FileConnection fc = null;
        DataInputStream in = null;
        try {
            fc = (FileConnection) Connector.open(item.path, Connector.READ);
            // The whole file is held in memory before anything is sent.
            byte[] file = new byte[(int) fc.fileSize()];
            in = fc.openDataInputStream();
            in.readFully(file);
            boolean ok;
            // sendRequest sends the MIDlet's requestBuffer, so the upload is put there while the
            // MIDlet is locked, and what the UI had written is put back afterwards.
            synchronized (midlet) {
                byte[] saved = midlet.requestBuffer.toByteArray();
                midlet.requestBuffer.reset();
                DataOutputStream out = new DataOutputStream(midlet.requestBuffer);
                out.write(task.data);
                out.writeInt(file.length);
                out.write(file);
                ok = midlet.sendRequest("/photomngr", (byte) 22, error);
                // saved is written back, so a request the UI was building carries on from where it
                // was.
                midlet.requestBuffer.reset();
                midlet.requestBuffer.write(saved);
            }
            if (ok) {
                item.status = 2;
                // The album pages cached so far lack the new pic.
                midlet.caches.invalidate((byte) 2, -1L, -1, null);
            } else {
                item.error = error.toString();
                item.status = 3;
            }
        } catch (Exception e) {
            item.error = e.toString();
            item.status = 3;
        } finally {
            // Errors on close are ignored; the item's status is already final.
            try {
                if (in != null) in.close();
                if (fc != null) fc.close();
            } catch (Exception e) {
            }
        }
    }
}
