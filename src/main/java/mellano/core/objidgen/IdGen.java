package mellano.core.objidgen;

import mellano.core.LStr;
import mellano.core.bbbptracker.IdGenerator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Generates unique object identifiers as 19 character base64 strings, built
 * from a counter, a start time, the ip address and a fake process id.
 */
public abstract class IdGen implements IdGenerator {

  /*
   * Single thread used to schedule tasks, for example closing the port which
   * we're using to get a unique process id.
   */
  private static ScheduledExecutorService service = Executors
      .newSingleThreadScheduledExecutor();

  public static final int maxGideDerivedIdOffsetCN = 99;

  /**
   * Get a unique ID that does not exist in my current environment nor was
   * previously returned by this method.
   */
  public static String uniqueId() {
    // The 15 bytes are 4 for the counter, 4 for the time, 4 for the ip, 2 for the pid and 1 zero
    // byte. 15 is a multiple of 3, so base64 gives exactly 20 characters with no padding.
    byte[] idBytes = new byte[15];
    int offset = 0;

    // get thread safe info from counters and increment
    int count;
    int time;

    // The lock keeps counter and startTime a consistent pair. After 2^32 ids the counter is back
    // at 0 and the time moves on one second, so a (count, time) pair is not reused.
    synchronized (IdGen.class) {
      count = counter++;
      if (counter == 0)
        // if it wraps do not hand back duplicate ids,
        // increment by 1 sec and start from zero
        ++startTime;
      time = startTime;
    }

    // get first 8 bytes from a counter and time.
    offset += add4BytesFromInt(idBytes, offset, count);
    offset += add4BytesFromInt(idBytes, offset, time);

    // get next 4 bytes from unique ip address
    System.arraycopy(ipBytes, 0, idBytes, offset, ipBytesLen);
    offset += ipBytesLen;

    // get next 2 bytes from unique fake pid, which is a port we talk to
    System.arraycopy(fakePidBytes, 0, idBytes, offset, fakePidBytesLen);
    offset += fakePidBytesLen;

    // finish off with trailing zero
    idBytes[offset++] = 0;

    assert offset == idBytes.length : "Generated id of " + offset
        + " bytes, should be " + idBytes.length;

    // now translate to printable string
    byte[] base64IdBytes = new byte[20];
    encodeBase64(idBytes, base64IdBytes);

    // the last char only encodes the trailing zero, so it is dropped
    return new String(base64IdBytes, 0, 19);
  }

  /**
   * Shut down the thread created by the IDgenerator
   *
   */
  public static void shutDown() {
    // Pending tasks are discarded, so the delayed close of the pid socket does not run.
    service.shutdownNow();
  }

  /**
   * This constructor is not accessible outside of this class.
   */
  
  private IdGen() {

  }

  /**
   * Read the ip address of the current host and return the raw bytes of the
   * address. For a 16 byte ipv6 address only the last four bytes are kept.
   * 
   * @return a 4 byte array of data containing the ip address.
   */
  private static byte[] getIpBytes() {
    InetAddress addr = null;
    try {
      addr = InetAddress.getLocalHost();
    } catch (Exception e) {
      throw new IdGenException(LStr.make("OBJID_GEN_errNoIpAddress"));
    }

    byte retval[] = addr.getAddress();

    if (retval.length > 4) {
      // Only 4 and 16 byte addresses are accepted; a 16 byte one keeps its last four bytes.
      if (retval.length != 16)
        throw new IdGenException(LStr.make("OBJID_GEN_errLongIpAddress",
            retval.length));

      byte[] ip4to6 = new byte[4];
      ip4to6[0] = retval[12];
      ip4to6[1] = retval[13];
      ip4to6[2] = retval[14];
      ip4to6[3] = retval[15];
      retval = ip4to6;
    }

    return retval;
  }

