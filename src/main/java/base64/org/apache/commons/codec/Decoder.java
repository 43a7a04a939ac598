/*
 * Base decoding contract on Object values, which fails with DecoderException.
 */
package base64.org.apache.commons.codec;

public abstract interface Decoder
{
  public abstract Object decode(Object source)
    throws DecoderException;
}
