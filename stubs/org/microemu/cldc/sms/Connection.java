/*
 * Stand-in for the phone's SMS sending (JSR-120) in MicroEmulator. MicroEmulator opens
 * "sms://<number>" by loading the class org.microemu.cldc.sms.Connection; the one in
 * microemu-jsr-120 returns no connection and sends nothing. This class has the same name and is
 * put on the class path before that jar, so Connector.open("sms://...") reaches it. Each message
 * sent is recorded: a log line "[sms] to=<number> text=<text>" on System.out, the static list
 * sent (String[] {number, text}), and a line in the file named by -Drateme.sms.log if set.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    /** Every message sent, oldest first: String[] {number, text}. */
    public static final List<String[]> sent = new Vector<String[]>();

    private String address;
    private boolean closed;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (number(name) == null) throw new IllegalArgumentException("Invalid phone number: " + name);
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    /** The number of "sms://<number>[:port]", or null when it is not a phone number. */
    static String number(String url) {
        if (url == null || !url.startsWith("sms://")) return null;
        String n = url.substring(6);
        if (n.indexOf(':') >= 0) n = n.substring(0, n.indexOf(':'));
        return n.matches("\\+?[0-9]{1,20}") ? n : null;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        if (TEXT_MESSAGE.equals(type)) return new Text(address);
        if (BINARY_MESSAGE.equals(type)) return new Binary(address);
        throw new IllegalArgumentException("Unknown message type: " + type);
    }

    public int numberOfSegments(Message message) {
        // Always one segment, whatever the payload length, where JSR-120 reports the number of
        // segments the message needs.
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("This connection only sends messages.");
    }

    public void send(Message message) throws IOException {
        if (closed) throw new IOException("Connection closed");
        String number = number(message.getAddress());
        if (number == null) throw new IllegalArgumentException("Invalid phone number: " + message.getAddress());
        String text = message instanceof TextMessage ? ((TextMessage) message).getPayloadText()
                : new String(((BinaryMessage) message).getPayloadData(), "ISO-8859-1");
        sent.add(new String[] {number, text});
        System.out.println("[sms] to=" + number + " text=" + text);
        String file = System.getProperty("rateme.sms.log");
        if (file != null) {
            Writer w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            w.write("to=" + number + " text=" + text.replace('\n', ' ') + "\n");
            w.close();
        }
    }

    /**
     * The listener is ignored, where JSR-120 throws IOException when a listener is set on a client
     * connection.
     */
    public void setMessageListener(MessageListener listener) throws IOException {
    }

    public void close() throws IOException {
        closed = true;
    }

    static class Text implements TextMessage {
        String address, text;
        Text(String address) { this.address = address; }
        public String getAddress() { return address; }
        public void setAddress(String address) { this.address = address; }
        public Date getTimestamp() { return null; }
        public String getPayloadText() { return text; }
        public void setPayloadText(String text) { this.text = text; }
    }

    static class Binary implements BinaryMessage {
        String address; byte[] data = new byte[0];
        Binary(String address) { this.address = address; }
        public String getAddress() { return address; }
        public void setAddress(String address) { this.address = address; }
        public Date getTimestamp() { return null; }
        public byte[] getPayloadData() { return data; }
        public void setPayloadData(byte[] data) { this.data = data; }
    }
}
