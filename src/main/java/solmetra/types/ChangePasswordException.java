package solmetra.types;

/**
 * Checked exception that carries only a message string.
 */
public class ChangePasswordException extends Exception
{
   public ChangePasswordException(String message)
   {
      super(message);
   }
}
