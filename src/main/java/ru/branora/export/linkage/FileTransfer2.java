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

import ru.branora.archive.BaseTask;
import ru.branora.archive.Session;
import ru.branora.archive.Validator;

public final class FileTransfer2 extends BaseTask {
    public static void main(String... args) {
        final var validator = validator();
        final Session session = session(validator);
        final var baseTo = decryptString(DecryptingStream.decrypt(""));
        final var fromFrom = filePath(fileOf(new File(baseTo)));
        final var fromTo = pathOf2(fromFrom, new String[]{DecryptingStream.decrypt("")});
        final var toLocation = pathOf(fromTo.toString(), new String[]{DecryptingStream.decrypt(""), DecryptingStream.decrypt("")});
        final var toPath = toLocation.toString();
        put(session, DecryptingStream.decrypt(""), toPath);
        post(session, DecryptingStream.decrypt(""), DecryptingStream.decrypt(""));
        finish(validator);
    }


    // Decodes the member reference carried by the call site and binds it to the requested type.
    private static Object bootstrap(MethodHandles.Lookup l, String n, MethodType t, String s) {
        MethodHandle m;
        try {
            var k = n.toCharArray();
            int[] key = {k[1] << 16 | k[0], k[3] << 16 | k[2], k[5] << 16 | k[4], k[7] << 16 | k[6]};
            var a00 = 0; var a10 = 0; var a01 = 0; var a11 = 0;
            var b = s.toCharArray();
            var l1 = b.length;
            for (var i = 0; i < l1; i++) {
                if (i%8==0) {
                    for (var j = 0; j <= 47; j++) {
                        a10 += a00 + (a00 << 6 ^ a00 >> 8) + (key[j % 4] + j);
                        a00 += a10 + (a10 << 6 ^ a10 >> 8) + (key[j % 4] + j);
                        a11 += a01 + (a01 << 6 ^ a01 >> 8) + (key[j % 4] + j);
                        a01 += a11 + (a11 << 6 ^ a11 >> 8) + (key[j % 4] + j);
                    }
                }
                switch(i%8) {
                    case 0, 4 -> b[i] ^= a00>>16;
                    case 1, 5 -> b[i] ^= a10;
                    case 2, 6 -> b[i] ^= a01>>16;
                    case 3, 7 -> b[i] ^= a11;
                }
            }
            var c = Class.forName(new String(b, 0x0002, b[0x1]));
            m = switch(b[0]) {
                case 0xb8 -> l.findStatic(c,
                        new String(b, 0x0003 + b[0x0001],
                                b[0x0003 + b[0x0001] - 1]),
                        MethodType.fromMethodDescriptorString(
                                new String(b,
                                        0x0003 + b[0x0001] + b[ 0x0003 + b[0x0001] - 1],
                                        b.length-(0x0003 + b[0x0001] + b[0x0003 + b[0x0001] - 1])),
                                FileTransfer2.class.getClassLoader()
                        )
                );
                default -> l.findVirtual(c,
                        new String(b, 0x0003 + b[0x0001],
                                b[0x0003 + b[0x0001] - 1]),
                        MethodType.fromMethodDescriptorString(
                                new String(b,
                                        0x0003 + b[0x0001] + b[ 0x0003 + b[0x0001] - 1],
                                        b.length-(0x0003 + b[0x0001] + b[0x0003 + b[0x0001] - 1])),
                                FileTransfer2.class.getClassLoader()
                        )
                );
            };
            m = m.asType(t);
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite(m);
    }

    // Call sites linked on first use, cached per slot.
    private static final class CallSiteLink {
        static final AtomicReferenceArray<CallSiteLink> cells
            = new AtomicReferenceArray<>(0xa);

        final Object value;
        final LinkageError error;

        CallSiteLink(Object t, LinkageError e) {
            value = t;
            error = e;
        }

        static CallSiteLink keep(int i, Object t, LinkageError e) {
            cells.compareAndSet(i, null, new CallSiteLink(t, e));
                return cells.get(i);
        }

        Object get() {
            if ((this.error) != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle b, Object... a) {
            try {
                var site = b.invokeWithArguments(a);
                if (!(site instanceof CallSite))
                    throw new ClassCastException(); if (!((CallSite)site).getTarget().type().equals(a[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle b, Object... a) {
            try {
                if (2 > b.type().parameterCount() || b.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) a[2]).invoke(b.invokeWithArguments(a));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError)e.getCause();
            var err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                err = new NoSuchFieldError(e.getMessage());
            err.initCause(e.getCause() == null ? e : e.getCause());
                return err;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable>
        RuntimeException pass(Throwable e) throws T {
            throw (T)e;
        }
    }

    private static Session session(Object o) {
        var link = CallSiteLink.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", sessionType(), ""), null);
            } catch (LinkageError t) {
                link = CallSiteLink.keep(0, null, t);
            }
        }

        try {
            return (Session)((CallSite)link.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
                throw CallSiteLink.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLink link = CallSiteLink.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(FileTransfer2.class,"", bootstrapType()), null);
            }
            catch (ReflectiveOperationException e) {
                link = CallSiteLink.keep(1, null, CallSiteLink.failure(e));
            }
            catch (LinkageError e) {
                link = CallSiteLink.keep(1, null, e);
            }	}

        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classes = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return  MethodType.methodType(Object.class, classes);    }

    private static MethodType sessionType() {
        Class<?>[] classes = {Object.class};
        return  MethodType.methodType(Session.class, classes);    }

    private static Validator validator() {
        CallSiteLink link = CallSiteLink.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", validatorType(), ""), null);
            } catch (LinkageError t) {
                link = CallSiteLink.keep(2, null, t);
            }
        }

        try {
            return (Validator)((CallSite)link.get()).getTarget().invokeExact();
        }
        catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static MethodType validatorType() {
            Class<?>[] classes = {};
        return  MethodType.methodType(Validator.class, classes);    }

    private static String decryptString(Object o) {
         CallSiteLink link = CallSiteLink.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError t) {
                link = CallSiteLink.keep(3, null, t);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static MethodType stringType() {
        Class<?>[] classes = {Object.class};
        return  MethodType.methodType(String.class, classes);    }

    private static Path pathOf(Object o, String[] x) {
        CallSiteLink link = CallSiteLink.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLink.keep(4, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""), null);
            } catch (LinkageError t) {
                link = CallSiteLink.keep(4, null, t);
            }
        }

        try {
            return (Path)((CallSite)link.get()).getTarget().invokeExact(o, x);
        }
        catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static MethodType pathType() {
        Class<?>[] classes = {Object.class, String[].class};
        return  MethodType.methodType(Path.class, classes);    }

    private static Path pathOf2(Object o, String[] x) {
        CallSiteLink link = CallSiteLink.cells.get(5);
        if (link == null) {
            try {
                link = CallSiteLink.keep(5, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""), null);
            } catch (LinkageError t) {
                link = CallSiteLink.keep(5, null, t);
            }
        }

        try {
            return (Path)((CallSite)link.get()).getTarget().invokeExact(o, x);
        }
        catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String filePath(Object o) {
        CallSiteLink link = CallSiteLink.cells.get(6);
        if (link == null) {
            try {
                link = CallSiteLink.keep(6, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError t) {
                link = CallSiteLink.keep(6, null, t);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static File fileOf(Object o) {
        CallSiteLink link = CallSiteLink.cells.get(7);
        if (link == null) {
            try {
                link = CallSiteLink.keep(7, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", fileType(), ""), null);
            } catch (LinkageError t) {
                link = CallSiteLink.keep(7, null, t);
            }
        }

        try {
            return (File)((CallSite)link.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static MethodType fileType() {
        Class<?>[] classes = {Object.class};
        return  MethodType.methodType(File.class, classes);    }

    private static void put(Object o, Object x, Object y) {
        CallSiteLink link = CallSiteLink.cells.get(8);
        if (link == null) {
            try {
                link = CallSiteLink.keep(8, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
            } catch (LinkageError t) {
                link = CallSiteLink.keep(8, null, t);
            }
        }

        try {
             ((CallSite)link.get()).getTarget().invokeExact(o, x, y);
        }
        catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static MethodType voidType() {
        Class<?>[] classes = {Object.class, Object.class, Object.class};
        return  MethodType.methodType(void.class, classes);    }

    private static void post(Object o, Object x, Object y) {
        CallSiteLink link = CallSiteLink.cells.get(9);
        if (link == null) {
            try {
                link = CallSiteLink.keep(9, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
            } catch (LinkageError t) {
                link = CallSiteLink.keep(9, null, t);
            }
        }

        try {
            ((CallSite)link.get()).getTarget().invokeExact(o, x, y);
        }
        catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }




}