  /**
   * As core does not provide methods to find the process id of the current VM
   * we use a free tcp port, which is kept open for an hour, to simulate this.
   * 
   * @return a fake process id.
   */
  private static short getFakePid() {
    // fakePidProperty is a compile-time constant, so it already has its value here although it is
    // declared further down.
    String pidString = System.getProperty(fakePidProperty);
    if (pidString != null) {
      int pidInt = Integer.valueOf(pidString).intValue();
      // Only the low 16 bits are kept, for example 70000 becomes 4464. A non-numeric value throws
      // NumberFormatException and fails class initialisation.
      short pidShort = (short)pidInt;
      return pidShort;
    }

    try {
      // Port 0 asks the system for a free port. Keeping the socket open for an hour stops another
      // process on this host from getting the same port and so the same pid.
      final ServerSocket skt = new ServerSocket(0);
      int port = skt.getLocalPort();
      if (port > 65536)
        throw new IdGenException(LStr.make("OBJID_GEN_errLongTcpPort"));

      // Close the socket after an hour using the scheduler
      service.schedule(new Callable<Object>() {
        @Override
        public Object call() throws Exception {
          try {
            skt.close();
          } catch (IOException e) {
          }
          return null;
        }
      }, 1, TimeUnit.HOURS);

      // Ports above 32767 turn negative, but the two bytes are unchanged: 40000 becomes -25536,
      // stored as 0x40 then 0x9C.
      short portShort = (short)port;
      return portShort;
    } catch (Exception e) {
      throw new IdGenException(LStr.make("OBJID_GEN_errNoProcessId"));
    }
  }

  // raw bytes of the ip address of the current host
  private static final byte[] ipBytes = getIpBytes();

  // the fake pid, taken from the system property or a free tcp port
  private static final short fakePid = getFakePid();

  // the two bytes of the fake pid
  private static byte[] getFakePidBytes() {
    byte[] bytes = new byte[2];
    add2BytesFromShort(bytes, 0, fakePid);
    return bytes;
  }

  /**
   * Must stay below fakePid, because static fields initialise in textual order. Placed above it,
   * the bytes would encode a pid of 0.
   */
  private static final byte[] fakePidBytes = getFakePidBytes();

  // lengths of the ip and pid byte arrays
  private static final int ipBytesLen = ipBytes.length;
  /**
   * These must follow the arrays they measure, otherwise initialisation fails with a
   * NullPointerException.
   */
  private static final int fakePidBytesLen = fakePidBytes.length;

  // name of optional system property that overides fake pid
  private static final String fakePidProperty = "mellano.atest.util.IdGen.pid";

  /**
   * Get the current time of day in seconds since 1970.
   * 
   * @return current days time in seconds since 1-Jan-1970.
   */
  private static int getStartTime() {
    String startTimeString = System.getProperty(startTimeProperty);
    if (startTimeString != null) {
      long timeLong = Long.valueOf(startTimeString).longValue();
      // Values beyond the int range wrap on this cast.
      int timeInt = (int)timeLong;
      return timeInt;
    }
    // Seconds fit in an int until 2^31 - 1 seconds after 1970.
    return (int)(System.currentTimeMillis() / 1000L);
  }

  /**
   * Name of optional system property that overrides start time.
   */
  private static final String startTimeProperty = "mellano.atest.util.IdGen.startTime";

  /**
   * Field to store the start time in sec since 1970, this is updated if the
   * counter wraps.
   */
  private static int startTime = getStartTime();

  /**
   * Get the initial value for the counter. This is zero unless overridden by
   * the system property.
   * 
   * @return the initial value for the counter.
   */
  private static int getInitialCount() {
    String countString = System.getProperty(counterProperty);
    if (countString != null) {
      long countLong = Long.valueOf(countString).longValue();
      int countInt = (int)countLong;
      return countInt;
    }
    return 0;
  }

  // name of optional system property that overrides initial counter value
  private static final String counterProperty = "mellano.atest.util.IdGen.counter";

  /*
   * Counter incremented one by one for each generated id.  When it wraps the
   * start time is incremented by one second.
   */
  private static int counter = getInitialCount();

  /**
   * Add four bytes of data to the given array obtained from the given int. The
   * byte array is assumed to be big enough. Bytes are added starting at the
   * given offset.
   * 
   * @param dest
   *          array to add data to, assumed to be big enough
   * @param offset
   *          offset into array to add data at
   * @param val
   *          integer from which four bytes are obtained.
   * @return the number of bytes added to the array.
   */
  private static int add4BytesFromInt(byte[] dest, int offset, int val) {
    assert dest.length >= offset + 4 : "array not big enough";
    // Low byte first: 0x01020304 is stored as 04 03 02 01.
    dest[offset] = (byte)(val & 0xff);
    val >>>= 8;
    dest[offset + 1] = (byte)(val & 0xff);
    val >>>= 8;
    dest[offset + 2] = (byte)(val & 0xff);
    val >>>= 8;
    dest[offset + 3] = (byte)(val & 0xff);
    return 4;
  }

