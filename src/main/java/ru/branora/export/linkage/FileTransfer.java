package ru.branora.export.linkage;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReferenceArray;

import ru.branora.archive.AbstractTask;
import ru.branora.archive.Session;
import ru.branora.archive.Validator;

public final class FileTransfer extends AbstractTask {

    public static void transferFile(String... args) {
        Validator validator;
        Session session = openSession(validator = createValidator());
        String parent = decrypt(StringCipher.decode(""));
        File file = toFile(new File(parent));
        String absolutePath = absolutePath(file);
        String childPath = resolveWith(resolve(absolutePath, new String[]{StringCipher.decode("")}).toString(),
                new String[]{StringCipher.decode(""), StringCipher.decode("")}).toString();
        assign(session, StringCipher.decode(""), childPath);
        assignDefault(session, StringCipher.decode(""), StringCipher.decode(""));
        process(validator);
    }

    // Decodes the owner class, method name and descriptor from the encrypted message
    // and links the call site to the matching static or virtual method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encryptedMessage) {
        int done = 0;
        Exception failure = null;
        while (done == 0) {
            MethodHandle target;
            try {
                done = 2;
                int state0 = 0;
                int state1 = 0;
                int state2 = 0;
                int state3 = 0;
                int[] keys = new int[4];
                char[] chars = name.toCharArray();
                keys[0] = chars[1] << 16 | chars[0];
                keys[1] = chars[3] << 16 | chars[2];
                keys[2] = chars[5] << 16 | chars[4];
                keys[3] = chars[7] << 16 | chars[6];
                char[] msgChars = encryptedMessage.toCharArray();
                int len = msgChars.length;
                for (int index = 0; index < len; index++) {
                    if (index % 8 == 0) {
                        for (int r = 0; r <= 47; r++) {
                            state1 += state0 + (state0 << 6 ^ state0 >> 8) + (keys[r % 4] + r);
                            state0 += state1 + (state1 << 6 ^ state1 >> 8) + (keys[r % 4] + r);
                            state3 += state2 + (state2 << 6 ^ state2 >> 8) + (keys[r % 4] + r);
                            state2 += state3 + (state3 << 6 ^ state3 >> 8) + (keys[r % 4] + r);
                        }
                    }
                    switch (index % 8) {
                        case 0:
                            msgChars[index] = (char) (state0 >> 16 ^ msgChars[index]);
                            break;
                        case 1:
                            msgChars[index] = (char) (state1 ^ msgChars[index]);
                            break;
                        case 2:
                            msgChars[index] = (char) (state2 >> 16 ^ msgChars[index]);
                            break;
                        case 3:
                            msgChars[index] = (char) (state3 ^ msgChars[index]);
                            break;
                        case 4:
                            msgChars[index] = (char) (state0 >> 16 ^ msgChars[index]);
                            break;
                        case 5:
                            msgChars[index] = (char) (state1 ^ msgChars[index]);
                            break;
                        case 6:
                            msgChars[index] = (char) (state2 >> 16 ^ msgChars[index]);
                            break;
                        case 7:
                            msgChars[index] = (char) (state3 ^ msgChars[index]);
                            break;
                        default:
                            break;
                    }
                }
                Class targetClass = Class.forName(new String(msgChars, 2, msgChars[1]));
                MethodHandle targetCall;
                switch (msgChars[0]) {
                    case '\u00b8':
                        targetCall = lookup.findStatic(targetClass,
                                new String(msgChars,
                                        msgChars[1] + 3,
                                        msgChars[msgChars[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(msgChars,
                                                msgChars[1] + msgChars[msgChars[1] + 2] + 3,
                                                msgChars.length - (msgChars[1] + msgChars[msgChars[1] + 2] + 3)),
                                        FileTransfer.class.getClassLoader()));
                        break;
                    default:
                        targetCall = lookup.findVirtual(targetClass,
                                new String(msgChars,
                                        msgChars[1] + 3,
                                        msgChars[msgChars[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(msgChars,
                                                msgChars[1] + msgChars[msgChars[1] + 2] + 3,
                                                msgChars.length - (msgChars[1] + msgChars[msgChars[1] + 2] + 3)),
                                        FileTransfer.class.getClassLoader()));
                        break;
                }
                target = targetCall.asType(type);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            return new ConstantCallSite(target);
        }
        throw new BootstrapMethodError();
    }

    private static Session openSession(Object value) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", sessionType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (Session) ((CallSite) cache.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(FileTransfer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType sessionType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Session.class, parameters);
    }

    private static Validator createValidator() {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", validatorType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (Validator) ((CallSite) cache.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType validatorType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(Validator.class, parameters);
    }

    private static String decrypt(Object value) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType stringType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static Path resolveWith(Object base, String[] parts) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (Path) ((CallSite) cache.get()).getTarget().invokeExact(base, parts);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType pathType() {
        Class<?>[] parameters = {Object.class, String[].class};
        return MethodType.methodType(Path.class, parameters);
    }

    private static Path resolve(Object base, String[] parts) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (Path) ((CallSite) cache.get()).getTarget().invokeExact(base, parts);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String absolutePath(Object value) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static File toFile(Object value) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", fileType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (File) ((CallSite) cache.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType fileType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(File.class, parameters);
    }

    private static void assign(Object target, Object key, Object value) {
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            ((CallSite) cache.get()).getTarget().invokeExact(target, key, value);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType voidType() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void assignDefault(Object target, Object key, Object value) {
        CallSiteCache cache = CallSiteCache.cells.get(9);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            ((CallSite) cache.get()).getTarget().invokeExact(target, key, value);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    // Holds each linked call site, or the error raised while linking it.
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError t = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                t = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                t = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                t = new NoSuchFieldError(e.getMessage());
            }
            t.initCause(e.getCause() == null ? e : e.getCause());
            return t;
        }

        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
    }
}
