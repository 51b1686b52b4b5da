package ZenleDor;

/**
 * <p>
 * Looks up the MX records of a domain over DNS.
 * </p>
 *
 */
public class MxRecordLookup
  extends UdpClient {

  private String mxHost = "";
  private String queryName = "";

  protected int queryId = 1;
  private int pendingId = 0;

  private String errorMessage = "";
  private MxRecordListener responseListener = null;

  /**
   * <p>
   * MxRecordLookup.
   * </p>
   *
   * @param owner a {@link java.lang.Object} object.
   * @param context a {@link java.lang.Object} object.
   */
  public MxRecordLookup(Object owner, Object context) {
    super(owner, context);

    if (owner instanceof MxRecordListener) {
      responseListener = (MxRecordListener) owner;
    }

    // reset also sets remote port 53, the DNS port.
    reset();
  }

  private void reset() {
    mxHost = "";
    queryName = "";
    queryId = 1;
    pendingId = 0;

    errorMessage = "";

    try {
      setRemotePort(53);
    }
    catch (ProtocolException e) {
    }
  }

  /**
   * 
   * @param domain the domain name
   * @throws ProtocolException if a problem occurs while looking up the MX record
   */
  public void lookup(String domain)
    throws ProtocolException {

    synchronized (lock) {
      // A null or empty domain cancels: it clears the state and deactivates the connection. cancel
      // relies on this.
      if (domain == null || domain.length() == 0) {
        mxHost = "";
        errorMessage = "";
        pendingId = 0;

        try {
          setActive(false);
        }
        catch (ProtocolException e) {
        }

        return;
      }

      // Only one lookup can be pending at a time.
      if (pendingId != 0) {
        throw new ProtocolException(530,
          "Busy performing current action.");
      }

      // With a zero timeout pendingId stays 0, so the query is sent but nothing waits for the
      // answer.
      if (timeout > 0) {
        // Ok to lookup.
        pendingId = queryId;
      }
    }

    // Cleanup
    mxHost = "";
    errorMessage = "";
    queryName = domain;

    byte[] domainBytes = ByteUtils.getBytes(domain);

    // Build a DNS query packet
    int domainPos = domain.lastIndexOf('@') + 1;

    // 12 header bytes, the labels with their length bytes, the terminating
    // 0 byte, and 4 bytes for the MX type and the class.
    byte[] sendBuffer = new byte[11 + domain.length() - domainPos + 5 + 2];

    int index = 0;

    // Assign request ID
    sendBuffer[index++] = (byte) (queryId >> 8);
    sendBuffer[index++] = (byte) (queryId & 0xFF);

    // Set query parameters (0x0100 = standard query)
    sendBuffer[index++] = 0x01;
    sendBuffer[index++] = 0x00;

    // Number of questions
    sendBuffer[index++] = 0x00;
    sendBuffer[index++] = 0x01;

    // No answer records
    sendBuffer[index++] = 0x00;
    sendBuffer[index++] = 0x00;

    // No authority records
    sendBuffer[index++] = 0x00;
    sendBuffer[index++] = 0x00;

    // No additional records
    sendBuffer[index++] = 0x00;
    sendBuffer[index++] = 0x00;

    int endDomainPos;

    // Convert domain (www.example.com -> 3www7example3com)
    do {
      endDomainPos = domain.indexOf('.', domainPos);
      int bytesToCopy;

      if (endDomainPos == -1) {
        bytesToCopy = domain.length() - domainPos;
      }
      else {
        bytesToCopy = endDomainPos - domainPos;
      }

      sendBuffer[index++] = (byte) bytesToCopy;

      System.arraycopy(domainBytes,
        domainPos,
        sendBuffer,
        index,
        bytesToCopy);

      index += bytesToCopy;
      domainPos = endDomainPos + 1;
    }
    while (endDomainPos != -1);

    // End of domain
    sendBuffer[index++] = 0x00;

    // Resource type (MX=0x0f)
    sendBuffer[index++] = 0x00;
    sendBuffer[index++] = 0x0f;

    // Query class (1 = Internet)
    sendBuffer[index++] = 0x00;
    sendBuffer[index++] = 0x01;

    // Increment Query ID (forcing loop to be [1-32767])
    queryId++;
    queryId &= 0x7FFF;

    // 0 is skipped because pendingId 0 means that no lookup is pending.
    if (queryId == 0) {
      queryId++;
    }

    try {
      // Send query packet out to DNS server
      long time = System.currentTimeMillis();

      // time was taken before connecting, so the deadline covers connect and send as well as the
      // wait.
      if (!isActive()) {
        // Connect to the DNS server
        setActive(true);
      }

      // Send the message
      send(sendBuffer);

      // Wait for response packet from server (until timeout ms)
      synchronized (lock) {
        int waitTime;

        while (isActive() && pendingId != 0) {
          // The remaining time is recomputed on each wake, since waitFor can return before the
          // deadline.
          waitTime = (int) (time + timeout * timeoutScale - System.currentTimeMillis());

          if (waitTime <= 0) {
            throw new ProtocolException(201,
              "Timeout.");
          }

          waitFor(waitTime);
        }
      }
    }
    finally {
      synchronized (lock) {
        // Clearing pendingId here means a timeout or a failed send never leaves the lookup marked
        // busy.
        pendingId = 0;
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  void cancel() {
    lookup(null);
  }

  /**
   * <p>
   * setTimeout.
   * </p>
   *
   * @param milliseconds a int.
   * @throws ProtocolException if any.
   */
  public void setTimeout(int milliseconds)
    throws ProtocolException {
    timeout = milliseconds;
  }

  /**
   * Returns the status text of the last response.
   * 
   * @return the status text
   */
  public String getResponseText() {
    return errorMessage;
  }

  // Reads a possibly compressed domain name and returns the position after it
  private int readDomainName(byte[] buffer, int pos, StringBuffer domain) {
    if (pos >= buffer.length) {
      return buffer.length;
    }

    int returnPos = 0;
    int jumps = 0;

    while (pos < buffer.length && buffer[pos] != 0) {
      // Any label byte with either of its top two bits set is read as a pointer.
      if ((buffer[pos] & 0xC0) > 0) {
        // Each pointer occupies two bytes, so a chain without loops
        // cannot contain more pointers than fit into the buffer.
        if (pos + 1 >= buffer.length || ++jumps > buffer.length / 2) {
          return buffer.length;
        }

        // Bit field starting with 11 - goto position
        // End of parsing is after pos + 1 word
        if (returnPos == 0) {
          // The return position follows the first pointer only. Later jumps in the chain do not
          // move it.
          returnPos = pos + 2;
        }

        // Next two bytes
        pos = ByteUtils.readInt(buffer, pos, 2) & 0x3fff;
      }
      else {
        // The top two bits are clear here, so labelLen is 0 to 63 and never negative.
        int labelLen = buffer[pos];

        if (pos + 1 + labelLen > buffer.length) {
          return buffer.length;
        }

        if (domain.length() > 0) {
          domain.append('.');
        }

        domain.append(ByteUtils.getString(buffer, pos + 1, labelLen));
        pos += (labelLen + 1);
      }
    }

    // Running off the end returns buffer.length, which makes the caller's bounds checks stop
    // parsing.
    if (pos >= buffer.length) {
      return buffer.length;
    }

    if (returnPos > 0) {
      return returnPos;
    }

    return (pos + 1);
  }

  /**
   *
   * {@inheritDoc}
   */
  @Override
  public void processResponse(byte[] response, String ipAddress, int port) {
    StringBuffer questionName = new StringBuffer();

    // Anything shorter than the 12-byte header is ignored.
    if (response.length < 12) {
      return;
    }

    // Echo Request ID
    int reqId = ByteUtils.readInt(response, 0, 2);

    // Process response code
    int rcode = response[3] & 0x0f;

    if (rcode != 0) {
      switch (rcode) {
        case 1:
          errorMessage = "Format error";
          break;
        case 2:
          errorMessage = "Server failure";
          break;
        case 3:
          errorMessage = "Name error";
          break;
        case 4:
          errorMessage = "Not implemented";
          break;
        case 5:
          errorMessage = "Refused";
          break;
        default:
          errorMessage = "Unknown Error";
          break;
      }

      int pos = 12;
      readDomainName(response, pos, questionName);

      // Errors are still reported with the request id, so a waiting lookup wakes up.
      notifyMxRecord(reqId, questionName.toString(), "", 0, 0, rcode, errorMessage,
        false);

      return;
    }

    // Query count
    int queryCount = ByteUtils.readInt(response, 4, 2);

    // Answer count
    int answerCount = ByteUtils.readInt(response, 6, 2);

    // NSCount count
    ByteUtils.readInt(response, 8, 2); // see rfc1035

    // Additional count
    ByteUtils.readInt(response, 10, 2); // see rfc1035

    if (answerCount == 0) {
      errorMessage = "No mail servers were found.";

      // A reply without answers is reported with code 100 and an empty query name.
      notifyMxRecord(reqId, questionName.toString(), "", 0, 0, 100, errorMessage,
        false);
      return;
    }

    // Skip past header
    int pos = 12;

    // Skip all query records
    for (int j = 0; j < queryCount; j++) {
      // The extra 4 bytes skip each question's type and class.
      pos = readDomainName(response, pos, questionName) + 4;
    }

    // Read each answer
    int bestPreference = 0xFFFF;
    String bestMxName = "";

    for (int j = 0; j < answerCount; j++) {
      // Domain name
      pos = readDomainName(response, pos, new StringBuffer());

      // Type, class, TTL and length together take 10 bytes.
      if (pos + 10 > response.length) {
        break;
      }

      // DNS Record Type
      int recType = ByteUtils.readInt(response, pos, 2);
      pos += 2;

      // Class
      int recClass = ByteUtils.readInt(response, pos, 2);
      pos += 2;

      // TTL
      int ttl = ByteUtils.readInt(response, pos, 4);
      pos += 4;

      // Record Length
      int recLen = ByteUtils.readInt(response, pos, 2);
      pos += 2;

      // Mail exchange record
      if ((recType == 15) && (recClass == 1) && pos + 2 <= response.length) {
        int preference = ByteUtils.readInt(response, pos, 2);

        StringBuffer mxhost = new StringBuffer();
        readDomainName(response, pos + 2, mxhost);

        // The lowest preference wins. On a tie, the first record seen is kept.
        if (preference < bestPreference) {
          bestPreference = preference;
          bestMxName = mxhost.toString();
        }

        notifyMxRecord(reqId, questionName.toString(), mxhost.toString(), preference,
          ttl, rcode, "OK", false);
      }

      // Move to next query result
      pos += recLen;
    }

    // Answers without an MX record (a CNAME alone) are reported as a reply without answers.
    if (bestMxName.length() == 0) {
      errorMessage = "No mail servers were found.";
      notifyMxRecord(reqId, questionName.toString(), "", 0, 0, 100, errorMessage, false);
      return;
    }

    // Only the best host is kept. Each record was already passed to the listener.
    mxHost = bestMxName;
    errorMessage = "OK";
  }

  public void notifyMxRecord(int queryId, String queryName, String mxHost,
    int preference, int ttl, int rcode, String errorMessage, boolean ipAddress) {
    // Mark success in finishing request
    if (queryId == pendingId) {
      // Only the reply matching the pending id wakes the waiter. Every reply still reaches the
      // listener.
      pendingId = 0;
      LockUtils.wakeAll(lock);
    }

    if (responseListener != null) {
      responseListener.onMxRecord(queryId, queryName, mxHost,
        preference, ttl, rcode, errorMessage, ipAddress);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void onError(int error, String errorMsg) {
    // Clearing pendingId ends the wait loop in lookup at its next check.
    pendingId = 0;

    if (responseListener != null) {
      responseListener.onError(error, errorMsg);
    }
  }
}
