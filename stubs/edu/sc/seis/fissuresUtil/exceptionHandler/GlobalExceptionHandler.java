// Stand-in for the exception handler of the fissuresUtil library: logs the message and the
// stack trace at error level.
package edu.sc.seis.fissuresUtil.exceptionHandler;

import org.apache.log4j.Logger;

public class GlobalExceptionHandler {

    public static void handle(Throwable thrown) {
        handle(thrown.toString(), thrown);
    }

    public static void handle(String message, Throwable thrown) {
        logger.error(message, thrown);
    }

    static Logger logger = Logger.getLogger(GlobalExceptionHandler.class);
}
