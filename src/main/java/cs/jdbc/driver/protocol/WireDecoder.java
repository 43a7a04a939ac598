package cs.jdbc.driver.protocol;

import cs.jdbc.driver.JdbcUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLSession;

public class WireDecoder {
   
   /** max # of characters in a command name */
   private static final int MAX_COMMAND_LENGTH = 30;
   
   /** max # of characters in a command line, for instance: "exec C06BDBB58B75 0 STR F0D402A8-CEB7-52BE-7B19-497B68A6BAF6" */
   private static final int MAX_COMMAND_LINE_LENGTH = 1024;

   /** Flag for the "sameTimezone" server property */
   private boolean sameTimezone = false;
   
   /** If true, BigDecimal values are decoded from scale + BigInteger bytes instead of strings */
   private boolean enableBytesDecimal = false;

   private static HashSet commandSet = new HashSet();
   static {
      HashSet s = commandSet;
      s.add("handshake");
      s.add("init");
      s.add("close");
      s.add("exec");
      s.add("exec2");
      s.add("call");
      s.add("getmetadata");
      s.add("getrows");
      s.add("prepare");
      s.add("getparametermetadata");
      s.add("execplan");
      s.add("execplan2");
      s.add("closeplan");
      s.add("setcred");
      s.add("clrcreds");
      s.add("getlob");
      s.add("commit");
      s.add("rollback");
      s.add("cancel");
      s.add("cancelnoclose");
      s.add("ping");
      s.add("ping2");
      s.add("noop");
      s.add("result");
      s.add("error");
      s.add("stopserver");
      s.add("userTokens");
      s.add("cluster.heartbeat");
      s.add("cluster.init");
      s.add("cluster.error");
      s.add("cluster.reply");
      s.add("cluster.requestSync");
      s.add("cluster.requestJoin");
      s.add("cluster.requestLock");
      s.add("cluster.notifyChange");
      s.add("cluster.requestRemove");
      s.add("cluster.proposeTimekeeper");
      s.add("cluster.changeTimekeeper");
      s.add("cluster.notifyRemove");
      s.add("cluster.requestChange");
      s.add("cluster.replyWithInfo");
      s.add("cluster.forwardJoin");
      s.add("cluster.notifyStatsChange");
      s.add("cluster.notifyStatus");
      s.add("cluster.requestEvtHandler");
      s.add("cluster.requestClearCache");
      s.add("cluster.requestMerge");
      s.add("cluster.previewMerge");
      s.add("cluster.authenticate");
      s.add("cluster.requestStatus");
      s.add("cluster.requestCommit");
      s.add("cluster.rollback");
      s.add("cluster.commit");
      s.add("cluster.requestLockUpdate");
      s.add("cluster.notifyLockUpdate");
      s.add("nc.GET_CLUSTER_ARBITER");
      s.add("nc.HANDSHAKE");
      s.add("nc.INTRODUCE_CONNECTED");
      s.add("nc.ACTIVATE");
      s.add("nc.INTRODUCE_ACTIVE");
      s.add("nc.INTRODUCE_ACTOR");
      s.add("nc.NOTIFY_ABOUT_CHANGE");
      s.add("nc.SYNCHRONIZE_FOR_ACTOR");
      s.add("nc.SYNCHRONIZE_FOR_ARBITER");
      s.add("nc.REMOTE_CALL");
      s.add("nc.REPLY");
      s.add("nc.REPLY_AND_WAIT");
      s.add("nc.ERROR");
   }

   private SimpleDateFormat dateTimeFormat;
   private SimpleDateFormat dateFormat;
   private SimpleDateFormat timeFormat;

   private ChannelConnection connection;
   private SocketChannel socket;
   private Logger logger;
   /** buffer that is filled as read from the network */
   private SafeByteBuffer dbuf;
   /** buffer for the data that results from calling unwrap */
   private SafeByteBuffer sslUnwrapBuf;
   /** buffer for the data that results from calling wrap during handshaking */
   private SafeByteBuffer sslWrapBuf;
   /** If using to an SSL encrypted connection, data larger than this has to be sent in chunks */   
   private int maxDataSize;
   
   /** command */
   private String command;

   /** keep track of each extracted character for the command */
   private StringBuilder cmdbuf;

   /** set to true if the recived command is a valid command */
   private boolean cmdValidated;

   /** response result, each element in the rows array is a record where each element is a column */
   private ArrayList rows;

   /** row column values */
   private ArrayList fields;

   /** true if reading a result set record */
   private boolean readingRow;

   /** response field type */
   private byte ftype;

   /** field length; size in bytes of below string/bytes or size in array elements */
   private int flen;

   /** Field data when the data size is very large and using SSL (then we just read in pieces) */
   private SafeByteBuffer largeFieldBuffer;
   
   /** bytes read so far for the current command */
   private long bytesRead;

   /** true if string decoding for date/time primitives */
   private boolean stringDateDecoding;
   
   /** Set to the version of the protocol in use after the handshake was performed. */
   private String protocolVersion;

   /** true if using version 1.2 or newer of the protocol, where Date/Time/Timestamps
      are sent as byte-encoded date fields. */
   private boolean receiveByteEncodedDate;

   /** true if field values have timezone offset in milliseconds preceeding the value to help with 
      calculating local times for the client (version 1.1 of protocol). */
   private boolean receiveTimezoneOffset;

   /**
    * If true, we allow nanosecond date types. 
    * It depends upon both the database setting, and the jdbc reader's setting.
    */
   private boolean enableNanosecond = false;
   
   /**
    * If true, we create TimestampImpl objects when parsing, 
    * instead of the less capible java.sql.Timestamp
    * objects.
    */
   private boolean enableCISTimestamp = false;
   
   /** true if the logger had debug logging enabled when this decoder was created */
   private final boolean isDebugEnabled;
   
   public void setBytesDecimalCoding(boolean v) {
      this.enableBytesDecimal = v;
   }
   
   /**
    * Constructor
    * @param connection the connection
    */
   public WireDecoder(ChannelConnection connection) {
      this.connection = connection;
      this.socket = connection.getSocket();
      this.logger = connection.getLogger();
      if (this.logger != null)
         this.isDebugEnabled = this.logger.isDebugEnabled();
      else
         this.isDebugEnabled = false;

      if (connection.getSSLEngine() != null) {
         SSLSession sslSession = connection.getSSLEngine().getSession();
         int maxPacketSize = Math.max(sslSession.getApplicationBufferSize(), sslSession.getPacketBufferSize());
         // Data past 90% of the larger SSL buffer size is read in pieces. For example, 16709 gives
         // a maxDataSize of 15038.
         this.maxDataSize = (int) (maxPacketSize * 0.9);
         this.dbuf = ByteBufferHolder.allocateDirect(this.socket, maxPacketSize, this.logger);
         this.sslWrapBuf = ByteBufferHolder.allocateDirect(this.socket, maxPacketSize, this.logger);
         // The unwrap buffer is twice the packet size so that plaintext not yet consumed by
         // processData can stay queued after a compact.
         this.sslUnwrapBuf = ByteBufferHolder.allocateDirect(this.socket, maxPacketSize*2, this.logger);
      }
      else {
         // Without SSL the buffer has a fixed 16000 bytes, and larger fields go through
         // largeFieldBuffer.
         this.dbuf = ByteBufferHolder.allocateDirect(this.socket, 16000, this.logger);
      }
      this.cmdbuf = new StringBuilder();
      this.command = null;
      this.largeFieldBuffer = null;
      this.rows = null;
      this.fields = null;
      reset();
   }

