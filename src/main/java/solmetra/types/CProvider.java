package solmetra.types;

import java.io.Serializable;

/**
 * Types a CPerson as a provider and adds no state of its own.
 */
public class CProvider extends CPerson implements Serializable
{
   public CProvider(CPerson cperson)
   {
      super(cperson);
   }
}
