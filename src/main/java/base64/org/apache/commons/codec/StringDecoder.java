/*
 * Contract for decoding one String value into another String.
 */
package base64.org.apache.commons.codec;

public abstract interface StringDecoder extends Decoder
{
  public abstract String decode(String source)
    throws DecoderException;
}
