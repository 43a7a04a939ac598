/*
 * Contract for encoding one String value into another String.
 */
package base64.org.apache.commons.codec;

public abstract interface StringEncoder extends Encoder
{
  public abstract String encode(String source)
    throws EncoderException;
}
