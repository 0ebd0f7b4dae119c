package solmetra.types;

/**
 * Checked exception that carries only a message string.
 */
public class IncorrectUserException extends Exception
{
   public IncorrectUserException(String message)
   {
      super(message);
   }
}
