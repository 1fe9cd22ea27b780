/*
 * Supplies Mixin's service hooks for a host. Classes are found with Class.forName through the
 * installed HostClassLoader, or else this class's own loader. getClassNode reads raw .class
 * resources from the host loader's parent and ignores runTransformers, so the bytes are
 * untransformed. transformerFactory() throws until Mixin has offered a factory through offer.
 * Class tracking forwards to HostClassLoader, and reports nothing as loaded when none is
 * installed. Messages at WARN or above also go to MixinHost.problem, and stderr prints messages
 * only up to the standin.host.mixinLogLevel threshold.
 */
package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

/** Mixin service of the stand-in host (registered in META-INF/services/org.spongepowered.asm.service.IMixinService). */
public class StandInMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, IClassTracker {
    private volatile IMixinTransformerFactory transformerFactory;

    /** The loader classes are loaded through: the host loader when installed, else the one that loaded this class. */
    static ClassLoader loader() {
        HostClassLoader host = HostClassLoader.get();
        return host != null ? host : StandInMixinService.class.getClassLoader();
    }

    IMixinTransformerFactory transformerFactory() {
        if (transformerFactory == null) throw new IllegalStateException("Mixin did not offer a transformer factory");
        return transformerFactory;
    }

    @Override
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory) transformerFactory = (IMixinTransformerFactory) internal;
        super.offer(internal);
    }

    @Override public String getName() { return "StandInHost"; }
    @Override public boolean isValid() { return true; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return this; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return Collections.emptyList(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    @Override public InputStream getResourceAsStream(String name) { return loader().getResourceAsStream(name); }
    @Override protected ILogger createLogger(String name) { return new StderrLogger(name); }

    // IClassProvider
    @Deprecated @Override public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, false, loader()); }
    @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, loader()); }
    @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException {
        return Class.forName(name, init, StandInMixinService.class.getClassLoader());
    }

    // IClassBytecodeProvider: untransformed bytes from the class path
    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true, 0); }
    @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }
    @Override public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        ClassLoader cl = loader();
        ClassLoader parent = cl instanceof HostClassLoader ? cl.getParent() : cl;
        try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, readerFlags);
            return node;
        }
    }

    // IClassTracker
    @Override public void registerInvalidClass(String name) {
        if (HostClassLoader.get() != null) HostClassLoader.get().registerInvalidClass(name);
    }
    @Override public boolean isClassLoaded(String name) { return HostClassLoader.get() != null && HostClassLoader.get().isLoaded(name); }
    @Override public String getClassRestrictions(String name) { return ""; }

    /** Prints WARN and above (threshold: -Dstandin.host.mixinLogLevel=INFO|DEBUG|...) to stderr, never stdout. */
    static final class StderrLogger extends LoggerAdapterAbstract {
        private static final Level THRESHOLD = Level.valueOf(System.getProperty("standin.host.mixinLogLevel", "WARN").toUpperCase());

        StderrLogger(String name) { super(name); }

        @Override public String getType() { return "StandInHost stderr logger"; }
        @Override public void catching(Level level, Throwable t) { log(level, "Catching " + t, t); }
        @Override public <T extends Throwable> T throwing(T t) { log(Level.WARN, "Throwing " + t, t); return t; }
        @Override public void log(Level level, String message, Object... params) {
            FormattedMessage m = new FormattedMessage(message, params);
            log(level, m.getMessage(), m.getThrowable());
        }
        @Override public void log(Level level, String message, Throwable t) {
            boolean severe = level == Level.ERROR || level == Level.FATAL;
            if (level.ordinal() <= Level.WARN.ordinal()) MixinHost.problem(level + " (" + getId() + ") " + message + (t == null ? "" : " (" + t + ")"));
            if (level.ordinal() > THRESHOLD.ordinal()) return;
            synchronized (System.err) {
                System.err.println("[mixin/" + level + "] (" + getId() + ") " + message + (t != null && !severe ? " (" + t + ")" : ""));
                if (t != null && severe) t.printStackTrace(System.err);
            }
        }
    }
}
