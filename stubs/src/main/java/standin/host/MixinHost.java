package standin.host;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Boots Mixin lazily (on the first class {@link HostClassLoader} defines), registers the mixin configs named by every
 * {@code fabric.mod.json} on the class path and transforms classes. {@link #audit()} force-loads all mixin targets.
 */
public final class MixinHost {
    private static final List<String> PROBLEMS = Collections.synchronizedList(new ArrayList<>());
    private static volatile IMixinTransformer transformer;
    private static boolean booting;
    private static Error bootFailure;

    private MixinHost() {
    }

    static byte[] transform(String name, byte[] bytes) {
        IMixinTransformer t = transformer != null ? transformer : boot();
        return t == null ? bytes : t.transformClassBytes(name, name, bytes); // null while booting (re-entrant load)
    }

    private static synchronized IMixinTransformer boot() {
        if (bootFailure != null) throw bootFailure;
        if (booting || transformer != null) return transformer;
        booting = true;
        try {
            MixinBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            for (String config : configsFromModJsons()) Mixins.addConfiguration(config);
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            return transformer = ((StandInMixinService) MixinService.getService()).transformerFactory().createTransformer();
        } catch (Throwable t) {
            bootFailure = new LinkageError("Mixin boot failed", t);
            System.err.println("[standin.host] Mixin boot failed:");
            t.printStackTrace(System.err);
            throw bootFailure;
        } finally {
            booting = false;
        }
    }

    /** Mixin config names from the "mixins" arrays of all fabric.mod.json resources (client or common entries). */
    static Set<String> configsFromModJsons() throws Exception {
        Set<String> configs = new LinkedHashSet<>();
        ClassLoader cl = HostClassLoader.get() != null ? HostClassLoader.get() : MixinHost.class.getClassLoader();
        Enumeration<URL> urls = cl.getResources("fabric.mod.json");
        Pattern array = Pattern.compile("\"mixins\"\\s*:\\s*\\[(.*?)]", Pattern.DOTALL);
        Pattern item = Pattern.compile("\\{(.*?)}|\"([^\"]*)\"", Pattern.DOTALL);
        Pattern config = Pattern.compile("\"config\"\\s*:\\s*\"([^\"]*)\"");
        Pattern env = Pattern.compile("\"environment\"\\s*:\\s*\"([^\"]*)\"");
        while (urls.hasMoreElements()) {
            String json;
            try (InputStream in = urls.nextElement().openStream()) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher a = array.matcher(json);
            if (!a.find()) continue;
            Matcher i = item.matcher(a.group(1));
            while (i.find()) {
                if (i.group(2) != null) {
                    configs.add(i.group(2));
                    continue;
                }
                Matcher c = config.matcher(i.group(1));
                Matcher e = env.matcher(i.group(1));
                if (c.find() && !(e.find() && e.group(1).equals("server"))) configs.add(c.group(1));
            }
        }
        return configs;
    }

    static void problem(String message) {
        PROBLEMS.add(message);
    }

    /**
     * Force-loads (and so transforms) every class targeted by a registered mixin, then returns every WARN/ERROR/FATAL
     * message Mixin logged since boot, each starting with its level (empty list: all mixins applied cleanly).
     * They were also printed to stderr as they happened.
     * Call once the mod's classes are reachable, through the host loader.
     */
    public static List<String> audit() {
        if (HostClassLoader.get() == null) {
            return List.of("Mixin host inactive: start the JVM with -Djava.system.class.loader=standin.host.HostClassLoader");
        }
        boot();
        try {
            MixinEnvironment.getCurrentEnvironment().audit();
        } catch (Throwable t) {
            problem("FATAL (standin.host) audit failed: " + t);
            System.err.println("[standin.host] Mixin audit failed:");
            t.printStackTrace(System.err);
        }
        synchronized (PROBLEMS) {
            return new ArrayList<>(PROBLEMS);
        }
    }
}
