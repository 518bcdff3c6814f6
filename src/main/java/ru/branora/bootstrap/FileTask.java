package ru.branora.bootstrap;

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

public final class FileTask extends BaseTask {
    public static void process(String... arguments) {
        var validator = validator();
        var session = toSession(validator);
        var fileName = toText(Strings.decode(""));
        var file = toFile(new File(fileName));
        var absoluteFilePath = absolutePath(file);
        {
            var resolvePath = resolvePath(absoluteFilePath, new String[]{Strings.decode("")});
            {
                var pathString = resolvePath.toString();
                {
                    var filePath = joinPath(pathString, new String[]{Strings.decode(""), Strings.decode("")});
                    {
                        var filePathString = filePath.toString();
                        store(session, Strings.decode(""), filePathString);
                        verify(session, Strings.decode(""), Strings.decode(""));
                    }
                }
            }
        }
        run(validator);
    }

    // Decodes the method reference held in data, keyed by name, and links it as a constant call site.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
        try {
            int[] seed = new int[4];
            {
                char[] nameChars = name.toCharArray();
                seed[0] = nameChars[1] << 16 | nameChars[0];
                seed[1] = nameChars[3] << 16 | nameChars[2];
                seed[2] = nameChars[5] << 16 | nameChars[4];
                seed[3] = nameChars[7] << 16 | nameChars[6];
            }
            char[] chars = data.toCharArray();
            {
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                for (int i = 0, l = chars.length;
                     i < l; ++i) {
                    // The key stream is remixed every eight characters.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; ++j) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (seed[j % 4] + j);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (seed[j % 4] + j);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (seed[j % 4] + j);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (seed[j % 4] + j);
                        }
                    }
                    switch (i % 8) {
                        case 0: {
                            chars[i] ^= mixA >> 16;
                            break;
                        }
                        case 1: {
                            chars[i] ^= mixB;
                            break;
                        }
                        case 2: {
                            chars[i] ^= mixC >> 16;
                            break;
                        }
                        case 3: {
                            chars[i] ^= mixD;
                            break;
                        }
                        case 4: {
                            chars[i] ^= mixA >> 16;
                            break;
                        }
                        case 5: {
                            chars[i] ^= mixB;
                            break;
                        }
                        case 6: {
                            chars[i] ^= mixC >> 16;
                            break;
                        }
                        case 7: {
                            chars[i] ^= mixD;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
            {
                Class<?> clazz = Class.forName(
                        new String(chars, 2, chars[1])
                );
                MethodHandle methodHandle;
                {
                    MethodType methodType = MethodType.fromMethodDescriptorString(
                            new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                            FileTask.class.getClassLoader()
                    );
                    // The first character holds the invocation opcode; 0xB8 is invokestatic.
                    switch (chars[0]) {
                        case '\u00b8': {
                            methodHandle = lookup.findStatic(
                                    clazz,
                                    new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                    methodType
                            );
                            break;
                        }
                        default: {
                            methodHandle = lookup.findVirtual(
                                    clazz,
                                    new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                    methodType
                            );
                            break;
                        }
                    }
                }
                return new ConstantCallSite(
                        methodHandle.asType(type)
                );
            }
        } catch (Exception ex) {
            throw new BootstrapMethodError();
        }
    }

    private static Session toSession(Object object) {
        Linkage linkage = Linkage.cells.get(0);
        if (
                linkage == null
        ) {
            try {
                linkage = Linkage.keep(
                        0,
                        Linkage.callSite(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                sessionType(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError ex) {
                linkage = Linkage.keep(
                        0,
                        null,
                        ex
                );
            }
        }
        try {
            {
                return (Session) ((CallSite) linkage.get()).getTarget().invokeExact((Object) object);
            }
        } catch (Throwable exception) {
            throw Linkage.pass(exception);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (
                linkage == null
        ) {
            try {
                linkage = Linkage.keep(
                        1,
                        MethodHandles.lookup()
                                .findStatic(
                                        FileTask.class,
                                        "",
                                        bootstrapType()
                                ),
                        null
                );
            } catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(
                        1,
                        null,
                        Linkage.failure(ex)
                );
            } catch (LinkageError ex) {
                linkage = Linkage.keep(
                        1,
                        null,
                        ex
                );
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class,
                new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class}
        );
    }

    private static MethodType sessionType() {
        return MethodType.methodType(
                Session.class,
                new Class[]{Object.class}
        );
    }

    private static Validator validator() {
        Linkage linkage = Linkage.cells.get(2);
        if (
                linkage == null
        ) {
            try {
                linkage = Linkage.keep(
                        2,
                        Linkage.callSite(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                validatorType(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError ex) {
                linkage = Linkage.keep(
                        2,
                        null,
                        ex
                );
            }
        }
        try {
            {
                return (Validator) ((CallSite) linkage.get()).getTarget().invokeExact();
            }
        } catch (Throwable exception) {
            throw Linkage.pass(exception);
        }
    }

    private static MethodType validatorType() {
        return MethodType.methodType(
                Validator.class,
                new Class[]{}
        );
    }

    private static String toText(Object object) {
        Linkage linkage = Linkage.cells.get(3);
        if (
                linkage == null
        ) {
            try {
                linkage = Linkage.keep(
                        3,
                        Linkage.callSite(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                textType(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError ex) {
                linkage = Linkage.keep(
                        3,
                        null,
                        ex
                );
            }
        }
        try {
            {
                return (String) ((CallSite) linkage.get()).getTarget().invokeExact((Object) object);
            }
        } catch (Throwable exception) {
            throw Linkage.pass(exception);
        }
    }

    private static MethodType textType() {
        return MethodType.methodType(
                String.class,
                new Class[]{Object.class}
        );
    }

    private static Path joinPath(Object object, String[] strings) {
        Linkage linkage = Linkage.cells.get(4);
        if (
                linkage == null
        ) {
            try {
                linkage = Linkage.keep(
                        4,
                        Linkage.callSite(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                pathType(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError ex) {
                linkage = Linkage.keep(
                        4,
                        null,
                        ex
                );
            }
        }
        try {
            {
                return (Path) ((CallSite) linkage.get()).getTarget().invokeExact(object, strings);
            }
        } catch (Throwable exception) {
            throw Linkage.pass(exception);
        }
    }

    private static MethodType pathType() {
        return MethodType.methodType(
                Path.class,
                new Class[]{Object.class, String[].class}
        );
    }

    private static Path resolvePath(Object object, String[] strings) {
        Linkage linkage = Linkage.cells.get(5);
        if (
                linkage == null
        ) {
            try {
                linkage = Linkage.keep(
                        5,
                        Linkage.callSite(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                pathType(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError ex) {
                linkage = Linkage.keep(
                        5,
                        null,
                        ex
                );
            }
        }
        try {
            {
                return (Path) ((CallSite) linkage.get()).getTarget().invokeExact(object, strings);
            }
        } catch (Throwable exception) {
            throw Linkage.pass(exception);
        }
    }

    private static String absolutePath(Object object) {
        Linkage linkage = Linkage.cells.get(6);
        if (
                linkage == null
        ) {
            try {
                linkage = Linkage.keep(
                        6,
                        Linkage.callSite(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                textType(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError ex) {
                linkage = Linkage.keep(
                        6,
                        null,
                        ex
                );
            }
        }
        try {
            {
                return (String) ((CallSite) linkage.get()).getTarget().invokeExact((Object) object);
            }
        } catch (Throwable exception) {
            throw Linkage.pass(exception);
        }
    }

    private static File toFile(Object object) {
        Linkage linkage = Linkage.cells.get(7);
        if (
                linkage == null
        ) {
            try {
                linkage = Linkage.keep(
                        7,
                        Linkage.callSite(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                fileType(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError ex) {
                linkage = Linkage.keep(
                        7,
                        null,
                        ex
                );
            }
        }
        try {
            {
                return (File) ((CallSite) linkage.get()).getTarget().invokeExact((Object) object);
            }
        } catch (Throwable exception) {
            throw Linkage.pass(exception);
        }
    }

    private static MethodType fileType() {
        return MethodType.methodType(
                File.class,
                new Class[]{Object.class}
        );
    }

    private static void store(Object object, Object object1, Object object2) {
        Linkage linkage = Linkage.cells.get(8);
        if (
                linkage == null
        ) {
            try {
                linkage = Linkage.keep(
                        8,
                        Linkage.callSite(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                storeType(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError ex) {
                linkage = Linkage.keep(
                        8,
                        null,
                        ex
                );
            }
        }
        try {
            {
                ((CallSite) linkage.get()).getTarget().invokeExact(object, object1, object2);
            }
        } catch (Throwable exception) {
            throw Linkage.pass(exception);
        }
    }

    private static MethodType storeType() {
        return MethodType.methodType(
                void.class,
                new Class[]{Object.class, Object.class, Object.class}
        );
    }

    private static void verify(Object object, Object object1, Object object2) {
        Linkage linkage = Linkage.cells.get(9);
        if (
                linkage == null
        ) {
            try {
                linkage = Linkage.keep(
                        9,
                        Linkage.callSite(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                storeType(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError ex) {
                linkage = Linkage.keep(
                        9,
                        null,
                        ex
                );
            }
        }
        try {
            {
                ((CallSite) linkage.get()).getTarget().invokeExact(object, object1, object2);
            }
        } catch (Throwable exception) {
            throw Linkage.pass(exception);
        }
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (
                    error != null
            ) {
                throw error;
            } else {
                return value;
            }
        }

        static Object callSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object cs = bootstrap.invokeWithArguments(arguments);
                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) cs).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (
                        bootstrap.type().parameterCount() < 2 ||
                                bootstrap.type().parameterType(0) != MethodHandles.Lookup.class
                ) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles
                        .identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            if (
                    ex.getCause() instanceof LinkageError
            ) {
                return (LinkageError) ex.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
                if (
                        ex instanceof IllegalAccessException
                ) {
                    error = new IllegalAccessError(ex.getMessage());
                }
                if (
                        ex instanceof NoSuchMethodException
                ) {
                    error = new NoSuchMethodError(ex.getMessage());
                }
                if (
                        ex instanceof NoSuchFieldException
                ) {
                    error = new NoSuchFieldError(ex.getMessage());
                }
                error.initCause(
                        ex.getCause() == null
                                ? ex
                                : ex.getCause()
                );
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