   /** Turn on or off decoding of string or bytes for date & time types */
   public void setStringDateDecoding(boolean b) {
      this.stringDateDecoding = b;
      if (this.stringDateDecoding && this.dateTimeFormat == null)
         initDateFormat();
   }

   /**
    * SimpleDateFormat instances are shared, and every parse synchronizes on the instance it uses.
    */
   private synchronized void initDateFormat() {
      this.dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
      this.timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
   }
   
   public String getProtocolVersion() {
      return this.protocolVersion;
   }

   /**
    * Remember the protocol version in use after the handshake.
    * @param version a string like "1.0"
    */
   public void setProtocolVersion(String version) {
      this.protocolVersion = version;
      // Versions are compared as strings, character by character. Only exactly "1.1" sends
      // timezone offsets, and "1.2" or any version that sorts after it sends byte-encoded dates.
      this.receiveTimezoneOffset = this.protocolVersion.compareTo("1.1") == 0;
      this.receiveByteEncodedDate = this.protocolVersion.compareTo("1.2") >= 0;
   }

   /**
    * Set to the server property sameTimezone
    * @param same
    */
   public void setSameTimezone(boolean same) {
      this.sameTimezone = same;
   }
   
   /**
    * Remember if we are allowed to have nanosecond data types. This is based on the database setting and the reader's negotiation
    * to allow it.
    * @param request
    */
   public void setEnableNanosecond(boolean request) {
      this.enableNanosecond = request;
   }
   
   /** Use the enhanced TimestampImpl instead of java Timestamp objects
    * @param v
    */
   public void setEnableCISTimestamp(boolean v) {
      this.enableCISTimestamp = v;
   }
   
   /** Reset the command decoding state. */
   private void reset() {
      this.command = null;
      this.cmdbuf.setLength(0);
      this.cmdValidated = false;
      this.rows = null;
      this.fields = null;
      this.readingRow = false;
      this.ftype = 0;
      // -1 means no field length has been read yet. processData depends on this value.
      this.flen = -1;
      this.largeFieldBuffer = null;
      this.bytesRead = 0;
   }

   /**
    * Free the direct byte buffer.
    * The connection field is left set and usable.
    */
   public void close() {
      // The buffers are freed while the connection stays usable, so this decoder must not read
      // again after close.
      ByteBufferHolder.freeDirect(this.socket, this.dbuf);
      if (this.sslWrapBuf != null)
         ByteBufferHolder.freeDirect(this.socket, this.sslWrapBuf);
      if (this.sslUnwrapBuf != null)
         ByteBufferHolder.freeDirect(this.socket, this.sslUnwrapBuf);
   }

