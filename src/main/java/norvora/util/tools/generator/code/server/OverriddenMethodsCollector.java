package norvora.util.tools.generator.code.server;

/**
 * The generator's side of the check of overridden methods: the classes that it
 * flags are loaded through this class's class loader, so they go on the same
 * class path as the tools.
 */
public final class OverriddenMethodsCollector {
}
