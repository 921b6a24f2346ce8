package com.tormerio.websocket;

import java.util.HashMap;

/**
 * A WebSocket push client.
 */
public class WebSocketPushConnection extends WebSocketConnection {
	protected WebSocket.ConnectionHandler mRealWsHandler;
	/**
	 * The base connection only sees this wrapper. It acks push messages and forwards bodies to
	 * mRealWsHandler.
	 */
	protected WebSocket.ConnectionHandler mPushHandler = new PushHandler(this);

	/**
	 * send back ack:
	 *
	 * ack\n
	 * id: (messageId)\n\n
	 *
	 * @param messageId
	 */
	protected void ackMiniTextMessage(String messageId) {
		StringBuffer ackMessage = new StringBuffer();
		ackMessage.append("ack" + "\n");
		ackMessage.append("id: " + messageId);
		ackMessage.append("\n\n");
		sendTextMessage(ackMessage.toString());
	}

	/**
     * Establish WebSocket connection to a WebSocket server specified by a WebSocket URL.
     * For an http/https URL, the actual WebSocket Url is first pulled from a backend http server. json format like this:
     * {"code":0,"msg":"","data":{"url":"ws://203.0.113.10:9400/push"}}

     * @param webSocketURL    WebSocket URL, or http/https URL of the backend server.
     * @param subprotocols    WebSocket subprotocols to negotiate.
     * @param connectionHandler  connectionHandler to handle the message
     * @param options WebSocket options to use.
     */
    @Override
    public void connect(String webSocketURL, String[] subprotocols, WebSocket.ConnectionHandler connectionHandler, WebSocketOptions options)
            throws WebSocketException {
		// Set before branching so that both PushHandler and the deferred HttpRequestTask reach the
		// application handler.
		mRealWsHandler = connectionHandler;
		mWsHandler = mPushHandler;
		// The scheme check is case-sensitive. Any other URL goes straight to the base connect.
		if (webSocketURL.startsWith("http://") || webSocketURL.startsWith("https://")) {
			mWsSubprotocols = subprotocols;
			// Saved for HttpRequestTask, which calls connect later from onPostExecute.
			mOptions = new WebSocketOptions(options);
			(new HttpRequestTask(this)).execute(webSocketURL);
		} else {
			super.connect(webSocketURL, subprotocols, mPushHandler, options);
		}

    }


    /**
     *
     * turn a mini text message into HashMap.
     * the HashMap has the keys:
     *
     * "command": keyword
     * "header-(name)": value of each header line
     * "body": message body.
     *
     * @param message
     * @return HashMap
     */
	@SuppressWarnings({ "rawtypes", "unchecked"})
	protected HashMap parseMiniTextMessage( String message) {

		String key, value;

		HashMap result = new HashMap();

		int bodyPos = message.indexOf("\n\n");

		// A message that starts with "\n\n" gets no body, and the whole message is parsed as
		// headers.
		if (bodyPos > 0) {
			result.put("body", message.substring(bodyPos + 2));
		} else {
			bodyPos = message.length();//  no body, the whole message is headers.
		}

		boolean firstTime = true;
		String[] headerLines = message.substring(0, bodyPos).split("\n");

		for (String s : headerLines) {
			s = s.trim();
			// The first non-empty line is the command. Blank lines before it are skipped.
			if ((firstTime == true) && (!s.isEmpty())) {
				firstTime = false;
				result.put("command", s);
			} else {

				int delimPos = s.indexOf(":");
				// Lines without ':' or starting with ':' are dropped. Later duplicates overwrite
				// earlier ones. Values keep their leading space: "message-id: 7" gives
				// "header-message-id" = " 7".
				if (delimPos > 0) {
					key = "header-" + s.substring(0, delimPos);
					value = s.substring(delimPos + 1);
					result.put(key, value);
				}
			}

		}
		return result;
	}
}
