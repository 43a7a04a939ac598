/*
 * Contract for decoding a byte array into another byte array.
 */
package base64.org.apache.commons.codec;

public abstract interface BinaryDecoder extends Decoder
{
  public abstract byte[] decode(byte[] source)
    throws DecoderException;
}