  /**
   * Add two bytes of data to the given array obtained from the given short. The
   * byte array is assumed to be big enough. Bytes are added starting at the
   * given offset.
   * 
   * @param dest
   *          array to add data to, assumed to be big enough
   * @param offset
   *          offset into array to add data at
   * @param val
   *          short from which two bytes are obtained.
   * @return the number of bytes added to the array.
   */
  private static int add2BytesFromShort(byte[] dest, int offset, short val) {
    assert dest.length >= offset + 2 : "array not big enough";
    dest[offset] = (byte)(val & 0xff);
    // The short is widened with sign extension before the shift. Only the low 8 bits are kept, so
    // the second byte is still the high byte: 0x9C40 gives 0x40, 0x9C.
    val >>>= 8;
    dest[offset + 1] = (byte)(val & 0xff);
    return 2;
  }

  /**
   * When referencing the base64 encoded string use this array to map from the
   * integer values to the encoded byte values.
   */
  private static final byte[] basis64 = {(byte)'A', (byte)'B', (byte)'C',
      (byte)'D', (byte)'E', (byte)'F', (byte)'G', (byte)'H', (byte)'I',
      (byte)'J', (byte)'K', (byte)'L', (byte)'M', (byte)'N', (byte)'O',
      (byte)'P', (byte)'Q', (byte)'R', (byte)'S', (byte)'T', (byte)'U',
      (byte)'V', (byte)'W', (byte)'X', (byte)'Y', (byte)'Z', (byte)'a',
      (byte)'b', (byte)'c', (byte)'d', (byte)'e', (byte)'f', (byte)'g',
      (byte)'h', (byte)'i', (byte)'j', (byte)'k', (byte)'l', (byte)'m',
      (byte)'n', (byte)'o', (byte)'p', (byte)'q', (byte)'r', (byte)'s',
      (byte)'t', (byte)'u', (byte)'v', (byte)'w', (byte)'x', (byte)'y',
      (byte)'z', (byte)'0', (byte)'1', (byte)'2', (byte)'3', (byte)'4',
      (byte)'5', (byte)'6', (byte)'7', (byte)'8', (byte)'9', (byte)'_',
      (byte)'-',};

  /**
   * Encode the given byte array into the given array without padding.
   * 
   * @param from
   *          array of data to be base64 encoded - length must be %3
   * @param to
   *          array of 6 bit elements to hold encoded string - length must be %4
   */
  private static final void encodeBase64(byte[] from, byte[] to) {
    assert from != null : "no source bytes for base 64 encoding";
    assert from.length % 3 == 0 : "from array must be divisible by 3";
    // The to array must hold 4/3 of from's length, for example 20 entries for 15 bytes, but only
    // divisibility is checked.
    assert to.length % 4 == 0 : "to array must be divisible by 4";

    int sidx = 0;
    int didx = 0;
    while (sidx < from.length) {
      int from0 = from[sidx] & 0xFF;
      int from1 = from[sidx + 1] & 0xFF;
      int from2 = from[sidx + 2] & 0xFF;
      // Each 3 bytes become four 6-bit values: 0xFF 0x00 0x01 gives 63, 48, 0, 1.
      to[didx] = (byte)((from0 >>> 2) & 0x3f);
      to[didx + 1] = (byte)((from0 << 4 & 0x3f) | (from1 >>> 4 & 0x3f));
      to[didx + 2] = (byte)((from1 << 2 & 0x3f) | (from2 >>> 6 & 0x3f));
      to[didx + 3] = (byte)(from2 & 0x3f);
      sidx += 3;
      didx += 4;
    }

    // convert encoded numbers into encoded bytes
    int num = to.length;
    for (int idx = 0; idx < num; idx++) {
      // The alphabet uses '_' for 62 and '-' for 63, so ids contain neither '+' nor '/'.
      to[idx] = basis64[to[idx]];
    }
  }
}
