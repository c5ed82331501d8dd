// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.logging;

/** Logs that print their lines to stderr. */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            @Override
            public void info(String msg, Object... args) {
                print("INFO", msg, args);
            }

            @Override
            public void warn(String msg, Object... args) {
                print("WARN", msg, args);
            }

            @Override
            public void error(String msg, Object... args) {
                print("ERROR", msg, args);
            }

            @Override
            public void error(String msg, Throwable t) {
                print("ERROR", msg, t);
            }

            @Override
            public void error(Throwable t) {
                print("ERROR", String.valueOf(t), t);
            }

            private void print(String level, String msg, Object... args) {
                msg = String.valueOf(msg);
                StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(" - ");
                int from = 0;
                int used = 0;
                for (int at; (at = msg.indexOf("{}", from)) >= 0 && used < args.length; from = at + 2) {
                    sb.append(msg, from, at).append(args[used++]);
                }
                sb.append(msg.substring(from));
                System.err.println(sb);
                if (args.length > used && args[args.length - 1] instanceof Throwable) {
                    ((Throwable) args[args.length - 1]).printStackTrace();
                }
            }
        };
    }
}
