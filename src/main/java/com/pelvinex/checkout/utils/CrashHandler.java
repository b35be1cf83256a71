/*
 * Wraps a previously installed uncaught-exception handler. Every uncaught throwable goes first to
 * the CrashReporter singleton and is then forwarded to the wrapped handler, so the normal crash
 * path still runs after reporting.
 */
package com.pelvinex.checkout.utils;

import com.pelvinex.checkout.session.CrashReporter;

public final class CrashHandler implements Thread.UncaughtExceptionHandler
{
    private Thread.UncaughtExceptionHandler previousHandler;

    private static final byte[] encodedStrings = {23, -93, 84, -21, 16, 16, 10, 35, 6, 23, -32, 66, -6, 17, 26, 19, 4, 21, 14, -23, 40, 28, 5, 23, 8, 28, -67, 41,
        -11, 65, 13, 16, 10, 13, -25, 66, -6, 17, 26, 19, 4, 21, 14, -23, 40, 28, 5, 23, 8, 28};

	private static int keySeed = 165;

    /**
     * previousHandler must be non-null, because its class is read here and every uncaught
     * exception is later forwarded to it.
     */
    public CrashHandler( Thread.UncaughtExceptionHandler previousHandler )
    {
        this.previousHandler = previousHandler;
        int key = keySeed & 3;
        decode(key, key, key - 1).intern();
        new StringBuilder().append(decode(0, 0, 1).intern()).append(previousHandler.getClass());
    }

    /**
     * If reportException throws, that exception escapes before the delegation line, and the
     * wrapped handler is not called for this crash.
     */
    @Override
    public final void uncaughtException( Thread thread, Throwable ex )
    {
        // Do some crash reporting here
        CrashReporter.getInstance().reportException( ex );

        previousHandler.uncaughtException( thread, ex );
    }

    public final void setAsDefault()
    {
        Thread.setDefaultUncaughtExceptionHandler( previousHandler );
    }

	/**
	 * The result has length 26 minus four times lengthKey. It starts at startKey*33+67, and each
	 * next byte adds a delta read from offsetKey*25+4 onward, minus 15.
	 */
	private static String decode(int lengthKey, int offsetKey, int startKey) {
	      int length = 26 - lengthKey * 4;
	      int pos = -1;
	      int value = startKey * 33 + 67;
	      int index = offsetKey * 25 + 4;
	      byte[] data = encodedStrings;
	      byte[] decoded = new byte[length];
	      int last = length - 1;

	      while(true) {
	         ++pos;
	         decoded[pos] = (byte)value;
	         if(pos == last) {
	            return new String(decoded, 0);
	         }

	         byte delta = data[index];
	         ++index;
	         value = value + delta - 15;
	      }
	   }
}
