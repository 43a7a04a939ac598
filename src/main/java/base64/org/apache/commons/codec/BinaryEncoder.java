/*
 * Contract for encoding a byte array into another byte array.
 */
package base64.org.apache.commons.codec;

public abstract interface BinaryEncoder extends Encoder
{
  public abstract byte[] encode(byte[] source)
    throws EncoderException;
}
