/*
 * Runs a TCP server whose connections are each handled by an MllpReceiver, and holds the block
 * framing and acknowledgement bytes that those receivers read through the getters. The bytes, the
 * receive timeout and the log level can be set or queried by name through processSetting, and
 * reset restores the constructor defaults. On each poll tick, receivers that passed their timeout
 * get an error and have their partial state cleared. Connection, message, log, error and
 * acknowledgement events are passed to the owner when it is a ServerListener; otherwise they are
 * dropped.
 */
package ZenleDor;

import java.net.Socket;

public class FrameProtocolServer extends TcpServer {
   /**
    * Nothing in this class changes mode from 2, so commit acknowledgement stays enabled.
    */
   private int mode;
   private byte startBlockChar;
   private byte endBlockChar;
   private byte eolChar;
   private byte ackChar;
   private byte nakChar;
   private int logLevel;
   private int receiveTimeout;
   /**
    * Text form of each byte as last set, returned unchanged by queries; each default matches its
    * byte value, such as 0x0B for 11.
    */
   private String startBlockCharHex;
   private String endBlockCharHex;
   private String eolCharHex;
   private String ackCharHex;
   private String nakCharHex;
   /**
    * The owner cast as a listener, or null when the owner is not one; every forwarding method
    * checks it.
    */
   private ServerListener listener;

   public FrameProtocolServer(Object owner, Object settings) {
      super(owner, settings);
      this.mode = 2;
      this.startBlockChar = 11;
      this.endBlockChar = 28;
      this.eolChar = 13;
      this.ackChar = 6;
      this.nakChar = 21;
      this.logLevel = 1;
      this.receiveTimeout = 0;
      this.startBlockCharHex = "0x0B";
      this.endBlockCharHex = "0x1C";
      this.eolCharHex = "0x0D";
      this.ackCharHex = "0x06";
      this.nakCharHex = "0x15";
      this.listener = null;
      if (owner instanceof ServerListener) {
         this.listener = (ServerListener)owner;
      }

   }

   public boolean isCommitAcknowledgementEnabled() {
      return this.mode == 2;
   }

   public int getReceiveTimeout() {
      return this.receiveTimeout;
   }

   public byte getStartBlockChar() {
      return this.startBlockChar;
   }

   public byte getEndBlockChar() {
      return this.endBlockChar;
   }

   public byte getEolChar() {
      return this.eolChar;
   }

   public byte getAckChar() {
      return this.ackChar;
   }

   public byte getNakChar() {
      return this.nakChar;
   }

   @Override
   protected String processSetting(ConfigRequest request) {
      // Each named setting is either a query, which returns the current text, or a set, which
      // stores the new value.
      if (request.is("StartBlockChar")) {
         if (request.isQuery()) {
            return this.startBlockCharHex;
         }

         // Only the low 8 bits are kept, so 267 (0x10B) becomes 11, while the hex text keeps the
         // value exactly as given.
         this.startBlockChar = (byte)(request.intValue() & 255);
         this.startBlockCharHex = request.stringValue();
      } else if (request.is("EndBlockChar")) {
         if (request.isQuery()) {
            return this.endBlockCharHex;
         }

         this.endBlockChar = (byte)(request.intValue() & 255);
         this.endBlockCharHex = request.stringValue();
      } else if (request.is("EOLChar")) {
         if (request.isQuery()) {
            return this.eolCharHex;
         }

         this.eolChar = (byte)(request.intValue() & 255);
         this.eolCharHex = request.stringValue();
      } else if (request.is("ACKChar")) {
         if (request.isQuery()) {
            return this.ackCharHex;
         }

         this.ackChar = (byte)(request.intValue() & 255);
         this.ackCharHex = request.stringValue();
      } else if (request.is("NAKChar")) {
         if (request.isQuery()) {
            return this.nakCharHex;
         }

         this.nakChar = (byte)(request.intValue() & 255);
         this.nakCharHex = request.stringValue();
      } else if (request.is("ReceiveTimeout")) {
         if (request.isQuery()) {
            return this.receiveTimeout + "";
         }

         // Stored as given; poll only checks timeouts when this value is above zero.
         this.receiveTimeout = request.intValue();
      } else {
         // Other settings go to the base class, which gives the answer.
         if (!request.is("LogLevel")) {
            return super.processSetting(request);
         }

         if (request.isQuery()) {
            return this.logLevel + "";
         }

         this.logLevel = request.intValue();
      }

      // An empty string answers every set that is handled here.
      return "";
   }

