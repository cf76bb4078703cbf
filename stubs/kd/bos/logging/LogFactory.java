/* Stand-in for the host platform: loggers, written to stderr when the system property host.log is true. */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message) {
                if (Boolean.getBoolean("host.log")) {
                    System.err.println("INFO " + type.getSimpleName() + " " + message);
                }
            }

            @Override
            public void info(String format, Object arg) {
                info(format.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg))));
            }
        };
    }
}
