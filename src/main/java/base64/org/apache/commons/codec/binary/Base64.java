package base64.org.apache.commons.codec.binary;

/**
 * Base64 of the codec's own package, handing on to the JDK's java.util.Base64:
 * only the members the driver and the authentication library call.
 */
public class Base64
{
  public static String encodeBase64String(byte[] binaryData)
  {
    return java.util.Base64.getEncoder().encodeToString(binaryData);
  }

  public static byte[] decodeBase64(String base64String)
  {
    return java.util.Base64.getMimeDecoder().decode(base64String);
  }
}
