package norvora.util.invoke;

/**
 * The local interface of the server's method invoker, for callers in the
 * server itself.
 */
public interface MethodLocal {
}
