/*
 * Opens a TCP connection to the collector agent host named in BTMOffLoadConfig and wraps the
 * socket in Java object streams for sending and receiving data. establishConnection must run
 * first: it creates a new BTMSocket, stores it in the shared clientSocket field and returns it,
 * reporting the outcome through the socket's connection success flag rather than by throwing.
 * Callers then pass that socket to the stream getters, each of which returns null when the socket
 * is null or creating the stream fails. closeObjectOutputStream ends the exchange by closing the
 * stream and then whatever socket the field currently holds.
 */
package com.eg.jtm;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * This is responsible for,
 *    - Streaming data/requests to eG agent
 */

final public class DataWriterProvider {

    /**
     * Replaced on each establishConnection call, so closeClientSocket and closeObjectOutputStream
     * act on the socket from the most recent call, not on any socket a caller passes in.
     */
    private BTMSocket clientSocket = null;

    /**
     * This method will attempt to establish a Socket based connection with eG
     * Agent. It always returns the client socket; whether the connection was
     * established is reported by its connection success flag. If the connection
     * attempt fails, the socket is closed.
     *
     */
    BTMSocket establishConnection(boolean checkOffloadAgentPort, int port) {

        // For debugging purpose
        String currentThreadInfo = "[" + Thread.currentThread().getName() + "]";

        String hostname = BTMOffLoadConfig.getCollectorAgentIP();

        InetAddress inetAddress = null;

        int connectionTimeout = BTMOffLoadConfig.getSocketConnectionTimeOut();

        clientSocket = new BTMSocket();

        try {

            inetAddress = InetAddress.getByName(hostname);

            // Binding to null lets the system pick the local address and port; the one-second read
            // timeout makes a later blocking read, such as the header read in getObjInputStream,
            // fail with SocketTimeoutException after 1000 ms.
            clientSocket.bind(null);
            clientSocket.setKeepAlive(true);
            clientSocket.setTcpNoDelay(true);
            clientSocket.setSoTimeout(1000);

            BTMLog.logger.debug("{}  Trying to connect to {}  at port : {}", currentThreadInfo, inetAddress, port);
            // connectionTimeout bounds only the connect step; running past it raises
            // SocketTimeoutException, handled by the first catch.
            clientSocket.connect(new InetSocketAddress(inetAddress, port), connectionTimeout);
            BTMLog.logger.debug("{}  Connected to {}  at port : {}", currentThreadInfo, inetAddress, port);
            clientSocket.setConnectionSuccess(true);

        } catch (SocketTimeoutException stEx) {

            BTMLog.logger.warn("{} Could not establish connection with eG Agent @{} {}:{} due to {} ",
                               currentThreadInfo,
                               hostname, inetAddress, port, stEx.getMessage());
            clientSocket.setConnectionSuccess(false);

        } catch (Exception ex) {

            BTMLog.logger.warn("{} Could not establish connection with eG Agent @{} {}:{} due to {}", currentThreadInfo,
                               hostname, inetAddress, port, ex.getMessage());
            clientSocket.setConnectionSuccess(false);

        } finally {

            // Runs after either catch, so a failed socket is closed before it is returned; the
            // caller still gets the object and must check isConnectionSuccess.
            if (!clientSocket.isConnectionSuccess()) {
                closeClientSocket();
            }
        }

        BTMLog.logger.warn("INFO:- {} Successfully established connection with eG Agent @{} {}:{} ? {} ", currentThreadInfo,
                           hostname, inetAddress, port, clientSocket.isConnectionSuccess());

        return clientSocket;
    }

    public ObjectOutputStream getOOStreamForOffloadAgentCheck(Socket clientSocket, String currentThreadName, int portNumber) {

        if (clientSocket == null) {
            return null;
        }

        ObjectOutputStream objectOutputStream = null;

        try {

            // Building the stream writes the serialization header at once, so a closed or reset
            // socket fails here rather than on the first write.
            objectOutputStream = new ObjectOutputStream(clientSocket.getOutputStream());

        } catch (SocketException socketException) {

            if (socketException.getMessage().equals("Socket is closed")) {

                BTMLog.logger.warn("{} java.net.SocketException due to {}. Please check the port {} is listening or not ",
                                   currentThreadName,
                                   socketException.getMessage(), portNumber);
            } else {
                BTMLog.logger.warn("{} java.net.SocketException due to {}", currentThreadName, socketException);
            }

        } catch (Exception ex) {
            BTMLog.logger.warn(" Exception due to {} : {} ", currentThreadName, ex);
        }

        return objectOutputStream;
    }

    public ObjectInputStream getObjInputStream(BTMSocket clientSocket, boolean changeOffloadStatus, String currentThreadInfo) {

        if (clientSocket == null) {
            return null;
        }

        ObjectInputStream objectInputStream = null;
        try {

            // The constructor blocks reading the peer's serialization header, so an agent that
            // sends nothing within the read timeout lands in the timeout branch;
            // changeOffloadStatus decides whether a failure also clears the socket's connection
            // success flag.
            objectInputStream = new ObjectInputStream(clientSocket.getInputStream());

        } catch (SocketTimeoutException stException) {
            BTMLog.logger.error("{} java.net.SocketTimeoutException due to {}, eG Agent may be closing the connection",
                                currentThreadInfo, stException.getMessage());
            if (changeOffloadStatus) {
                clientSocket.setConnectionSuccess(false);
            }
        } catch (Exception ex) {
            BTMLog.logger.error("{} Exception while creating ObjectInputStream due to {} ", currentThreadInfo, ex);
            if (changeOffloadStatus) {
                clientSocket.setConnectionSuccess(false);
            }
        }
        return objectInputStream;
    }

    public ObjectOutputStream getObjOutputStream(BTMSocket clientSocket, String currentThreadInfo) {
        if (clientSocket == null) {
            return null;
        }

        ObjectOutputStream objectOutputStream = null;
        try {
            // A stream is built only when collector details are known; checkStatus receives true
            // only when the stream was created, and false otherwise.
            if (BTMOffLoadConfig.isCollectorDetailsFound()) {
                objectOutputStream = new ObjectOutputStream(clientSocket.getOutputStream());
                BTMOffLoadConfig.checkStatus(true);
            } else {
                BTMOffLoadConfig.checkStatus(false);
            }

        } catch (Exception ex) {

            BTMLog.logger.warn("{} Not able to get ObjectOutputStream Object {} ", currentThreadInfo, ex);
            BTMOffLoadConfig.checkStatus(false);
        }

        return objectOutputStream;

    }

    /**
     * Closes the ClientSocket.
     */
    private void closeClientSocket() {
        if (clientSocket != null) {
            try {

                // Any exception from close is discarded, so callers never see a close failure.
                clientSocket.close();

            } catch (Exception ignored) {

            }
        }
    }

    public void closeObjectOutputStream(ObjectOutputStream objectOutputStream, String currentThreadInfo) {
        try {

            if (objectOutputStream != null) {
                objectOutputStream.close();
            }

        } catch (Exception e) {

            BTMLog.logger.error("{} Unable to close ObjectOutputStream due to {} ", currentThreadInfo, e);
        }
        // Runs even when closing the stream threw, so the socket in the field is closed in both
        // cases.
        closeClientSocket();
    }
}
