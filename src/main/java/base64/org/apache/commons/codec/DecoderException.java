/*
 * A checked exception that carries only a message, with no cause or code.
 */
package base64.org.apache.commons.codec;

public class DecoderException extends Exception
{
  public DecoderException(String message)
  {
    super(message);
  }
}
