/*
 * Loads a Java-properties style message bundle for a locale from application resources into a
 * static Hashtable, and serves localized strings from it. Lookups load the system locale on first
 * use. loadLocale picks the most specific resource available, falling back from the full locale to
 * the language and then to the base file. Parsing reads the stream line by line, joins
 * backslash-continued lines, splits the key from the value and unescapes both. A pattern may
 * contain {n} placeholders, which formatMessage replaces from an argument array or marks as
 * missing.
 */
package ru.evlatra.cellbox;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class Messages
{
    /**
     * Null until the first load. After a failed reload it stays non-null but empty, so
     * formatMessage does not retry and every key comes back marked as missing.
     */
    private static Hashtable bundle;

    /**
     * Load localization resource for the default locale of the system.
     * @return true if loading was successful, false otherwise
     */
    public static boolean loadDefaultLocale()
    {
        // A MIDP system property that may be null; loadLocale then goes straight to the base
        // resource.
        String locale = System.getProperty("microedition.locale");
        return loadLocale(locale);
    }

    /**
     * Load localization resource for the specified locale. As MIDP uses RFC1766 to
     * specify locale, we will store resources using names like messages_en or
     * messages_ru
     * @param locale RFC1766 locale object, e.g. 'en', 'pt', 'en-US' and 'pt-BR'
     * @return true if loading was successful, false otherwise
     */
    public static boolean loadLocale (String locale)
    {
        InputStream res = null;
        // Clearing first means a failed load leaves no stale entries from the previous locale.
        if (bundle != null)
        {
            bundle.clear();
        }
        // Any Class object works for getResourceAsStream here; names starting with "/" are looked
        // up from the root of the application's resources.
        Class c = Runtime.getRuntime().getClass();
        try
        {
            if (locale != null && locale.length() > 1)
            {
                String baseName;
                // Splits the base resource name into "/messages" and ".properties" so the locale
                // can be inserted between them.
                int p = "/messages.properties".lastIndexOf('.');
                baseName = "/messages.properties".substring(0, p);
                String ext = "/messages.properties".substring(p);
                // MIDP locales use '-' where resource names use '_'. For "en-US", the lookup first
                // tries "/messages_en_US.properties", then "/messages_en.properties" (from the
                // first two characters), then the unlocalized base file.
                locale = locale.replace('-','_');
                res = c.getResourceAsStream(baseName + '_' + locale + ext);
                if (res == null)
                {
                    locale = locale.substring(0, 2);
                    res = c.getResourceAsStream(baseName + '_' + locale + ext);
                }
            }

            if (res == null)
            {
                res = c.getResourceAsStream("/messages.properties");
            }

            if (res == null)
            {
                formatArgument("Error when initializing localization support, reason: {0}", new Object[] { "No messages found" });
                return false;
            }
            else
            {
                // A new table is created only once a resource has been found; loadProperties fills
                // this field directly, so the table must exist first.
                bundle = new Hashtable();
                loadProperties(res);
                return true;
            }
        }
        catch (Exception e)
        {
            // Any I/O or parsing failure after the table was created leaves it partly filled, and
            // the method reports false.
            formatArgument("Error when initializing localization support, reason: {0}", new Object[] { e.getMessage() });
            return false;
        }
        finally
        {
            try
            {
                // The finally block closes the stream on every path and ignores errors on close.
                if (res != null)
                {
                    res.close();
                }
            }
            catch (IOException e)
            {
            }
        }
    }

    /*
     * Returns a message
     * @param key 	Message key
     * @return 	  	Message for the given key
     */
    public static final String getMessage (String key)
    {
        // No arguments are passed, so any {n} placeholder in the pattern comes out as "?n?".
        return formatMessage(key, null);
    }

    /*
     * Returns a message with leading space
     */
    public static final String getPaddedMessage (String key)
    {
        return " " + formatMessage(key, null);
    }

    /**
     * Mark missing keys
     * @param key Message key
     * @return    Message marked as missing
     */
    private static String markMissing (String key)
    {
        // Key "SAVE" gives "?SAVE?", which makes untranslated keys visible in the UI.
        return "?" + key + "?";
    }

    /**
     * Substitutes arguments in a message
     * @param message Message key
     * @param args    Arguments for the message
     * @return        Formatted message
     */
    private static String formatMessage (String message, Object[] args)
    {
        if (bundle == null)
        {
            // Loads lazily on the first lookup; if even the base resource is missing, keys are
            // returned marked.
            if (!loadDefaultLocale())
            {
                // Return marked key if we don't have localization support
                return markMissing(message);
            }
        }
        StringBuffer output = new StringBuffer();
        // state holds the index of the current placeholder's opening brace, sndx the start of
        // literal text not yet copied, and pending the brace nesting depth.
        int state = -1;
        int sndx = 0;   // Slice index
        String pattern;
        int pending = 0;
        // Obtain pattern for the specified message
        if ((pattern = (String) bundle.get(message)) == null)
        {
            return markMissing(message);
        }
        int length = pattern.length();

        for (int i = 0; i < length; i++)
        {
            if (pattern.charAt(i) == '{')
            {
                pending++;
                // Only the outermost brace starts a placeholder; inner braces just raise the
                // depth, so "{a{b}c}" takes "a{b}c" whole as the argument name.
                if (pending == 1)   // Pick first of opening braces
                {
                    state = i;
                    output.append(pattern.substring(sndx, i));
                    sndx = i;
                }
            }

            if (pattern.charAt(i) == '}')
            {
                if (pending == 1)
                {
                    // Pattern "Deleted {0} items" with args {"5"} gives "Deleted 5 items"; the
                    // literal "Deleted " was already copied when the brace opened.
                    output.append(formatArgument(pattern.substring(state + 1, i), args));
                    state = -1;
                    sndx = i + 1;
                }
                // A '}' outside any placeholder lowers pending below zero, so placeholders after
                // it are copied as literal text.
                pending--;
            }
        }
        // No closing braces for argument
        if (pending > 0)
        {
            // An unclosed placeholder runs to the end of the pattern: "Hi {0" with args {"x"}
            // gives "Hi x".
            output.append(formatArgument(pattern.substring(state + 1), args));
        }
        else
        {
            // Otherwise this copies the literal tail after the last closed placeholder.
            output.append(pattern.substring(sndx));
        }
        return output.toString();
    }

    /**
     * Load key-values pairs from an InputStream
     * @param propertiesFile An InputStream with key-value pairs
     * @throws IOException on I/O error when reading the stream
     */
    private static synchronized void loadProperties(InputStream propertiesFile) throws IOException
    {
        InputStreamReader isr = new InputStreamReader(propertiesFile);
        String line;
        while ((line = readLine(isr)) != null)
        {
            // Empty lines are skipped here, including the one readLine yields between '\r' and
            // '\n'.
            if (line.length() > 0)
            {
                int len = line.length();
                int keyStart;
                for (keyStart = 0; keyStart < len; keyStart++)
                {
                    if (" \t\r\n\f".indexOf(line.charAt(keyStart)) == -1)
                    {
                        break;
                    }
                }

                // Lines that contain only whitespace are skipped as well.
                if (keyStart == len)
                {
                    continue;
                }

                char c = line.charAt(keyStart);
                // Lines starting with '#' or '!' after leading whitespace are comments.
                if ((c == '#') || (c == '!'))
                {
                    continue;
                }

                StringBuffer temp;

                while (true)
                {
                    // Joins continuation lines: "A=one \" followed by "   two" drops the trailing
                    // backslash and the next line's leading whitespace, giving "A=one two".
                    if (!isContinuedLine(line))
                    {
                        break;
                    }

                    String nextLine = readLine(isr);
                    // At end of input, a continued line is joined with nothing and only loses its
                    // backslash.
                    if (nextLine == null)
                    {
                        nextLine = "";
                    }

                    String loppedLine = line.substring(0, len - 1);
                    int startIndex;
                    for (startIndex = 0; startIndex < nextLine.length(); startIndex++)
                    {
                        if (" \t\r\n\f".indexOf(nextLine.charAt(startIndex)) == -1)
                        {
                            break;
                        }
                    }
                    nextLine = nextLine.substring(startIndex,nextLine.length());
                    temp = new StringBuffer(loppedLine);
                    temp.append(nextLine);
                    line = new String(temp);
                    len = line.length();
                }

                int separatorIndex;
                // The key ends at the first unescaped '=', ':' or whitespace, and a backslash
                // skips the character after it. So "a\=b=c" has key "a\=b" before unescaping and
                // "a=b" after, with value "c".
                for (separatorIndex = keyStart; separatorIndex < len; separatorIndex++)
                {
                    c = line.charAt(separatorIndex);
                    if (c == '\\')
                    {
                        separatorIndex++;
                    }
                    else if ("=: \t\r\n\f".indexOf(c) != -1)
                    {
                        break;
                    }
                }

                int valueIndex;
                for (valueIndex = separatorIndex; valueIndex < len; valueIndex++)
                {
                    if (" \t\r\n\f".indexOf(line.charAt(valueIndex)) == -1)
                    {
                        break;
                    }
                }

                // Skips whitespace, at most one '=' or ':', and then whitespace again, so "TITLE =
                // Hello" and "TITLE:Hello" both give value "Hello".
                if (valueIndex < len)
                {
                    if ("=:".indexOf(line.charAt(valueIndex)) != -1)
                    {
                        valueIndex++;
                    }
                }

                while (valueIndex < len)
                {
                    if (" \t\r\n\f".indexOf(line.charAt(valueIndex)) == -1)
                    {
                        break;
                    }

                    valueIndex++;
                }

                String key = line.substring(keyStart, separatorIndex);
                // A line that holds only a key has no separator, so its value is the empty string.
                String value = (separatorIndex < len) ? line.substring(valueIndex, len) : "";

                key = unescape(key);
                value = unescape(value);
                // A repeated key overwrites the earlier value.
                bundle.put(key, value);
            }
        }
    }

    /**
     * Read one line from a stream
     * @param isr A stream to read line from
     * @return    String with the read line
     * @throws IOException on I/O error
     */
    private static String readLine(InputStreamReader isr) throws IOException
    {
        int intC;
        char charC;
        StringBuffer outBuffer = new StringBuffer("");
        // Reads one character at a time and stops at '\r' or '\n', so a "\r\n" pair yields an
        // extra empty line.
        while ((intC = isr.read()) != -1)
        {
            charC = (char) intC;
            if ((charC == '\r') || (charC == '\n'))
            {
                return outBuffer.toString();
            }
            else
            {
                outBuffer.append(charC);
            }
        }
        // Returns null only at end of input with nothing read; a final line without a terminator
        // is still returned.
        if (outBuffer.length() > 0)
        {
            return outBuffer.toString();
        }
        return null;
    }

    /**
     * Check whether a line is a part of continuous series of lines
     * @param line A String to test
     * @return     If it is a part of continuing series or not
     */
    private static boolean isContinuedLine(String line)
    {
        int last = line.length() - 1;
        int power = 0;
        // Counts the backslashes at the end of the line, with the index decremented inside the
        // condition. An odd count means the last backslash escapes the line break: one trailing
        // backslash continues the line, while two form an escaped backslash and do not.
        for (int i = last; i >= 0 && line.charAt(i--) == '\\';)
        {
            power++;
        }
        if ((power % 2) == 1)
        {
            return true;
        }
        return false;
    }

    /**
     * Unescape UNICODE entities in a given String
     * @param s The String to unescape
     * @return  Unescaped string
     */
    private static String unescape(String s)
    {
        int len = s.length();
        StringBuffer outBuffer = new StringBuffer(len);
        char aChar;
        char nextChar;

        for (int x = 0; x < len;)
        {
            aChar = s.charAt(x++);
            if (aChar == '\\')
            {
                nextChar = s.charAt(x++);
                // Unicode char?
                if (nextChar == 'u')
                {
                    int value = 0;
                    for (int i = 0; i < 4; i++)
                    {
                        switch (aChar = s.charAt(x++))
                        {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                value = (value << 4) + aChar - '0';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4) + 10 + aChar - 'a';
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + aChar - 'A';
                                break;
                            default:
                                // A non-hex digit abandons decoding, and the whole input is
                                // returned marked as missing.
                                return markMissing(s);
                        }
                    }
                    outBuffer.append((char) value);
                }
                else
                {
                    // \t, \r, \n and \f become control characters. Any other escaped character,
                    // such as '=' or a backslash, is kept literally without the escaping
                    // backslash.
                    if (nextChar == 't')
                    {
                        nextChar = '\t';
                    }
                    else
                    {
                        if (nextChar == 'r')
                        {
                            nextChar = '\r';
                        }
                        else
                        {
                            if (nextChar == 'n')
                            {
                                nextChar = '\n';
                            }
                            else
                            {
                                if (nextChar == 'f')
                                {
                                    nextChar = '\f';
                                }
                            }
                        }
                    }
                    outBuffer.append(nextChar);
                }
            }
            else
            {
                outBuffer.append(aChar);
            }
        }
        return (outBuffer.toString());
    }

    /**
     * Format argument with its index
     * @param value  Argument index
     * @param args   The whole array with arguments
     * @return       Formatted argument
     */
    private static String formatArgument(String value, Object[] args)
    {
        try
        {
            // The text between braces must be a decimal index into args: "0" with args {"x"} gives
            // "x".
            int ai = Integer.parseInt(value);
            if (args != null && ai >= 0 && ai < args.length && args[ai] != null)
            {
                return args[ai].toString();
            }
        }
        catch (NumberFormatException e)
        {
            // NaN
        }
        // A non-numeric name, null args, an out-of-range index or a null element all give
        // "?value?".
        return markMissing(value);
    }
}