   /** Called by the message processor when the channel has data to read */ 
   public void processInput()
      throws IOException
   {
      // Reads on a closed connection are ignored, apart from a debug log.
      if (!this.connection.isConnected()) {
         // the connection has already been closed, nothing to read
         if (this.isDebugEnabled)
            this.logger.debug("Connection is closed", new EOFException(this.connection.msg(1908512))); // LOGID: 1908512 // LOGDESC: Connection is closed
         return;
      }
      
      SSLEngine sslEngine = this.connection.getSSLEngine();
      int numbytes = 0;
      try {
   
         // Reads until the socket has no more data. A return of -1 means end of stream and is
         // handled after the loop.
         while (this.connection.isConnected() && (numbytes = this.connection.read(this.dbuf)) > 0) { // returns -1 on EOF
            this.bytesRead += numbytes;
            this.dbuf.flip(this.socket);       
            if (sslEngine != null) {
         
               // Keeps driving the engine while ciphertext remains or the handshake needs a wrap,
               // an unwrap or a delegated task. A handshake can need several such steps without
               // any new bytes from the socket.
               while (this.dbuf.hasRemaining(this.socket)
                                       || sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP
                                       || sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP
                                       || sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
   
                  // Must call unwrap below even with an empty buffer so that handshaking will be done
                  if (this.dbuf.hasRemaining(this.socket)
                                 || sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                     SSLEngineResult result;
                     synchronized(this.connection.getSSLUnwrapLock()) {
                        result = sslEngine.unwrap(this.dbuf.getInternalBuffer(this.socket), this.sslUnwrapBuf.getInternalBuffer(this.socket));
                        // Wakes any thread waiting on the unwrap lock so it can observe the engine
                        // state after this unwrap.
                        this.connection.getSSLUnwrapLock().notifyAll();
                     }
                     // Underflow means the buffered bytes hold only part of a TLS record. Leaving
                     // the loop lets the compact below keep the partial record until more bytes
                     // are read.
                     if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW)
                        break;
                     if (result.getStatus() != SSLEngineResult.Status.OK) {
                        this.connection.registerForClose(
                                 new IOException(this.connection.msg(1908514, result.getStatus().toString(), toString()))); // LOGID: 1908514 // LOGDESC: WireDecoder.processInput - {0} from inbound unwrap => {1}
                        break;
                     }
                     if (result.bytesProduced() > 0) {
                        this.sslUnwrapBuf.flip(this.socket);
                        processData(this.sslUnwrapBuf);
                        // re-queue the remaining data in the message contents for processing
                        if (this.sslUnwrapBuf.hasRemaining(this.socket))
                           this.sslUnwrapBuf.compact(this.socket);
                        else
                           this.sslUnwrapBuf.clear(this.socket);
                     }
                  }
                  
                  if (sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                     synchronized(this.connection.getSSLWrapLock()) {
                        // Checked again under the lock because another thread holding the wrap
                        // lock may already have produced the handshake data.
                        if (sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                           this.sslWrapBuf.clear(this.socket);
                           // Wrapping an empty source produces only handshake records, which are
                           // written straight to the socket.
                           SSLEngineResult result = sslEngine.wrap(new ByteBuffer[0], this.sslWrapBuf.getInternalBuffer(this.socket));
                           if (result.getStatus() != SSLEngineResult.Status.OK) {
                              this.connection.registerForClose(
                                       new IOException(this.connection.msg(1908514, result.getStatus().toString(), toString()))); // LOGID: 1908514 // LOGDESC: WireDecoder.processInput - {0} from inbound unwrap => {1}
                              break;
                           }
                           if (result.bytesProduced() > 0) {
                              this.sslWrapBuf.flip(this.socket);
                              this.connection.writeSSLDataToSocket(this.sslWrapBuf);
                           }
                        }
                     }
                  }
                  
                  if (sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                     // Delegated tasks run while holding both locks, taken wrap first and then
                     // unwrap. Any other code that takes both locks must use the same order.
                     synchronized(this.connection.getSSLWrapLock()) {
                        synchronized(this.connection.getSSLUnwrapLock()) {
                           Runnable task = sslEngine.getDelegatedTask();
                           if (task != null) {
                              task.run();
                           }
                        }
                     }
                  }
                  
               }

               // re-queue the remaining data in the dbuf for processing
               if (this.dbuf.hasRemaining(this.socket))
                  this.dbuf.compact(this.socket);
               else
                  this.dbuf.clear(this.socket);
            }
            else {
               processData(this.dbuf);
            
               // re-queue the remaining data in the dbuf for processing
               if (this.dbuf.hasRemaining(this.socket))
                  this.dbuf.compact(this.socket);
               else
                  this.dbuf.clear(this.socket);

            }
         }
         
         // if numbytes was -1 this means EOF - connection was abruptly closed
         if (numbytes == -1) {
            this.connection.registerForClose(
                     new IOException(this.connection.msg(1908515, this.connection.getRemoteHostPort(), 
                                     this.connection.getLastReceivedMessage())));  // LOGID: 1908515 // LOGDESC: Connection has been closed by {0} - Last received message was: {1}
         }
      
      } catch (Throwable ex) {
         IOException ioex = new IOException(this.connection.msg(1908517, this.connection.getHostAddr() + ":" + this.connection.getPort()));
         ioex.initCause(ex);
         this.connection.registerForClose(ioex);  // LOGID: 1908517 // LOGDESC: Unexpected exception caught while reading unwrapped data from {0}
      }
   }
    
   /**
    * After reading some data from the network, process it.
    */
   private void processData(SafeByteBuffer bb)
      throws UTFDataFormatException, UnsupportedEncodingException
   {
      // Resumable state machine: command line, then field type, then field length, then field
      // data. Each step leaves its state in the fields, so a message split across reads continues
      // where it stopped.
      for (;;) {
         // read command
         if (this.command == null)
            readCommand(bb);
         if (this.command == null)
            break;

         // read field type
         if (this.ftype == 0)
            readFieldType(bb);
         if (this.ftype == 0)
            break;

         // handle terminator
         if (this.ftype == (byte) '2') { 
            this.logger.debug("< END");
            if (this.readingRow) {
               this.rows.add(this.fields.toArray());
               this.fields = null;
            }
            processCommand();
            continue;
         }
   
         // create field list
         if (this.fields == null) {
            this.fields = new ArrayList();
         }
   
         // read field
         if (this.flen == -1) 
            readField(bb);
         // flen still -1 with ftype set means the length bytes have not all arrived. An ftype of 0
         // means a primitive was read completely, so the loop goes on.
         if (this.flen == -1 && this.ftype != 0) 
            break;
         if (this.flen != -1) {
            // The mark lets a partly arrived variable-length value be read again from the same
            // place.
            bb.mark(this.socket);
            try {
               readArrayData(bb);
            } catch (BufferUnderflowException ex) {
               bb.reset(this.socket);
               break;
            }
         }
         // flen is reset to -1 only once a field is complete, so a value still set here means the
         // data is incomplete.
         if (this.flen != -1) 
            break;
      }
   }
   
   /**
    * Read from the buffer, extracting characters to build the command.
    * When the command has been read, a string is saved in {@link #command}.
    * @param bb the incoming network buffer
    */
   private void readCommand(SafeByteBuffer bb) {
      while (bb.hasRemaining(this.socket)) {
         // read character
         char c = (char)bb.get(this.socket);
   
         // check command
         if (!this.cmdValidated && (c == ' ' || c == 0 || this.cmdbuf.length() > MAX_COMMAND_LENGTH)) {
            // an unknown command name closes the connection
            if (!WireDecoder.commandSet.contains(this.cmdbuf.toString())) {
               String errMsg = this.connection.msg(1908504, "\"" + this.cmdbuf.toString() + "\" "+ 
                                                            "from remote IP: " + this.connection.getRemoteHostPort() + " local IP: " + this.connection.getLocalHostPort());  // LOGID: 1908504 // LOGDESC: Invalid command received: {0}
               this.connection.commandError(errMsg);
               this.connection.registerForClose(new IOException(errMsg));
               reset();
               return;
            }
            this.cmdValidated = true;
         }
   
         // build command
         if (c != 0) {
            this.cmdbuf.append(c);
            // keep the size of the command line bounded
            if (this.cmdbuf.length() > MAX_COMMAND_LINE_LENGTH) { 
               String errMsg = this.connection.msg(1908505, toString());
               this.connection.commandError(errMsg);
               this.connection.registerForClose(new IllegalStateException(errMsg));
               reset();
               return;
            }
         }
         else {
            // The NUL byte ends the command line. It becomes the command text that processCommand
            // splits on spaces.
            this.command = this.cmdbuf.toString();
            if (this.isDebugEnabled)
               this.logger.debug("< " + this.command); 
            break;
         }
      }
   }

   /** Read the field type, setting it in {@link #ftype} */
   private void readFieldType(SafeByteBuffer bb) {
      while (bb.hasRemaining(this.socket)) {
         this.ftype = bb.get(this.socket);
   
         // if not a row marker
         if (this.ftype != (byte)'(') 
            break;
   
         // if end of row
         if (this.readingRow) {
            this.rows.add(this.fields.toArray());
            this.fields.clear();
         }
         this.readingRow = true;
   
         // start of row
         this.logger.debug("< ROW"); 
         if (this.rows == null) {
            this.rows = new ArrayList();
         }
         if (this.fields == null) {
            this.fields = new ArrayList();
         }
         // Cleared so the loop reads the real field type that follows the row marker.
         this.ftype = 0;
      }
   }

   /**
    * Read a complete primitive field from the network, or for other fields
    * read the field length into {@link #flen} (the data itself is read by
    * {@link #readArrayData(SafeByteBuffer)}).
    * Returns without change if not enough data is available yet.
    *
    * @param bb the incoming network buffer
    */
   private void readField(SafeByteBuffer bb) {
      // read boolean, byte, short, char, int, long, float, and double
      if (isPrimitiveType(this.ftype)) {
   
         // read primitive
         int size = getPackedSize(this.ftype, 1);
         if (bb.remaining(this.socket) < size)
            return;
         Object field = null;
         bb.mark(this.socket);
         try {
            field = readPrimitiveField(bb, this.ftype);
         } catch (BufferUnderflowException ex) {
            bb.reset(this.socket);
            return;
         }
   
         // add primitive
         this.fields.add(field);
         if (this.isDebugEnabled)
            this.logger.debug("< field " + TypeCodes.toString(this.ftype) + " " + field); 
         this.ftype = 0;
      }
      
      // special handling of interval types
      else if (this.ftype == (byte)'\u001F') {
         // if not enough data yet
         if (bb.remaining(this.socket) < 5)
            return;
         // read field type and length
         this.ftype = bb.get(this.socket);
         // These five type codes, and code 10 when bytes decimal coding is on, carry a one-byte
         // length. All others carry a 4-byte int length.
         if (this.ftype == (byte)'\f' || this.ftype == (byte)'\u0017' || this.ftype == (byte)'\u001C' || this.ftype == (byte)'\u001D' || this.ftype == (byte)'\u001B' || 
             (this.ftype == (byte)'\n' && this.enableBytesDecimal))
            this.flen = bb.get(this.socket);
         else
            this.flen = bb.getInt(this.socket);
      }
      else {
         if (this.ftype == (byte)'\f' || this.ftype == (byte)'\u0017' || this.ftype == (byte)'\u001C' || this.ftype == (byte)'\u001D' || this.ftype == (byte)'\u001B' || 
             (this.ftype == (byte)'\n' && this.enableBytesDecimal)) {
            // one byte data length (but not the actual data)
            if (!bb.hasRemaining(this.socket))
               return;
            // The length byte is signed, so values above 127 arrive negative.
            this.flen = bb.get(this.socket);
         }
         else {
            switch (this.ftype) {
               case (byte)'=':
                  // read variable-length encoded length value
                  bb.mark(this.socket);
                  try {
                     this.flen = (int) readArrayToLong(bb);
                  } catch (BufferUnderflowException ex) {
                     bb.reset(this.socket);
                     return;
                  }
                  break;
               
               default:
                  // read int length value
                  if (bb.remaining(this.socket) < 4)
                     return;
                  this.flen = bb.getInt(this.socket);
                  break;
            }
         }
         int bytelen = getPackedSize(this.ftype, this.flen);
         // A field larger than the network buffer could never fit in it. Under SSL the limit is
         // also maxDataSize. Such fields are gathered into a heap buffer of exactly bytelen bytes,
         // filled piece by piece in readArrayData.
         if (bytelen > bb.capacity(this.socket) || ((this.connection.getSSLEngine() != null) && bytelen > this.maxDataSize)) {
            this.largeFieldBuffer = new SafeByteBuffer(this.socket, ByteBuffer.allocate(bytelen));
         }
      }
   }

   /**
    * Read a complete non-primitive array field from the network.
    * @param bb the incoming network buffer
    */
   private void readArrayData(SafeByteBuffer bb) 
      throws UTFDataFormatException, UnsupportedEncodingException
   {
      // With no large buffer the field is decoded only when all of its bytes are in the network
      // buffer. Otherwise it returns and waits for more data.
      if (this.largeFieldBuffer == null) {
         // read array data
         int bytelen = getPackedSize(this.ftype, this.flen);
         if (bb.remaining(this.socket) < bytelen)
            return;
         Object field = readArrayField(bb, this.ftype, this.flen);
   
         // add array data
         this.fields.add(field);
         if (this.isDebugEnabled)
            this.logger.debug("< field " + TypeCodes.toString(this.ftype) + (isPrimitiveType(this.ftype) ? "[]" : "") + " " + field); 
      } else {
         // read array data piece by piece
         int numbytes = Math.min(this.largeFieldBuffer.remaining(this.socket), bb.remaining(this.socket));
         bb.get(this.socket, this.largeFieldBuffer.array(this.socket), this.largeFieldBuffer.position(this.socket), numbytes);
         this.largeFieldBuffer.position(this.socket, this.largeFieldBuffer.position(this.socket) + numbytes);

         if (this.largeFieldBuffer.hasRemaining(this.socket))
            return;
         this.largeFieldBuffer.flip(this.socket);
         Object field = readArrayField(this.largeFieldBuffer, this.ftype, this.flen);

         // add array data
         this.fields.add(field);
         if (this.isDebugEnabled)
            this.logger.debug("< largefield " + TypeCodes.toString(this.ftype) + (isPrimitiveType(this.ftype) ? "[]" : "") + " " + field); 
      }
      // Clearing these three fields marks the field as complete for processData.
      this.ftype = 0;
      this.flen = -1;
      this.largeFieldBuffer = null;
   }
   
   private Timestamp timestampFromTime(long time) {
      if (enableCISTimestamp)
         return new TimestampImpl(time);
      else
         return new Timestamp(time);
   }
   
   private Timestamp timestampFromYear(int year, int month, int day, int hour, int minute, int second, int millisecond) {
      if (enableCISTimestamp)
         return TimestampImpl.valueOf(year, month, day, hour, minute, second, millisecond);
      else {
         Calendar cal = new GregorianCalendar(year, month, day, hour, minute, second);
         cal.set(Calendar.MILLISECOND, millisecond);
         return new Timestamp(cal.getTimeInMillis());
      }
   }
    
   /** Read a Java or TimestampImpl type that contains nanoseconds */
   private Timestamp readTimeValWithNanos(SafeByteBuffer dbuf) {
      // Each value is an 8-byte time, then a 4-byte nanos int, then a 4-byte server offset only
      // when offsets are received. The branches must consume exactly the bytes that getPackedSize
      // reserved for the type.
      long time = dbuf.getLong(this.socket);
      int nanos = dbuf.getInt(this.socket);
      Timestamp ts = null;
      if (this.sameTimezone) {
         ts = timestampFromTime(time);
         ts.setNanos(nanos);
         return ts;
      }
      if (this.receiveByteEncodedDate) {
         // Packed layout: year in bits 36-49, month in bits 32-35, day in 27-31, hour in 22-26,
         // minute in 16-21, second in 10-15 and milliseconds in bits 0-9. The month goes to the
         // calendar unchanged, and Calendar counts months from 0.
         int year = (int) (time >> 36 & 0x3fffL);
         int month = (int) (time >> 32 & 0xfL);
         int day = (int) (time >> 27 & 0x1fL);
         int hour = (int) (time >> 22 & 0x1fL);
         int minute = (int) (time >> 16 & 0x3fL);
         int second = (int) (time >> 10 & 0x3fL);
         int millisecond = (int) (time & 0x3ffL);
         ts = timestampFromYear(year, month, day, hour, minute, second, millisecond);
         ts.setNanos(nanos);
         return ts;
      }
      // Moves the server's wall-clock time into the client zone. For example, a server offset of
      // +3600000 ms with a client offset of 0 adds one hour.
      if (this.receiveTimezoneOffset) {
         int serverOffset = dbuf.getInt(this.socket);
         int clientOffset = TimeZone.getDefault().getOffset(time);
         time += (serverOffset - clientOffset);
      }
      ts = timestampFromTime(time);
      ts.setNanos(nanos);
      return ts;
   }
   
   /** Read a Java or TimestampImpl type without nanoseconds */
   private Timestamp readTimestamp(SafeByteBuffer dbuf) {
      long time = dbuf.getLong(this.socket);
      if (this.sameTimezone)
         return timestampFromTime(time);
      if (this.receiveByteEncodedDate) {
         int year = (int) (time >> 36 & 0x3fffL);
         int month = (int) (time >> 32 & 0xfL);
         int day = (int) (time >> 27 & 0x1fL);
         int hour = (int) (time >> 22 & 0x1fL);
         int minute = (int) (time >> 16 & 0x3fL);
         int second = (int) (time >> 10 & 0x3fL);
         int millisecond = (int) (time & 0x3ffL);
         return timestampFromYear(year, month, day, hour, minute, second, millisecond);
      }
      if (this.receiveTimezoneOffset) {
         int serverOffset = dbuf.getInt(this.socket);
         int clientOffset = TimeZone.getDefault().getOffset(time);
         time += (serverOffset - clientOffset);
      }
      return timestampFromTime(time);
   }

   /** Read Date and Time primitives */
   private long readTimeVal(SafeByteBuffer dbuf) {
      long time = dbuf.getLong(this.socket);
      if (this.sameTimezone)
         return time;
      if (this.receiveByteEncodedDate) {
         int year = (int) (time >> 36 & 0x3fffL);
         int month = (int) (time >> 32 & 0xfL);
         int day = (int) (time >> 27 & 0x1fL);
         int hour = (int) (time >> 22 & 0x1fL);
         int minute = (int) (time >> 16 & 0x3fL);
         int second = (int) (time >> 10 & 0x3fL);
         int millisecond = (int) (time & 0x3ffL);
         Calendar cal = new GregorianCalendar(year, month, day, hour, minute, second);
         cal.set(Calendar.MILLISECOND, millisecond);
         time = cal.getTimeInMillis();
      } else if (this.receiveTimezoneOffset) {
         int serverOffset = dbuf.getInt(this.socket);
         int clientOffset = TimeZone.getDefault().getOffset(time);
         time += (serverOffset - clientOffset);
      }
      return time;
   }

   /** Read an zig-zag encoded int from a SafeByteBuffer */
   private int readZigZagInt(SafeByteBuffer dbuf) {
      return zigzagToInt((int) readArrayToLong(dbuf));
   }

   /** Read an zig-zag encoded long from a SafeByteBuffer */
   private long readZigZagLong(SafeByteBuffer dbuf) {
      return zigzagToLong(readArrayToLong(dbuf));
   }

   /**
    * A single shared instance is thrown, so its stack trace points to class initialization, not to
    * the place it was thrown.
    */
   private static final BufferUnderflowException exception = new BufferUnderflowException();

   /** 
    * Read a variable-length encoded value (7 bits per byte, low-order group first,
    * high bit set on all but the last byte) from a SafeByteBuffer.
    * Throws a BufferUnderflowException if the value is not complete in the buffer;
    * the buffer position is only advanced when the whole value was read.
    */
   private long readArrayToLong(SafeByteBuffer dbuf) {
      byte[] backing = dbuf.getInternalBuffer(this.socket).array();
      int position = dbuf.position(this.socket);
      int limit = dbuf.limit(this.socket);
      
      int shift = 0;
      long result = 0;
      while (true) {
         if (position >= limit) throw exception;
        byte b = backing[position++];
        result |= (b & 0x7fL) << shift;
        if ((b & 0x80) != 0x80) 
           break;
        shift += 7;
      }
      dbuf.position(this.socket, position);
      return result;
   }
   
   private int zigzagToInt (int n) {
     // Undoes zig-zag encoding, which maps 0, 1, 2, 3, 4 to 0, -1, 1, -2, 2. For example, a
     // decoded 300 becomes 150 and 301 becomes -151.
     return (n >>> 1) ^ -(n & 1);
   }

   private long zigzagToLong (long n) {
     return (n >>> 1) ^ -(n & 1);
   }

   /**
    * Read a primitive field value.
    * Assumes that the ftype has been set to one of those handles below.
    * @param dbuf the incoming network buffer
    * @param ftype the primitive to read, a value in {@link TypeCodes}
    */
   private Object readPrimitiveField(SafeByteBuffer dbuf, int ftype) {
      // read primitive
      Object field;
      switch (ftype) {
         // The byte is sign-extended, so values range from -128 to 127.
         case 1: // byte, returned as an int
            field = Integer.valueOf(dbuf.get(this.socket));
            break;
         case 2:
            field = Integer.valueOf(dbuf.getShort(this.socket));
            break;
         case 62:
         case 63:
            field = Integer.valueOf(readZigZagInt(dbuf));
            break;
         case 3:
            field = Integer.valueOf(dbuf.getInt(this.socket));
            break;
         case 64:
            field = Long.valueOf(readZigZagLong(dbuf));
            break;
         case 4:
            field = Long.valueOf(dbuf.getLong(this.socket));
            break;
         case 5:
            field = new Float(dbuf.getFloat(this.socket));
            break;
         case 6:
            field = new Double(dbuf.getDouble(this.socket));
            break;
         case 7: // boolean
            field = (dbuf.get(this.socket) != 0 ? Boolean.TRUE : Boolean.FALSE);
            break;
         case 8:
            field = Character.valueOf(dbuf.getChar(this.socket));
            break;
         case 11:
            // zig-zag encoded unscaled value followed by a one byte scale
            long lo = readZigZagLong(dbuf);
            if (!dbuf.hasRemaining(this.socket))
               throw exception;
            // The scale is a signed byte. For example, unscaled 12345 with scale 2 gives 123.45.
            byte scale = dbuf.get(this.socket);
            field = BigDecimal.valueOf(lo, scale);
            break;
         case 13:
            // int unscaled value with a fixed scale of 4
            field = new BigDecimal(BigInteger.valueOf(dbuf.getInt(this.socket)), 4);
            break;
         case 14:
             // long unscaled value with a fixed scale of 4
             field = new BigDecimal(BigInteger.valueOf(dbuf.getLong(this.socket)), 4);
             break;
         case 20:
            field = new Date(readTimeVal(dbuf));
            break;
         case 21:
             field = new Time(readTimeVal(dbuf));
             break;
         case 22:
            if (this.enableNanosecond)
               field = readTimeValWithNanos(dbuf);
            else
               field = readTimestamp(dbuf);
            break;
         case 24:
            // The day count is zero-based from the start of 1900. Lenient mode lets a day-of-year
            // above 366 roll into later years, in the default time zone.
            int days = dbuf.getInt(this.socket) + 1;
            // convert the time part to milliseconds
            int millis = (dbuf.getInt(this.socket) * 10 + 1) / 3;
            // use GregorianCalendar to compute date in msec
            Calendar c = Calendar.getInstance();
            c.setLenient(true);
            c.clear();
            c.set(Calendar.YEAR, 1900);
            c.set(Calendar.DAY_OF_YEAR, days);
            c.set(Calendar.MILLISECOND, millis);
            field = new Timestamp(c.getTimeInMillis());
            break;
         case 25:
         {
             dbuf.getInt(this.socket); // skip the day part
             // convert the time part to milliseconds
             millis = (dbuf.getInt(this.socket) * 10 + 1) / 3;
             // use GregorianCalendar to compute date in msec
             c = Calendar.getInstance();
             c.setLenient(true);
             c.clear();
             c.set(Calendar.YEAR, 1900);
             c.set(Calendar.MILLISECOND, millis);
             field = new Time(c.getTimeInMillis());
             break; 
         }
         case 26:
         {
             days = dbuf.getInt(this.socket) + 1;
             dbuf.getInt(this.socket); // skip the time part
             // use GregorianCalendar to compute date in msec
             c = Calendar.getInstance();
             c.setLenient(true);
             c.clear();
             c.set(Calendar.YEAR, 1900);
             c.set(Calendar.DAY_OF_YEAR, days);
             field = new Date(c.getTimeInMillis());
             break; 
         }
         case 30: // null object
            field = null;
            break;
            
         default:
            throw new IllegalArgumentException(this.connection.msg(1908506, "WireDecoder.readPrimitiveField", Integer.toString(ftype), toString()));  // LOGID: 1908506 // LOGDESC: {0} - invalid ftype {1} - {2}
      }
      return field;
   }
               
   /**
    * Read an array or variable-length field value.
    * Assumes that the ftype has been set to one of those handled below.
    * @param bytebuf the incoming network buffer
    * @param ftype the field type, a value in {@link TypeCodes}
    * @param flen the array length in elements or the data length in bytes
    */
   private Object readArrayField(SafeByteBuffer bytebuf, int ftype, int flen)
      throws UTFDataFormatException, UnsupportedEncodingException
   {
      byte[] byteArr;
      // read primitive
      Object field;
      switch (ftype) {
         case 1: // byte[]
            byteArr = new byte[flen];
            bytebuf.get(this.socket, byteArr);
            field = byteArr;
            break;
         case 2:
            short[] shortArr = new short[flen];
            for (int i = 0; i < flen; i++) {
               shortArr[i] = bytebuf.getShort(this.socket);
            }
            field = shortArr;
            break;
         case 3: // intArr
            int[] intArr = new int[flen]; 
            for (int i = 0; i < flen; i++) {
               intArr[i] = bytebuf.getInt(this.socket);
            }
            field = intArr;
            break;
         case 4:
            long[] longArr = new long[flen];
            for (int i = 0; i < flen; i++) {
               longArr[i] = bytebuf.getLong(this.socket);
            }
            field = longArr;
            break;
         case 5:
            float[] floatArr = new float[flen];
            for (int i = 0; i < flen; i++) {
               floatArr[i] = bytebuf.getFloat(this.socket);
            }
            field = floatArr;
            break;
         case 6:
            double[] doubleArr = new double[flen];
            for (int i = 0; i < flen; i++) {
               doubleArr[i] = bytebuf.getDouble(this.socket);
            }
            field = doubleArr;
            break;
         case 61:
         case 9: // String
            field = readUTF(this.socket, flen, bytebuf);
            break;
         case 7: // boolean[]
            boolean[] booleanArr = new boolean[flen]; 
            for (int i = 0; i < flen; i++) {
               booleanArr[i] = (bytebuf.get(this.socket) != 0 ? true : false);
            }
            field = booleanArr;
            break;
         case 8:
            char[] charArr = new char[flen]; 
            for (int i = 0; i < flen; i++) {
               charArr[i] = bytebuf.getChar(this.socket);
            }
            field = charArr;
            break;
         case 10:
            if (this.enableBytesDecimal) {
               // scale byte followed by the BigInteger bytes instead of a string
               field = readBigDecimal(this.socket, bytebuf, flen);
            }
            else {
               field = new BigDecimal(readUTF(this.socket, flen, bytebuf));
            }
            break;
         case 12:
            // The first byte is the scale. The remaining flen - 1 bytes go to the JdbcUtil
            // decoder, whose result is then brought to that scale.
            int scale = bytebuf.get(this.socket);
            byte[] bytes = new byte[flen-1];
            bytebuf.get(this.socket, bytes);
            BigDecimal bd = JdbcUtil.decodeOracleBigDecimal(bytes);
            // make the decoded value's scale match the scale sent with it
            if (bd.scale() < scale) {
               bd = bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
            }
            else if (bd.scale() > scale){
               bd = bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
            }
            field = bd;
            break;
         case 20:
            if (this.stringDateDecoding) {
               String s = readUTF(this.socket, flen, bytebuf);
               java.util.Date date;
               // SimpleDateFormat is not thread-safe, so each parse holds that format's monitor. A
               // failed parse returns null, which leaves the field null.
               synchronized(this.dateFormat) {
                  date = this.dateFormat.parse(s, new ParsePosition(0));
               }
               field = date != null ? new Date(date.getTime()) : null;
            }
            else {
               Date[] dateArr = new Date[flen]; 
               for (int i = 0; i < flen; i++) {
                  dateArr[i] = new Date(readTimeVal(bytebuf));
               }
               field = dateArr;
            }
            break;
         case 21:
            if (this.stringDateDecoding) {
               String s = readUTF(this.socket, flen, bytebuf);
               java.util.Date date;
               synchronized(this.timeFormat) {
                  date = this.timeFormat.parse(s, new ParsePosition(0));
               }
               field = date != null ? new Time(date.getTime()) : null;
            }
            else {
               Time[] timeArr = new Time[flen]; 
               for (int i = 0; i < flen; i++) {
                  timeArr[i] = new Time(readTimeVal(bytebuf));
               }
               field = timeArr;
            }
            break;
         case 22:
            if (this.stringDateDecoding) {
               String s = readUTF(this.socket, flen, bytebuf);
               // a fraction longer than milliseconds is parsed separately as nanoseconds
               int nanos = -1;
               if (s != null) {
                  int nanoIndex = s.indexOf('.');
                  if (nanoIndex > 0 && s.length() > nanoIndex + 4) {
                     String nanoStr = s.substring(nanoIndex + 1);
                     s = s.substring(0, nanoIndex + 1) + "000"; // now yyyy-MM-dd HH:mm:ss.SSS format
                     nanos = Integer.parseInt(nanoStr);
                     int n = 9 - nanoStr.length();
                     if (n > 0) {
                        for (int i = 0; i < n; i++)
                           nanos *= 10;
                     }
                  }
               }
               java.util.Date date;
               synchronized(this.dateTimeFormat) {
                  date = this.dateTimeFormat.parse(s, new ParsePosition(0));
               }
               field = date != null ? timestampFromTime(date.getTime()) : null;
               if (field != null && nanos != -1)
                  ((Timestamp)field).setNanos(nanos);
            }
            else {
            	Timestamp[] timestampArr = new Timestamp[flen];
            	if (this.enableNanosecond) {
            	   for (int i = 0; i < flen; i++)
            	      timestampArr[i] = readTimeValWithNanos(bytebuf);
            	}
            	else {
                  for (int i = 0; i < flen; i++)
                     timestampArr[i] = readTimestamp(bytebuf);
            	}
               field = timestampArr;
            }
            break;
         case 23:
            // This type is read by indexing the backing array, so the position is moved past the
            // field by hand at the end.
            byte[] tsBytes = bytebuf.array(this.socket);
            int pos = bytebuf.position(this.socket);
            // Nanos are bytes 7-10, most significant first, and are present only when flen is at
            // least 11.
            int nano = flen < 11 ? 0 : 
                        ((tsBytes[pos + 10] & 0xff) << 0) +
                        ((tsBytes[pos +  9] & 0xff) << 8) +
                        ((tsBytes[pos +  8] & 0xff) << 16) +
                        ((tsBytes[pos +  7]) << 24);
            // Century and year-of-century bytes are each offset by 100. For example, bytes 120 and
            // 124 give (20 * 100) + 24 = 2024.
            int year = (( tsBytes[pos] & 0xff) - 100) * 100 + ((tsBytes[pos +  1] & 0xff) - 100);
            if (this.enableCISTimestamp) {
               TimestampImpl impl = TimestampImpl.valueOf(
                           year - 1900, 
                           (tsBytes[pos + 2] & 0xff) - 1, 
                           (tsBytes[pos + 3] & 0xff), 
                           (tsBytes[pos + 4] & 0xff) - 1, 
                           (tsBytes[pos + 5] & 0xff) - 1, 
                           (tsBytes[pos + 6] & 0xff) - 1, 
                           nano / 1000000
               );
               impl.setNanos(nano);
               field = impl;
            }
            else if (flen == 13){
               Calendar calendar = Calendar.getInstance();
               calendar.set(Calendar.YEAR,year);
               calendar.set(Calendar.MONTH, tsBytes[pos + 2] - 1);
               calendar.set(Calendar.DAY_OF_MONTH, tsBytes[pos + 3]);
               calendar.set(Calendar.HOUR_OF_DAY, tsBytes[pos + 4] - 1);
               calendar.set(Calendar.MINUTE, tsBytes[pos + 5] - 1); 
               calendar.set(Calendar.SECOND, tsBytes[pos + 6] - 1);
               calendar.set(Calendar.MILLISECOND, 0);
               //GMT offset
               calendar.add(Calendar.HOUR, tsBytes[pos + 11] - 20);
               calendar.add(Calendar.MINUTE, tsBytes[pos + 12] - 60);
               Timestamp timestamp = new Timestamp(calendar.getTime().getTime());
               timestamp.setNanos(nano);
               field = timestamp; 
            }
            else {  
               field = new Timestamp(year - 1900, 
                           (tsBytes[pos + 2] & 0xff) - 1,
                           (tsBytes[pos + 3] & 0xff), 
                           (tsBytes[pos + 4] & 0xff) - 1,
                           (tsBytes[pos + 5] & 0xff) - 1,
                           (tsBytes[pos + 6] & 0xff) - 1, nano);
            }
            bytebuf.position(this.socket, pos + flen);
            break;
         case 27:
            char[] timestampChars = new char[flen / 2];
            byte[] timestampBytes = new byte[flen];
            bytebuf.get(this.socket, timestampBytes);
            int i = 0;
            for( int j = 0;j < flen;){
               // Two bytes per character, low byte first.
               timestampChars[i++] = (char)( ( timestampBytes[j++] ) | ( ( timestampBytes[j] & 0xFF) << 8) );
               j++;
            }
            field = Timestamp.valueOf(new String(timestampChars));
            break;
         case 28:
            char[] timeChars = new char[flen / 2];
            byte[] timeBytes = new byte[flen];
            bytebuf.get(this.socket, timeBytes);
            String timeStr = null;
            int index = -1;
            i = 0;
            for(int j = 0; j < flen;){
               timeChars[i++] = (char)( ( timeBytes[j++] ) | ( ( timeBytes[j] & 0xFF) << 8) );
               j++;
               // Only the text after the last space is kept, and it is parsed as a time on
               // 1970-01-01.
               if( ' ' == timeChars[i - 1])
                  index = i;
            }
            timeStr = index == -1 ? new String(timeChars) : new String(timeChars, index, timeChars.length - index);
            Timestamp timestamp = Timestamp.valueOf("1970-01-01 " + timeStr.trim());
            field = new Time(timestamp.getTime());
            break;
         case 29:
            char[] dtChars = new char[flen / 2];
            byte[] dtBytes = new byte[flen];
            bytebuf.get(this.socket, dtBytes);
            String dtStr = null;
            i = 0;
            for(int j = 0; j < flen;){
               dtChars[i++] = (char)( ( dtBytes[j++] ) | ( ( dtBytes[j] & 0xFF) << 8) );
               j++;
               // Only the text up to the first space is kept as the date.
               if( ' ' == dtChars[i - 1]){
                  dtStr = new String(dtChars, 0, i);
                  break;
               }
            }
            if(dtStr == null)
               dtStr = new String(dtChars);
            field = Date.valueOf(dtStr);
            break;
         case 32: // byte[]
            byteArr = new byte[flen];
            bytebuf.get(this.socket, byteArr);
            field = byteArr;
            break;
         case 33: // CursorId
            field = new CursorId(readUTF(this.socket, flen, bytebuf));
            break;
         case 41: // LOB
            byte[] bytes1 = new byte[flen];
            bytebuf.get(this.socket, bytes1);
            field = new BlobImpl(bytes1);
            break;
         case 42: // LOB
            field = new ClobImpl(readUTF(this.socket, flen, bytebuf));
            break;
         default:
            // interval types
            if (ftype >=101 && ftype <= 113) {
                field = new IntervalImpl(ftype, readUTF(this.socket, flen, bytebuf));
            } else {
                throw new IllegalArgumentException(this.connection.msg(1908506, "WireDecoder.readArrayField", Integer.toString(ftype), toString()));  // LOGID: 1908506 // LOGDESC: {0} - invalid ftype {1} - {2}
            }
      }
      return field;
   }
    
   /**
    * Process the command in the {@link #command} field.
    * Notifies the delegate of the command and any result set.
    */
   private void processCommand() {
      this.logger.debug("====");
      if (this.logger.isInfoEnabled() && !this.command.startsWith("result") && !this.command.startsWith("getrows"))
         this.logger.info(this.connection.getConnectionId() + " COMMAND " + this.command);
      
      // parse command
      StringTokenizer st = new StringTokenizer(this.command, " ");
      // The command line must hold a response name, a session id and a request id. Any further
      // tokens become args, and fewer than three tokens close the connection.
      try {
         // extract parts from command
         String responseName = st.nextToken();
         String sessionId = st.nextToken();
         String requestId = st.nextToken();
         String[] args = stringArray(st);
   
         // inform connection of parsed command
         this.connection.commandParsed(responseName, sessionId, requestId, args, 
                  this.fields != null ? this.fields.toArray() : null,
                  this.rows != null ? (Object[][]) this.rows.toArray(new Object[this.rows.size()][]) : null,
                  this.bytesRead);
      }
      catch (NoSuchElementException ex) {
         String errMsg = this.connection.msg(1908518, this.command, toString());
         this.logger.debug(errMsg);
         this.connection.commandError(errMsg);
         this.connection.registerForClose(new IOException(errMsg));
      }
      finally {
         // Runs even after an error, so the next command starts from a clean state.
         reset();
      }
   }

   /**
    * Returns true if the type is a simple type - i.e. not a list of things.
    * @param ftype
    * @return
    */
   private boolean isPrimitiveType(byte ftype) {
      boolean isPrimitive;
      switch (ftype) {
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7: 
         case 8:
         case 11:
         case 13:
         case 14:
         case 24:
         case 25:
         case 26:
         case 30: // null object
         case 62:
         case 63:
         case 64:
            isPrimitive = true;
            break;
         case 9:
         case 10:
         case 12:
         case 23:
         case 27:
         case 28:
         case 29:
         case 31: // intervals
         case 32:
         case 33:
         case 101:
         case 102:
         case 103:
         case 104:
         case 105:
         case 106:
         case 107:
         case 108:
         case 109:
         case 110:
         case 111:
         case 112:
         case 113:
         case 41:
         case 42:
         case 61:
            isPrimitive = false;
            break;
         case 20:
         case 21:
         case 22:
            // date & time types are strings when string date decoding is on
            isPrimitive = !this.stringDateDecoding;
            break;
         default:
            // An unknown type code throws here, and processInput then closes the connection.
            throw new IllegalArgumentException(this.connection.msg(1908506, "WireDecoder.isPrimitiveType", Integer.toString(ftype), toString()));  // LOGID: 1908506 // LOGDESC: {0} - invalid ftype {1} - {2}
      }
      return isPrimitive;
   }


   /**
    * Returns the number of bytes required to encode
    * the specified number of primitive field types.
    * @param ftype
    * @param flen
    * @return
    */
   private int getPackedSize(byte ftype, int flen) { 
      int size; // size in bytes
      switch (ftype) {
         case 1:
         case 7:
            size = flen;
            break;
         case 2:
         case 8:
            size = 2 * flen;
            break;
         case 3:
         case 5:
         case 13:
            size = 4 * flen;
            break;
         case 4:
         case 6:
         case 14:
         case 24:
         case 25:
         case 26:
            size = 8 * flen;
            break;
         case 9:
         case 10:
         case 12:
         case 23:
         case 27:
         case 28:
         case 29:
         case 33:
         case 42:
         case 61:
         case 101:
         case 102:
         case 103:
         case 104:
         case 105:
         case 106:
         case 107:
         case 108:
         case 109:
         case 110:
         case 111:
         case 112:
         case 113:
            // String-like types are followed by a terminating byte that is not counted in flen.
            size = flen + 1; // + 1 for string end byte
            break;
         case 11:
            size = flen + 1;
            break;
         case 20:
         case 21:
         case 22:
            if (this.stringDateDecoding)
               size = flen + 1; // + 1 for string end byte
            else {
               // With timezone offsets each value takes 12 bytes, an 8-byte time plus a 4-byte
               // offset, and type 22 adds 4 nanos bytes. For example, three timestamps with both
               // take 36 + 12 = 48 bytes.
               if (this.receiveTimezoneOffset)      // for timezoneOffset data
                  size = 12 * flen;
               else 
                  size = 8 * flen;
               if (this.enableNanosecond && ftype == 22) // an integer for the nanos of each
                  size += 4 * flen;
            }
            break;
         case 30: // null object
            size = 0;
            break;
         case 32: // byte[]
         case 41: // LOB
            size = flen;
            break;
         case 62:
         case 63:
         case 64:
            // These zig-zag values have a variable length. readField calls with flen 1, so this
            // checks only that the first byte is there.
            size = flen;
            break;
         default:
            throw new IllegalArgumentException(this.connection.msg(1908506, "WireDecoder.getPackedSize", Integer.toString(ftype), toString()));  // LOGID: 1908506 // LOGDESC: {0} - invalid ftype {1} - {2}
      }
      return size;
   }

   private BigDecimal readBigDecimal(SocketChannel socket, SafeByteBuffer bytebuf, int flen) {
      int scale = bytebuf.get(socket);
      // The scale arrives as one byte and ranges from 0 to 255.
      scale = scale & 0xff; // undo sign extension of the java byte
      int len = flen - 1;
      // A field holding only the scale byte decodes to null.
      if (len > 0) {
         byte[] bytes = new byte[len];
         // bytes arrive low-order first; BigInteger expects big-endian two's complement
         while (len-- > 0) {
            bytes[len] = bytebuf.get(socket);            
         }
         return new BigDecimal(new BigInteger(bytes), scale);
      }
      else
         return null;
   }
   
   
    /**
      * Read a modified UTF-8 string from the buffer. The utflen parameter is
      * the number of encoded bytes to read; the buffer position is moved past
      * them and the terminating '\0' byte.
      *
      * @param socket the socket owning the buffer
      * @param utflen number of bytes to read from the buffer.
      * @param bytebuf the buffer to read from
      * @return the decoded string.
      */
    private String readUTF(SocketChannel socket, int utflen, SafeByteBuffer bytebuf) throws UTFDataFormatException {
      // An empty string still has its terminating '\0', which must be consumed.
      if (utflen == 0) {
         bytebuf.get(socket); // read the '\0'
         return EMPTY_STRING;
      }
      
      // Each character takes at least one byte, so utflen chars is always enough space.
      char str[] = new char[utflen];
      int count;
      int charCount;
      int ichar2, ichar3;
      int c;
      byte[] byteArray = bytebuf.getInternalBuffer(socket).array();
      int position = bytebuf.position(socket);
      // The position moves past the data and the '\0' before decoding, so it has moved even when
      // the decoder throws.
      bytebuf.position(socket, position + utflen + 1);


      count = 0;
      charCount = 0;
      while (count < utflen) {
         c = byteArray[position++] & 0xff;
         // A raw zero byte inside the data is rejected, since it may only appear as the
         // terminator.
         if (c == (byte)'\0')
            throw new UTFDataFormatException(this.connection.msg(1908507, str.toString(), toString()));  // LOGID: 1908507 // LOGDESC: Error decoding UTF data - invalid sequence found - {0} - {1}

         // The high nibble selects a 1-, 2- or 3-byte modified UTF-8 sequence. Continuation bytes
         // and 4-byte lead bytes are rejected.
         switch ( c >> 4 ) {
         case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
            // 0xxxxxxx
            count++;
            str[charCount++] = (char)c;
            break;
         case 12: case 13:
            // 110x xxxx   10xx xxxx
            count += 2;
            if (count > utflen)
               throw new UTFDataFormatException(this.connection.msg(1908507, str.toString(), toString()));  // LOGID: 1908507 // LOGDESC: Error decoding UTF data - invalid sequence found - {0} - {1}
            ichar2 = byteArray[position++];
            if ((ichar2 & 0xC0) != 0x80)
               throw new UTFDataFormatException(this.connection.msg(1908507, str.toString(), toString()));  // LOGID: 1908507 // LOGDESC: Error decoding UTF data - invalid sequence found - {0} - {1}
            str[charCount++] = (char)(((c & 0x1F) << 6) | (ichar2 & 0x3F));
            break;
         case 14:
            // 1110 xxxx  10xx xxxx  10xx xxxx
            count += 3;
            if (count > utflen)
               throw new UTFDataFormatException(this.connection.msg(1908507, str.toString(), toString()));  // LOGID: 1908507 // LOGDESC: Error decoding UTF data - invalid sequence found - {0} - {1}
            ichar2 = byteArray[position++];
            ichar3 = byteArray[position++];
            if (((ichar2 & 0xC0) != 0x80) || ((ichar3 & 0xC0) != 0x80))
               throw new UTFDataFormatException(this.connection.msg(1908507, str.toString(), toString()));  // LOGID: 1908507 // LOGDESC: Error decoding UTF data - invalid sequence found - {0} - {1}
            str[charCount++] = (char)(((c & 0x0F) << 12) | ((ichar2 & 0x3F) << 6) | ((ichar3 & 0x3F) << 0));
            break;
         default:
            // 10xx xxxx, 1111 xxxx
            throw new UTFDataFormatException(this.connection.msg(1908507, str.toString(), toString()));  // LOGID: 1908507 // LOGDESC: Error decoding UTF data - invalid sequence found - {0} - {1}
         }
      }
      // The number of chars produced may be less than utflen
      return (utflen == charCount) ? new String(str) : new String(str, 0, charCount);
   }

   private static String EMPTY_STRING = "";
   
   /** Return the all the tokens left in the tokenizer as an array of strings */
   private static String[] stringArray(StringTokenizer st) {
      // Returns an empty array when no tokens remain.
      String[] args = new String[st.countTokens()];
      int i = 0;
      while (st.hasMoreTokens())
         args[i++] = st.nextToken();
      return args;
   }

   /** Return a dump string of this object */
   public String toString() {
      // Used as the detail text in decoder error messages, so it must not throw on a partly reset
      // state.
      StringBuilder buf = new StringBuilder(super.toString()
                                            + "\n  dbuf.position="
                                            + (this.dbuf != null ? Integer.toString(this.dbuf.position(this.socket)) : "null")
                                            + "\n  sslUnwrapBuf.position="
                                            + (this.sslUnwrapBuf != null ? Integer.toString(this.sslUnwrapBuf.position(this.socket)) : "null")
                                            + "\n  command="
                                            + this.command
                                            + "\n  cmdbuf="
                                            + this.cmdbuf
                                            + "\n  cmdValidated="
                                            + this.cmdValidated);
      if (this.rows != null) {
         buf.append("\n  rows:");
         appendRows(buf, this.rows);
      }
      else
         buf.append("\n  rows=null");
      if (this.fields != null) {
         buf.append("\n  fields:");
         appendFields(buf, this.fields);
      }
      else
         buf.append("\n  fields=null");
      buf.append("\n  readingRow="
                 + this.readingRow
                 + "\n  ftype="
                 + this.ftype
                 + "\n  flen="
                 + this.flen
                 + "\n  largeFieldBuffer="
                 + this.largeFieldBuffer
                 + "\n  bytesRead="
                 + this.bytesRead
                 + "\n  stringDateDecoding="
                 + this.stringDateDecoding
                 + "\n  protocolVersion="
                 + this.protocolVersion
                 + "\n  receiveByteEncodedDate="
                 + this.receiveByteEncodedDate
                 + "\n  receiveTimezoneOffset="
                 + this.receiveTimezoneOffset
                 + "\n  lastReceivedMessage="
                 + this.connection.getLastReceivedMessage()
                 + "\n  remote="
                 + this.connection.getRemoteHostPort()
                 + "\n  local="
                 + this.connection.getLocalHostPort());
      return buf.toString();
   }

   /** Append a description of the rows in the ArrayList */
   private static void appendRows(StringBuilder buf, ArrayList r) {
      for (int i = 0; i < r.size(); i++) {
         Object obj = r.get(i);
         if (obj != null) {
            buf.append("\n  row[" + i + "]:");
            appendObjects(buf, (Object[]) obj);
         }
         else
            buf.append("\n  row[" + i + "]=null");
      }
   }
      
   /** Append a description of the fields in the ArrayList */
   private static void appendFields(StringBuilder buf, ArrayList f) {
      for (int i = 0; i < f.size(); i++) {
         Object obj = f.get(i);
         buf.append("\n    f[" + i + "]=" + (obj == null ? "null" : obj.getClass().getName() + " => " + obj));
      }
   }

   /** Append a description of the objects in the array */
   private static void appendObjects(StringBuilder buf, Object[] objs) {
      for (int i = 0; i < objs.length; i++) {
         Object obj = objs[i];
         buf.append("\n    o[" + i + "]=" + (obj == null ? "null" : obj.getClass().getName() + " => " + obj));
      }
   }

}
