package de.bellero.adept2.model.common.collection;

import de.bellero.adept2.model.communication.CommunicationStackException;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.util.DataSourceException;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Provides handling for deprecated behaviour.
 */
public class LegacyHandling
{
  /**
   * Unwraps an {@link UndeclaredThrowableException} to get the actual undeclared exception.
   *
   * @param ute
   *          The {@link UndeclaredThrowableException} to unwrap.
   * @return The thrown {@link Throwable} that is not an {@link UndeclaredThrowableException}.
   */
  public static Throwable unwrap(UndeclaredThrowableException ute)
  {
    Throwable ret = null;

    // Follows nested UndeclaredThrowableException and CommunicationStackException causes. It stops
    // at the first throwable of another type, or at one without a cause, so the result is never
    // null.
    Throwable current = ute;
    do
    {
      if (current instanceof UndeclaredThrowableException)
      {
        Throwable inner = ((UndeclaredThrowableException) current).getUndeclaredThrowable();
        if (inner == null)
        {
          ret = current;
        }
        else
        {
          current = inner;
        }
      }
      else if (current instanceof CommunicationStackException)
      {
        Throwable inner = ((CommunicationStackException) current).getCause();
        if (inner == null)
        {
          ret = current;
        }
        else
        {
          current = inner;
        }
      }
      else
      {
        ret = current;
      }

    } while (ret == null);

    return ret;
  }


  /**
   * Tries to close the given {@link RemoteIterator} after {@code close()} failed, falling back to the deprecated {@code drop()}. Caused
   * exceptions are forwarded if applicable.
   *
   * @param ri
   *          The {@link RemoteIterator} to close. Must not be {@code null}.
   * @param thrown
   *          The exception thrown when calling {@code close()}.
   * @throws DataSourceException
   *           If the iterator cannot be closed cause of data inconsistency and as seen by the server.
   * @throws IOException
   *           If an {@link UndeclaredThrowableException} is thrown that has an {@link IOException} as wrapped exception.
   */
  public static void close(RemoteIterator<?> ri, Throwable thrown) throws DataSourceException, IOException
  {
    // A thrown value that is not an UndeclaredThrowableException, such as a NoSuchMethodError,
    // goes straight to drop().
    if (thrown instanceof UndeclaredThrowableException)
    {
      // try to forward or clobber the throwable
      Throwable undeclThrown = unwrap((UndeclaredThrowableException) thrown);
      // The checked exceptions of close() are rethrown as they are.
      if (undeclThrown instanceof DataSourceException)
      {
        throw (DataSourceException) undeclThrown;
      }
      else if (undeclThrown instanceof IOException)
      {
        throw (IOException) undeclThrown;
      }
      else if (!(undeclThrown instanceof NoSuchMethodException))
      {
        // clobber another undeclared throwable than a no such method exception
        String msg = "Undeclared exception when calling RemoteIterator.close()";
        throw new ServiceConnectionException(msg, undeclThrown);
      }
      // no such method -> fall back to drop()
    }

    // try deprecated drop()
    try
    {
      // Its failures are mapped the same way as those of close() above, but without a further
      // fallback.
      ri.drop();
    }
    catch (UndeclaredThrowableException ute)
    {
      Throwable undeclThrown = unwrap(ute);
      if (undeclThrown instanceof DataSourceException)
      {
        throw (DataSourceException) undeclThrown;
      }
      else if (undeclThrown instanceof IOException)
      {
        throw (IOException) undeclThrown;
      }
      String msg = "Undeclared exception when calling deprecated drop() instead of close()";
      // Wraps the direct undeclared throwable, not the unwrapped one.
      throw new ServiceConnectionException(msg, ute.getUndeclaredThrowable());
    }
  }
}
