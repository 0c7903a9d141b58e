// Stand-in for the Mixin library, as far as mods here use it: reads a mixins config and its refmap,
// reads each mixin's (class-retention) annotations from its class file,
// and applies each @Inject(at = @At("RETURN")) by a runtime subclass of the target (ByteBuddy); the
// handler runs on an instance of the mixin bound to the target object (@Shadow fields copied from
// it, @Shadow abstract methods calling it).
package com.nordelor.stubs.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.annotation.AnnotationDescription;
import net.bytebuddy.description.field.FieldDescription;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.ClassFileLocator;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.MethodCall;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.SuperCall;
import net.bytebuddy.implementation.bind.annotation.This;
import net.bytebuddy.matcher.ElementMatchers;
import net.bytebuddy.pool.TypePool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class MixinApplier {
    private static final Logger LOG = LogManager.getLogger("mixin");
    private final Map<Class<?>, Map<Method, List<Handler>>> injects = new HashMap<>();
    private final Map<Class<?>, Class<?>> patched = new HashMap<>();

    /** Reads a mixins config (package, mixins/server lists, refmap) and records its injections. */
    void apply(ClassLoader loader, String config) throws Exception {
        JsonObject cfg = FabricHost.read(loader.getResource(config));
        String pkg = cfg.get("package").getAsString();
        URL refUrl = cfg.has("refmap") ? loader.getResource(cfg.get("refmap").getAsString()) : null;
        JsonObject mappings = refUrl == null ? new JsonObject() : FabricHost.read(refUrl).getAsJsonObject("mappings");
        TypePool pool = TypePool.Default.of(ClassFileLocator.ForClassLoader.of(loader));
        for (String list : List.of("mixins", "server")) {
            if (!cfg.has(list)) continue;
            for (JsonElement name : cfg.getAsJsonArray(list)) {
                String cls = pkg + "." + name.getAsString();
                addMixin(loader.loadClass(cls), pool.describe(cls).resolve(), mappings.getAsJsonObject(cls.replace('.', '/')));
            }
        }
    }

    /** The mixin annotations are class-retention: read from the class file (td), used on the class (mixin). */
    private void addMixin(Class<?> mixin, TypeDescription td, JsonObject refs) throws Exception {
        TypeDescription[] targets = td.getDeclaredAnnotations().ofType(Mixin.class).getValue("value").resolve(TypeDescription[].class);
        // Only the first class in @Mixin is used here, while Mixin applies the mixin to every
        // listed target.
        Class<?> target = Class.forName(targets[0].getName(), false, mixin.getClassLoader());
        DynamicType.Builder<?> b = new ByteBuddy().subclass(mixin).defineField("mixinTarget", target, Visibility.PUBLIC);
        List<Field[]> shadows = new ArrayList<>();
        for (FieldDescription f : td.getDeclaredFields()) {
            if (!f.getDeclaredAnnotations().isAnnotationPresent(Shadow.class)) continue;
            Field[] pair = {mixin.getDeclaredField(f.getName()), target.getDeclaredField(f.getName())};
            pair[0].setAccessible(true);
            pair[1].setAccessible(true);
            shadows.add(pair);
        }
        for (MethodDescription.InDefinedShape md : td.getDeclaredMethods()) {
            if (md.getDeclaredAnnotations().isAnnotationPresent(Shadow.class) && md.isAbstract()) {
                b = b.method(ElementMatchers.named(md.getName()).and(ElementMatchers.hasDescriptor(md.getDescriptor())))
                        .intercept(MethodCall.invoke(find(target, md.getName() + md.getDescriptor())).onField("mixinTarget").withAllArguments());
            }
        }
        Class<?> bound = load(b, mixin); // a concrete mixin whose @Shadow methods call the bound target's
        for (MethodDescription.InDefinedShape md : td.getDeclaredMethods()) {
            AnnotationDescription.Loadable<Inject> ann = md.getDeclaredAnnotations().ofType(Inject.class);
            if (ann == null) continue;
            Inject inj = ann.load();
            for (String ref : inj.method()) {
                String mapped = refs != null && refs.has(ref) ? refs.get(ref).getAsString() : ref;
                Method m = find(target, mapped);
                String at = inj.at()[0].value();
                if (m == null) {
                    LOG.error("@Inject(method = \"{}\") in {}: no target found in {}", ref, mixin.getName(), target.getName());
                } else if (!at.equals("RETURN")) {
                    LOG.error("@At(\"{}\") in {} is not supported", at, mixin.getName());
                } else {
                    Method h = find(mixin, md.getName() + md.getDescriptor());
                    h.setAccessible(true);
                    injects.computeIfAbsent(target, k -> new HashMap<>()).computeIfAbsent(m, k -> new ArrayList<>())
                            .add(new Handler(h, bound, shadows));
                }
            }
        }
    }

    /** "Lowner;name(desc)ret", "name(desc)ret" or "name" → the method of type it names. */
    private static Method find(Class<?> type, String ref) {
        String s = ref.startsWith("L") && ref.contains(";") ? ref.substring(ref.indexOf(';') + 1) : ref;
        int paren = s.indexOf('(');
        String name = paren < 0 ? s : s.substring(0, paren);
        String desc = paren < 0 ? null : s.substring(paren);
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name)
                    && (desc == null || desc.equals(new MethodDescription.ForLoadedMethod(m).getDescriptor()))) return m;
        }
        return null;
    }

    private static Class<?> load(DynamicType.Builder<?> b, Class<?> neighbour) throws IllegalAccessException {
        return b.make().load(neighbour.getClassLoader(), ClassLoadingStrategy.UsingLookup.of(
                MethodHandles.privateLookupIn(neighbour, MethodHandles.lookup()))).getLoaded();
    }

    /** A new object of type, or of its patched subclass when mixins inject into it. */
    public synchronized <T> T create(Class<T> type, Object... args) throws Exception {
        Class<?> cls = patched.get(type);
        if (cls == null) {
            cls = type;
            if (injects.containsKey(type)) {
                DynamicType.Builder<?> b = new ByteBuddy().subclass(type);
                for (Map.Entry<Method, List<Handler>> e : injects.get(type).entrySet()) {
                    b = b.method(ElementMatchers.is(e.getKey())).intercept(MethodDelegation.to(new Interceptor(e.getValue())));
                }
                cls = load(b, type);
            }
            patched.put(type, cls);
        }
        for (Constructor<?> c : cls.getConstructors()) {
            if (c.getParameterCount() == args.length) return type.cast(c.newInstance(args));
        }
        throw new NoSuchMethodException(type.getName() + " constructor with " + args.length + " arguments");
    }

    /** Runs the target method, then each handler at its return. */
    public static final class Interceptor {
        private final List<Handler> handlers;

        Interceptor(List<Handler> handlers) { this.handlers = handlers; }

        @RuntimeType
        public Object intercept(@This Object self, @AllArguments Object[] args, @Origin Method m,
                                @SuperCall Callable<Object> original) throws Exception {
            Object ret = original.call();
            for (Handler h : handlers) ret = h.atReturn(self, args, ret, m);
            return ret;
        }
    }

    private record Handler(Method method, Class<?> bound, List<Field[]> shadows) {
        Object atReturn(Object self, Object[] args, Object ret, Method m) throws Exception {
            // Each call gets a fresh mixin instance with the @Shadow fields copied in, so writes
            // to those fields never reach the target, unlike Mixin, where the handler runs on the
            // target object itself.
            Object mix = bound.getConstructor().newInstance();
            bound.getField("mixinTarget").set(mix, self);
            for (Field[] f : shadows) f[0].set(mix, f[1].get(self));
            // The @Inject cancellable flag is ignored, and both kinds of callback are built as
            // non-cancellable.
            CallbackInfo ci = m.getReturnType() == void.class
                    ? new CallbackInfo(m.getName(), false) : new CallbackInfoReturnable<>(m.getName(), false, ret);
            Object[] full = Arrays.copyOf(args, args.length + 1);
            full[args.length] = ci;
            try {
                method.invoke(mix, full);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ex ? ex : new RuntimeException(e.getCause());
            }
            return ci instanceof CallbackInfoReturnable<?> cir ? cir.getReturnValue() : ret;
        }
    }
}