   @Override
   public void reset() {
      // Sets the same defaults as the constructor; the listener is kept.
      super.reset();
      this.mode = 2;
      this.startBlockChar = 11;
      this.endBlockChar = 28;
      this.eolChar = 13;
      this.ackChar = 6;
      this.nakChar = 21;
      this.receiveTimeout = 0;
      this.startBlockCharHex = "0x0B";
      this.endBlockCharHex = "0x1C";
      this.eolCharHex = "0x0D";
      this.ackCharHex = "0x06";
      this.nakCharHex = "0x15";
      this.logLevel = 1;
   }

   @Override
   protected TcpConnection createConnection(Socket socket, String connectionId) {
      // poll casts every connection to MllpReceiver, which holds for connections made here.
      return new MllpReceiver(this, socket, this.serverConfig, connectionId);
   }

   @Override
   void poll(int tick) throws PemException {
      super.poll(tick);
      // drop incomplete blocks of clients that exceeded the receive timeout
      if (this.getReceiveTimeout() > 0) {
         KeyIterator keys = MapUtils.keys(this.getConnections());

         while(keys.hasNext()) {
            String key = (String)keys.next();
            MllpReceiver receiver = (MllpReceiver)MapUtils.get(this.getConnections(), key);
            // Receivers whose timeout time is zero or less are skipped; the others are compared
            // with the wall clock in milliseconds.
            if (receiver.getTimeoutTime() > 0L && System.currentTimeMillis() > receiver.getTimeoutTime()) {
               this.fireError(receiver.getConnectionId(), 671, "Receive Timeout. Client failed to send full data block; data received as part of the current incoming transfer may be invalid and will be ignored.");
               // Error 671 goes out before the receiver's state is cleared, so the listener hears
               // of the dropped data.
               receiver.resetState();
            }
         }
      }

   }

   @Override
   protected void onConnected(String connectionId, int code, String description) {
      this.logInfo(connectionId, "Remote host connected.");
      if (this.listener != null) {
         this.listener.onConnected(connectionId, code, description);
      }

   }

   @Override
   protected void onConnectionRequest(String connectionId, int code, boolean[] flags) {
      if (this.listener != null) {
         this.listener.onConnectionRequest(connectionId, code, flags);
      }

   }

   @Override
   protected void onDisconnected(String connectionId, int code, String description) {
      this.logInfo(connectionId, "Remote host disconnected.");
      if (this.listener != null) {
         this.listener.onDisconnected(connectionId, code, description);
      }

   }

   public void onMessageStart(String connectionId) {
      if (this.listener != null) {
         this.listener.onMessageStart(connectionId);
      }

   }

   public void onMessageEnd(String connectionId) {
      if (this.listener != null) {
         this.listener.onMessageEnd(connectionId);
      }

   }

   public void onMessageData(String connectionId, long length, byte[] data) {
      if (this.listener != null) {
         this.listener.onMessageData(connectionId, length, data);
      }

   }

   public void dispatchLog(String connectionId, int level, String message, String levelName) {
      if (this.listener != null) {
         this.listener.onLog(connectionId, level, message, levelName);
      }

   }

   @Override
   public void fireError(String connectionId, int code, String description) {
      if (this.listener != null) {
         this.listener.onError(connectionId, code, description);
      }

   }

   public void onAcknowledgement(String connectionId, boolean ack) {
      if (this.listener != null) {
         this.listener.onAcknowledgement(connectionId, ack);
      }

   }

   public void validateMessage(String connectionId, boolean[] commitOk) {
      if (this.listener != null) {
         this.listener.validateMessage(connectionId, commitOk);
      }

   }

   public void logInfo(String connectionId, String message) {
      this.logMessage(connectionId, 1, message, "INFO");
   }

   public void logDebug(String connectionId, String message) {
      this.logMessage(connectionId, 2, message, "VERBOSE");
   }

   public void logMessage(String connectionId, int level, String message, String levelName) {
      // Messages above the configured level are dropped. At the default level 1, logInfo (level 1)
      // passes and logDebug (level 2) does not; level 0 silences both.
      if (level > this.logLevel) {
         return;
      }

      this.dispatchLog(connectionId, level, message, levelName);
   }
}
