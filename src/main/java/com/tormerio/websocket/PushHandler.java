/*
 * Sits between the websocket and the application's handler. It acknowledges each text or binary
 * message that carries a message-id header and forwards only the body. Both kinds are split into
 * headers and body at the first blank line, and the headers are parsed by parseMiniTextMessage.
 * Open and close events pass straight through.
 */
package com.tormerio.websocket;

import java.util.HashMap;

/**
 * PushHandler of websocket connection
 */
class PushHandler implements WebSocket.ConnectionHandler {

    final WebSocketPushConnection connection;

    PushHandler(WebSocketPushConnection wsHandler) {
        connection = wsHandler;
    }

    /*
     * Messages carrying a message-id are acknowledged here;
     * only the body is passed on to the application.
     */
    public void onTextMessage(String payload) {
        HashMap message = connection.parseMiniTextMessage(payload);
        String messageId;
        // A header line such as "message-id: 42" is stored as "header-message-id" with the text
        // after the colon, here " 42".
        messageId = (String) message.get("header-message-id");

        if (messageId != null) { // msg from push server
            connection.ackMiniTextMessage(messageId);
        }
        String messageBody = (String) message.get("body");

        if (connection.mRealWsHandler != null)
            if (messageBody != null) {
                connection.mRealWsHandler.onTextMessage(messageBody);
            }

    }

    public void onRawTextMessage(byte[] payload) {
        // ignored.
    }

    public void onBinaryMessage(byte[] message) {

        boolean doubleNewLine = false;
        int endOfHeaders = -1; // 0 based byte index

        // Finds the first pair of adjacent LF bytes; any other byte resets the flag. For
        // "a:b\n\nXY" the pair sits at indexes 3 and 4, so endOfHeaders is 3.
        for (int i = 0; i < message.length; i++) {

            if (message[i] == 0x0a) {// eol

                if (doubleNewLine) {
                    endOfHeaders = i - 1;
                    break;
                } else {
                    doubleNewLine = true;
                }

            } else {

                doubleNewLine = false;
            }
        }

        // headers and body are separated by the first blank line.
        byte[] bodyData = null;
        // Without a blank line nothing is forwarded, though a message-id is still acknowledged.
        if (endOfHeaders < 0) {
            endOfHeaders = message.length; // no body, the whole message is headers.
        } else {
            // The body skips both newlines: 7 - 3 - 2 gives 2 bytes copied from index 5, which is
            // "XY".
            bodyData = new byte[message.length - endOfHeaders - 2];
            System.arraycopy(message, endOfHeaders + 2, bodyData, 0, bodyData.length);
        }
        byte[] headerData = new byte[endOfHeaders];

        System.arraycopy(message, 0, headerData, 0, endOfHeaders);

        HashMap metaOfpush = connection.parseMiniTextMessage(new String(headerData));

        String messageId = (String) metaOfpush.get("header-message-id");

        if (messageId != null) {
            connection.ackMiniTextMessage(messageId);
        }
        if (connection.mRealWsHandler != null)
            if (bodyData != null) {
                connection.mRealWsHandler.onBinaryMessage(bodyData);
            }

    }

    public void onOpen() {
        if (connection.mRealWsHandler != null)
            connection.mRealWsHandler.onOpen();
    }

    public void onClose(int code, String reason) {
        if (connection.mRealWsHandler != null)
            connection.mRealWsHandler.onClose(code, reason);
    }
}
