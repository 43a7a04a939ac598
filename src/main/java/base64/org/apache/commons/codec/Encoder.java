/*
 * Base encoding contract on Object values, which fails with EncoderException.
 */
package base64.org.apache.commons.codec;

public abstract interface Encoder
{
  public abstract Object encode(Object source)
    throws EncoderException;
}
