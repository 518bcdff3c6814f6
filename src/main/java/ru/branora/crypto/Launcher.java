package ru.branora.crypto;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import ru.branora.archive.AbstractTask;

public final class Launcher extends AbstractTask {

    public static void run(String... args) {
        var validator = currentValidator();
        var session = asSession(validator);

        String fileName = toText(Literals.decode(""));

        var f = toFile(new File(fileName));
        var path = resolveAgainst(toStringOf(f), new String[]{Literals.decode("")}).toString();
        // Если путь не существует, используется исходное значение
        if (!exists(resolve(path, new String[0]).toFile())) {
            path = fileName;
        }

        var file = resolveWith(path, new String[]{Literals.decode(""), Literals.decode("")}).toString();
        configure(session, Literals.decode(""), file);
        configureAgain(session, Literals.decode(""), Literals.decode(""));
        start(validator);
    }

    // Метод bootstrap для отложенной lookup-резолюции
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type, String payload) {
        Exception ex = null;
        CallSite site = null;
        try {
            int k0 = 0;
            int k1 = 0;
            int k2 = 0;
            int k3 = 0;
            // Ключ берётся из первых восьми символов имени
            int[] key = new int[4];
            char[] keyChars = name.toCharArray();
            key[0] = keyChars[1] << 16 | keyChars[0];
            key[1] = keyChars[3] << 16 | keyChars[2];
            key[2] = keyChars[5] << 16 | keyChars[4];
            key[3] = keyChars[7] << 16 | keyChars[6];
            char[] data = payload.toCharArray();
            int length = data.length;
            for (int ki = 0; ki < length; ki++) {
                if (ki % 8 == 0) {
                    for (int i = 0; i <= 47; i++) {
                        k1 += k0 + (k0 << 6 ^ k0 >> 8) + (key[i % 4] + i);
                        k0 += k1 + (k1 << 6 ^ k1 >> 8) + (key[i % 4] + i);
                        k3 += k2 + (k2 << 6 ^ k2 >> 8) + (key[i % 4] + i);
                        k2 += k3 + (k3 << 6 ^ k3 >> 8) + (key[i % 4] + i);
                    }
                }
                switch (ki % 8) {
                    case 0:
                        data[ki] = (char) (k0 >> 16 ^ data[ki]);
                        break;
                    case 1:
                        data[ki] = (char) (k1 ^ data[ki]);
                        break;
                    case 2:
                        data[ki] = (char) (k2 >> 16 ^ data[ki]);
                        break;
                    case 3:
                        data[ki] = (char) (k3 ^ data[ki]);
                        break;
                    case 4:
                        data[ki] = (char) (k0 >> 16 ^ data[ki]);
                        break;
                    case 5:
                        data[ki] = (char) (k1 ^ data[ki]);
                        break;
                    case 6:
                        data[ki] = (char) (k2 >> 16 ^ data[ki]);
                        break;
                    case 7:
                        data[ki] = (char) (k3 ^ data[ki]);
                        break;
                    default:
                        break;
                }
            }
            Class<?> clazz = Class.forName(new String(data, 2, data[1]));
            MethodHandle mh;
            switch (data[0]) {
                case '\u00b8':
                    mh = caller.findStatic(clazz,
                            new String(data, data[1] + 3, data[data[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                    new String(data,
                                            data[1] + data[data[1] + 2] + 3,
                                            data.length - (data[1] + data[data[1] + 2] + 3)),
                                    Launcher.class.getClassLoader()));
                    break;
                default:
                    mh = caller.findVirtual(clazz,
                            new String(data, data[1] + 3, data[data[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                    new String(data,
                                            data[1] + data[data[1] + 2] + 3,
                                            data.length - (data[1] + data[data[1] + 2] + 3)),
                                    Launcher.class.getClassLoader()));
                    break;
            }
            site = new ConstantCallSite(mh.asType(type));
        } catch (Exception caught) {
            ex = caught;
        }
        if (ex == null) {
            return site;
        }
        throw new BootstrapMethodError();
    }

    private static ru.branora.archive.Session asSession(java.lang.Object obj) {
        Linkage cell = Linkage.cells.get(0x0);
        if (cell == null) {
            try {
                cell = Linkage.keep(0x0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", sessionType(), ""),
                        null);
            } catch (LinkageError err) {
                cell = Linkage.keep(0x0, null, err);
            }
        }
        try {
            return (ru.branora.archive.Session) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(obj);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    // Дескриптор метода bootstrap
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(0x1);
        if (cell == null) {
            try {
                cell = Linkage.keep(0x1,
                        MethodHandles.lookup().findStatic(Launcher.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException err) {
                cell = Linkage.keep(0x1, null, Linkage.failure(err));
            } catch (LinkageError err) {
                cell = Linkage.keep(0x1, null, err);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }

    // Тип bootstrap: (MethodHandles.Lookup, String, MethodType, String) -> Object
    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType.methodType(
                java.lang.Object.class,
                new java.lang.Class[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class});
    }

    private static java.lang.invoke.MethodType sessionType() {
        return java.lang.invoke.MethodType.methodType(
                ru.branora.archive.Session.class,
                new java.lang.Class[]{java.lang.Object.class});
    }

    private static ru.branora.archive.Validator currentValidator() {
        Linkage cell = Linkage.cells.get(0x2);
        if (cell == null) {
            try {
                cell = Linkage.keep(0x2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", validatorType(), ""),
                        null);
            } catch (LinkageError err) {
                cell = Linkage.keep(0x2, null, err);
            }
        }
        try {
            return (ru.branora.archive.Validator) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact();
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType validatorType() {
        return java.lang.invoke.MethodType.methodType(
                ru.branora.archive.Validator.class,
                new java.lang.Class[]{});
    }

    private static java.lang.String toText(java.lang.Object obj) {
        Linkage cell = Linkage.cells.get(0x3);
        if (cell == null) {
            try {
                cell = Linkage.keep(0x3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""),
                        null);
            } catch (LinkageError err) {
                cell = Linkage.keep(0x3, null, err);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(obj);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType textType() {
        return java.lang.invoke.MethodType.methodType(
                java.lang.String.class,
                new java.lang.Class[]{java.lang.Object.class});
    }

    private static boolean exists(java.lang.Object obj) {
        Linkage cell = Linkage.cells.get(0x4);
        if (cell == null) {
            try {
                cell = Linkage.keep(0x4,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""),
                        null);
            } catch (LinkageError err) {
                cell = Linkage.keep(0x4, null, err);
            }
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(obj);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType booleanType() {
        return java.lang.invoke.MethodType.methodType(
                java.lang.Boolean.TYPE,
                new java.lang.Class[]{java.lang.Object.class});
    }

    private static java.nio.file.Path resolve(java.lang.Object obj, java.lang.String[] parts) {
        Linkage cell = Linkage.cells.get(0x5);
        if (cell == null) {
            try {
                cell = Linkage.keep(0x5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""),
                        null);
            } catch (LinkageError err) {
                cell = Linkage.keep(0x5, null, err);
            }
        }
        try {
            return (java.nio.file.Path) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(obj, parts);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType pathType() {
        return java.lang.invoke.MethodType.methodType(
                java.nio.file.Path.class,
                new java.lang.Class[]{java.lang.Object.class, java.lang.String[].class});
    }

    private static java.nio.file.Path resolveAgainst(java.lang.Object obj, java.lang.String[] parts) {
        Linkage cell = Linkage.cells.get(0x6);
        if (cell == null) {
            try {
                cell = Linkage.keep(0x6,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""),
                        null);
            } catch (LinkageError err) {
                cell = Linkage.keep(0x6, null, err);
            }
        }
        try {
            return (java.nio.file.Path) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(obj, parts);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static java.lang.String toStringOf(java.lang.Object obj) {
        Linkage cell = Linkage.cells.get(0x7);
        if (cell == null) {
            try {
                cell = Linkage.keep(0x7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""),
                        null);
            } catch (LinkageError err) {
                cell = Linkage.keep(0x7, null, err);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(obj);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static java.io.File toFile(java.lang.Object obj) {
        Linkage cell = Linkage.cells.get(0x8);
        if (cell == null) {
            try {
                cell = Linkage.keep(0x8,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fileType(), ""),
                        null);
            } catch (LinkageError err) {
                cell = Linkage.keep(0x8, null, err);
            }
        }
        try {
            return (java.io.File) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(obj);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType fileType() {
        return java.lang.invoke.MethodType.methodType(
                java.io.File.class,
                new java.lang.Class[]{java.lang.Object.class});
    }

    private static java.nio.file.Path resolveWith(java.lang.Object obj, java.lang.String[] parts) {
        Linkage cell = Linkage.cells.get(0x9);
        if (cell == null) {
            try {
                cell = Linkage.keep(0x9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""),
                        null);
            } catch (LinkageError err) {
                cell = Linkage.keep(0x9, null, err);
            }
        }
        try {
            return (java.nio.file.Path) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(obj, parts);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static void configure(java.lang.Object obj, java.lang.Object obj2, java.lang.Object obj3) {
        Linkage cell = Linkage.cells.get(0xa);
        if (cell == null) {
            try {
                cell = Linkage.keep(0xa,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""),
                        null);
            } catch (LinkageError err) {
                cell = Linkage.keep(0xa, null, err);
            }
        }
        try {
            ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(obj, obj2, obj3);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType voidType() {
        return java.lang.invoke.MethodType.methodType(
                void.class,
                new java.lang.Class[]{java.lang.Object.class, java.lang.Object.class, java.lang.Object.class});
    }

    private static void configureAgain(java.lang.Object obj, java.lang.Object obj2, java.lang.Object obj3) {
        Linkage cell = Linkage.cells.get(0xb);
        if (cell == null) {
            try {
                cell = Linkage.keep(0xb,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""),
                        null);
            } catch (LinkageError err) {
                cell = Linkage.keep(0xb, null, err);
            }
        }
        try {
            ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(obj, obj2, obj3);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static final class Linkage {

        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(0xc);

        final java.lang.Object value;
        final java.lang.LinkageError error;

        Linkage(java.lang.Object o, java.lang.LinkageError err) {
            value = o;
            error = err;
        }

        static Linkage keep(int idx, java.lang.Object o, java.lang.LinkageError err) {
            cells.compareAndSet(idx, null, new Linkage(o, err));
            return cells.get(idx);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle mh, java.lang.Object... args) {
            try {
                java.lang.Object o = mh.invokeWithArguments(args);
                if (!(o instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) o).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return o;
            } catch (java.lang.Error err) {
                throw err;
            } catch (java.lang.Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle mh, java.lang.Object... args) {
            try {
                if (mh.type().parameterCount() < 2
                        || mh.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                java.lang.Object o = mh.invokeWithArguments(args);
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(o);
            } catch (java.lang.Error err) {
                throw err;
            } catch (java.lang.Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException orig) {
            // Возвращаем аналогичную LinkageError
            if (orig.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) orig.getCause();
            }
            java.lang.LinkageError possible = new java.lang.IncompatibleClassChangeError(orig.getMessage());
            if (orig instanceof java.lang.IllegalAccessException) {
                possible = new java.lang.IllegalAccessError(orig.getMessage());
            }
            if (orig instanceof java.lang.NoSuchMethodException) {
                possible = new java.lang.NoSuchMethodError(orig.getMessage());
            }
            if (orig instanceof java.lang.NoSuchFieldException) {
                possible = new java.lang.NoSuchFieldError(orig.getMessage());
            }
            possible.initCause(orig.getCause() != null ? orig.getCause()
                    : orig);
            return possible;
        }

        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable t) throws T {
            throw (T) t;
        }
    }


}
