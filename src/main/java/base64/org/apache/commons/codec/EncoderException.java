/*
 * A checked exception holding only a message; callers must catch or declare it.
 */
package base64.org.apache.commons.codec;

public class EncoderException extends Exception
{
  public EncoderException(String message)
  {
    super(message);
  }
}
