/*
 * Listens on loopback port 30006 so a local process can drive the status area of EEGuiPanel,
 * reading one text line per connection. A STATUS line toggles fields and the scan label, a MESSAGE
 * line sets the label, and any other line reloads the panel's data. The loop runs until shutdown
 * clears running and closes the socket.
 */
package it.oberon.eem.gui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class LogServer extends Thread {

    private ServerSocket serverSocket;
    private static boolean running;

    public LogServer() throws IOException {

        serverSocket =  null;
        running = true;
        serverSocket = new ServerSocket();
        // Set before bind so the port can be rebound promptly after a restart.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 30006));
    }

    @Override
    public final void run() {
        while (running) {
            try {
                Socket client = serverSocket.accept();
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));

                    // readLine returns null when the client closes without sending a line; such a
                    // connection is skipped.
                    String dataIn = in.readLine();
                    if (dataIn == null)
                        continue;
                    // The checks use contains in this order, so a line holding both words is
                    // treated as STATUS. STATUS=true gives status true; any other value, or none,
                    // gives false.
                    if (dataIn.contains("STATUS")) {
                        String values[] = dataIn.split("=");
                        boolean status = false;
                        String message = "";

                        if (values.length > 1 && values[1].equals("true"))
                            status = true;

                        // Fields change and In esecuzione... is shown only while the start button
                        // is disabled and the install status reads dispositivo registrato.
                        // Otherwise the label is just cleared.
                        if (EEGuiPanel.startButton.isEnabled() == false && EEGuiPanel.installStatusField.getText().equals("dispositivo registrato")) {
                            if (status == true) {
                                message = "In esecuzione...";
                                EEGuiPanel.setFieldsEnabled(false);
                            }
                            else {
                                EEGuiPanel.setFieldsEnabled(true);
                            }
                        }
                        EEGuiPanel.scanStatusLabel.setText(message);
                    }
                    else if (dataIn.contains("MESSAGE")) {
                        String values[] = dataIn.split("=");
                        // Only the text up to the next equals sign is kept, so MESSAGE=a=b shows
                        // a.
                        String message = values.length > 1 ? values[1] : "";
                        EEGuiPanel.scanStatusLabel.setText(message);
                    }
                    else {
                        EEGuiPanel.loadData();
                    }
                } catch (IOException e) {

                } finally {
                    // This also runs after the continue above, so connections that sent nothing
                    // are closed too.
                    client.close();
                }
            } catch (IOException e) {

            }
        }
    }

    public final void shutdown() {
        try {
            // Closing the socket makes the blocked accept throw; the outer catch absorbs it and
            // the loop exits on the cleared flag.
            this.running = false;
            if (this.serverSocket != null)
                this.serverSocket.close();
        } catch (IOException ioException) {
            // nothing
        }
    }
}
