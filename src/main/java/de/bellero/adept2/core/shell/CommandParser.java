/*
 * Splits shell input lines into token lists and returns one command per call. The current line and
 * a resume index are kept between calls, so a line holding several ';'-separated commands is
 * returned one command at a time. Spaces split words; double quotes stop splitting and stay in the
 * token. A parenthesised command is queued ahead of its outer command, and its result goes into a
 * new internal variable in the shell's environment. Finished commands wait in a queue that later
 * calls drain before reading more input, and outer commands wait on a stack until their nested
 * command closes.
 */
package de.bellero.adept2.core.shell;

import de.bellero.adept2.util.LoggerTools;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;
import java.util.logging.Logger;

public class CommandParser
{
    /**
     * Set by the character just read, telling the second switch what to do; READ means no action.
     */
    private static enum Mode
    {
        READ, END_WORD, END_COMMAND, BEGIN_COMMAND, NEXT_COMMAND
    }

    protected final Logger logger;

    private final BufferedReader reader;

    /**
     * Where the next call resumes in nextLine; 0 means a fresh line must be read.
     */
    private int oldIndex = 0;
    /**
     * Starts empty so the first call reads a line.
     */
    private String nextLine = "";

    /**
     * Commands already split but not yet returned; inner commands are queued ahead of the outer
     * ones that use them.
     */
    private Queue<List<String>> readyCommands;

    private Shell shell;

    public CommandParser(Shell shell, InputStream inputStream)
    {
        readyCommands = new LinkedList<List<String>>();
        this.shell = shell;
        reader = new BufferedReader(new InputStreamReader(inputStream, Charset.defaultCharset()));

        logger = LoggerTools.getLogger(this);
    }

    public String[] parse() throws EOFException
    {
        // Queued commands are returned before any further input is read or scanned.
        if (!readyCommands.isEmpty())
        {
            List<String> list = readyCommands.poll();
            return list.toArray(new String[list.size()]);
        }

        // A new line is read only when starting fresh or when the previous line is used up;
        // otherwise scanning resumes after the last ';'.
        if (oldIndex == 0 || nextLine.equals(""))
        {
            try
            {
                nextLine = reader.readLine();
            }
            catch (IOException e)
            {
                // Read failures are reported the same way as end of input, so callers have one
                // exception to handle.
                throw new EOFException("IOException during readline - EOF?");
            }
        }
        // End of file should be caught here...
        if (nextLine == null) { throw new EOFException("End of file"); }

        // Holds the outer commands that are waiting for a nested command's result.
        Stack<List<String>> commands = new Stack<List<String>>();

        List<String> currentCommand = new ArrayList<String>();
        StringBuilder currentWord = new StringBuilder();

        Mode mode = Mode.READ;

        boolean inQuotation = false;

        mainfor: for (int i = oldIndex; i < nextLine.length(); i++)
        {
            // Updated before the character is handled, so breaking out leaves the index just past
            // the delimiter.
            oldIndex = i + 1;

            char c = nextLine.charAt(i);
            boolean addChar = true;

            switch (c)
            {
            // The quote is not suppressed, so quote characters stay part of the token.
            case '"':
            {
                if (inQuotation)
                {
                    inQuotation = false;
                }
                else
                {
                    inQuotation = true;
                }
                break;
            }
            case ' ':
            {
                // Consecutive spaces produce no empty tokens, because only a non-empty word is
                // ended.
                if (!inQuotation)
                {
                    if (currentWord.length() != 0)
                    {
                        mode = Mode.END_WORD;
                    }
                    addChar = false;
                }
                break;
            }
            case ';':
            {
                if (!inQuotation)
                {
                    mode = Mode.NEXT_COMMAND;
                    addChar = false;
                }
                break;
            }
            case '(':
            {
                if (!inQuotation)
                {
                    mode = Mode.BEGIN_COMMAND;
                    addChar = false;
                }
                break;
            }
            case ')':
            {
                if (!inQuotation)
                {
                    mode = Mode.END_COMMAND;
                    addChar = false;
                }
                break;
            }
            default:
            {
                break;
            }
            }// switch

            if (addChar)
            {
                currentWord.append(c);
            }

            boolean quitLoop = false;

            switch (mode)
            {
            case BEGIN_COMMAND:
            {
                // The word before '(' is kept with the outer command, which is parked on the stack
                // only if it has tokens.
                currentWord = addWordAndGetBuffer(currentCommand, currentWord);
                if (currentCommand.size() != 0)
                {
                    commands.push(currentCommand);

                    currentCommand = new LinkedList<String>();
                }
                mode = Mode.READ;
                break;
            }
            case END_WORD:
            {
                currentWord = addWordAndGetBuffer(currentCommand, currentWord);
                mode = Mode.READ;
                break;
            }
            case END_COMMAND:
            {

                currentWord = addWordAndGetBuffer(currentCommand, currentWord);

                // Trace for "a (b c)": at ')' the inner command becomes ["n", "=", "b", "c"] with
                // n the new internal index, the outer command becomes ["a", "$n"], and the inner
                // one is returned first.
                int var = -1;
                if (!commands.isEmpty())
                {
                    var = shell.getEnvironment().createInternalVariable(null);
                    currentCommand.add(0, Integer.toString(var));
                    currentCommand.add(1, "=");
                }

                if (!readyCommands.offer(currentCommand))
                {
                    logger.severe("");
                }

                if (!commands.isEmpty())
                {
                    currentCommand = commands.pop();
                    currentCommand.add("$" + var);
                }
                else
                {
                    // A ')' that closes nothing ends this call's scan.
                    quitLoop = true;
                }

                mode = Mode.READ;
                break;
            }
            case NEXT_COMMAND:
            {
                currentWord = addWordAndGetBuffer(currentCommand, currentWord);
                // The index now points past ';', so the next call continues on the same line.
                if (!readyCommands.offer(currentCommand))
                {
                    logger.severe("");
                }
                quitLoop = true;

                if (!commands.isEmpty())
                {
                    // A ';' inside an unclosed '(' is rejected.
                    throw new RuntimeException("Syntax error?");
                }

                break;
            }
            default:
            {
                break;
            }

            }// switch mode

            // Last character reached (a command ended by ';' or ')' there is already queued)
            if (i == nextLine.length() - 1)
            {
                currentWord = addWordAndGetBuffer(currentCommand, currentWord);
                // If nothing stopped the loop here, the remaining tokens are queued even when
                // there are none, so spaces after a final ';' come back as an empty command on the
                // next call.
                if (!quitLoop && !readyCommands.offer(currentCommand))
                {
                    logger.severe("");
                }
                quitLoop = true;

                if (!commands.isEmpty())
                {
                    // A '(' still open at the end of the line is rejected.
                    throw new RuntimeException("Syntax error?");
                }
                // reset index
                oldIndex = 0;
                // Clearing the line makes the next call read fresh input.
                nextLine = "";
            }

            if (quitLoop)
            {
                break mainfor;
            }
        } // main for

        List<String> next = readyCommands.poll();

        // An empty line queues nothing and yields an empty array.
        if (next == null) { return new String[0]; }
        return next.toArray(new String[next.size()]);

    }

    private static StringBuilder addWordAndGetBuffer(List<String> command, StringBuilder word)
    {
        // Empty words are never added, and the caller keeps the same builder in that case.
        if (word.length() > 0)
        {
            command.add(word.toString());
            return new StringBuilder();
        }

        return word;
    }

}
