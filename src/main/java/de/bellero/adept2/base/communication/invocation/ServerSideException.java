/*
 * Wraps a throwable from the server in an unchecked exception whose message names the original
 * class.
 */
package de.bellero.adept2.base.communication.invocation;

/**
 * Carries an {@link Error} that occurred on the server side to the client as unchecked exception,
 * so that the error does not reach the client as error of its own virtual machine.
 */
public class ServerSideException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   /**
    * @param error the error that occurred on the server side
    */
   public ServerSideException(Throwable error)
   {
      // Example: an OutOfMemoryError saying "Java heap space" gives "Server-side
      // java.lang.OutOfMemoryError: Java heap space". The error stays attached as the cause.
      super(String.format("Server-side %s: %s", error.getClass().getName(), error.getMessage()), error);
   }
}
