/* Stand-in for the host platform: a tracing span; nothing is traced here. */
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    @Override
    public void close() {
    }
}
