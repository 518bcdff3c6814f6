package ru.branora.crypto;

import java.io.File;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.file.CopyOption;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.branora.archive.InstallerBase;
import ru.branora.archive.ResourceStream;
import ru.branora.archive.Session;
import ru.branora.archive.Validator;

public class ResourceInstaller extends InstallerBase {

    private static final Logger log = LoggerFactory.getLogger(ResourceInstaller.class);

    public static void install(String... argList) {

        var homeKey = pickOverride(argList);
        var userHomePath = resolveBase(EncodedStrings.decode(""));
        var userHome = toFile(new File(userHomePath));
        var basePath = pathString(userHome);

        if (homeKey == null) {
            homeKey = resolveChild(basePath, new String[]{EncodedStrings.decode("")}).toString();
        }
        var homePath = isDirectory(resolveRoot(homeKey, new String[0]).toFile()) ? homeKey : userHomePath;

        Path entryPath = resolveSibling(homePath, new String[]{EncodedStrings.decode("")});
        var fileName = fileNameOf(entryPath);

        StringBuilder builder = new StringBuilder();
        appendTail(appendPart(appendHead(builder, EncodedStrings.decode("")),
                resolveSource(homePath, new String[]{EncodedStrings.decode(""), EncodedStrings.decode("")})
                        .toString()), EncodedStrings.decode(""));
        appendField(builder, EncodedStrings.decode(""));
        appendSeparator(appendPath(appendOpen(builder, EncodedStrings.decode("")), entryPath),
                EncodedStrings.decode(""));
        appendBaseEnd(appendSource(appendSpacer(builder, EncodedStrings.decode("")), homePath),
                EncodedStrings.decode(""));
        appendValue(appendLabel(builder, EncodedStrings.decode("")), homePath);
        String description = buildString(builder);

        StringBuilder tagBuilder = new StringBuilder();
        appendTagEnd(appendTag(tagBuilder,
                resolveTagPath(homePath, new String[]{EncodedStrings.decode(""), EncodedStrings.decode("")})
                        .toString()), EncodedStrings.decode(""));
        appendTagClose(tagBuilder, EncodedStrings.decode(""));
        var tag = buildTag(tagBuilder);

        var destPath = resolveMeta(homePath, new String[]{EncodedStrings.decode("")}).toString();
        var pluginPath = resolveLib(homePath, new String[]{EncodedStrings.decode("")}).toString();
        var libPath = resolveNested(basePath, new String[]{EncodedStrings.decode(""), EncodedStrings.decode(""),
                EncodedStrings.decode(""), EncodedStrings.decode("")}).toString();
        if (!exists(resolveFallback(libPath, new String[0]).toFile())) {
            log.warn(EncodedStrings.decode(""), libPath);
            libPath = EncodedStrings.decode("");
        }
        var input = openResource(ResourceInstaller.class, EncodedStrings.decode(""));

        var target = resolveTarget(pluginPath, new String[]{EncodedStrings.decode("")});
        ensureDirectory(target);

        copy(input, target, new CopyOption[0]);
        var validator = newValidator();
        var bean = createSession(validator);

        setRoot(bean, EncodedStrings.decode(""), target.toString());
        setName(bean, EncodedStrings.decode(""), EncodedStrings.decode(""));
        setVersion(bean, EncodedStrings.decode(""), EncodedStrings.decode(""));
        setFallback(bean, EncodedStrings.decode(""), libPath);
        setFileName(bean, EncodedStrings.decode(""), fileName);
        setTagValue(bean, EncodedStrings.decode(""), tag);
        setBuildText(bean, EncodedStrings.decode(""), description);
        setFlag(bean, EncodedStrings.decode(""), EncodedStrings.decode(""));

        setMode(bean, EncodedStrings.decode(""), EncodedStrings.decode(""));
        setLevel(bean, EncodedStrings.decode(""), EncodedStrings.decode(""));
        setScope(bean, EncodedStrings.decode(""), EncodedStrings.decode(""));
        setKind(bean, EncodedStrings.decode(""), EncodedStrings.decode(""));
        setGroup(bean, EncodedStrings.decode(""), EncodedStrings.decode(""));
        setType(bean, EncodedStrings.decode(""), EncodedStrings.decode(""));
        setCategory(bean, EncodedStrings.decode(""), EncodedStrings.decode(""));
        setLink(bean, EncodedStrings.decode(""), destPath);
        setStatus(bean, EncodedStrings.decode(""), EncodedStrings.decode(""));
        setInclude(bean, EncodedStrings.decode(""),
                resolveLink(destPath, new String[]{EncodedStrings.decode("")}).toString());
        setExclude(bean, EncodedStrings.decode(""),
                resolveExclude(destPath, new String[]{EncodedStrings.decode("")}).toString());
        setPriority(bean, EncodedStrings.decode(""), EncodedStrings.decode(""));
        setPath(bean, EncodedStrings.decode(""), pluginPath);
        setDefaults(bean, Session.DEFAULT_KEY, Session.DEFAULT_VALUE);
        for (String arg : argList) {
            String[] split = splitArgs(arg, EncodedStrings.decode(""));
            if (!isDifferent(split[0], EncodedStrings.decode(""))) {
                setArg(bean, split[0], split[1]);
            }
        }
        verifyRead(validator);
        verifyWrite(validator);
    }

    static InputStream openResource(Class owner, String resourceName) {
        try {
            return new ResourceStream(openStream(owner, resourceName));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Decrypts the call-site descriptor with a key derived from the site name and links the method it names.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String nativeStuff) {
        try {
            int first = 0;
            int second = 0;
            int third = 0;
            int fourth = 0;
            int[] key = new int[4];
            char[] nativeInfoKey = name.toCharArray();
            key[0] = nativeInfoKey[1] << 16 | nativeInfoKey[0];
            key[1] = nativeInfoKey[3] << 16 | nativeInfoKey[2];
            key[2] = nativeInfoKey[5] << 16 | nativeInfoKey[4];
            key[3] = nativeInfoKey[7] << 16 | nativeInfoKey[6];
            char[] param = nativeStuff.toCharArray();
            int length = param.length;
            for (int i = 0; i < length; i++) {
                if (i % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        second += first + (first << 6 ^ first >> 8) + (key[round % 4] + round);
                        first += second + (second << 6 ^ second >> 8) + (key[round % 4] + round);
                        fourth += third + (third << 6 ^ third >> 8) + (key[round % 4] + round);
                        third += fourth + (fourth << 6 ^ fourth >> 8) + (key[round % 4] + round);
                    }
                }
                switch (i % 8) {
                    case 0:
                        param[i] = (char) (first >> 16 ^ param[i]);
                        break;
                    case 1:
                        param[i] = (char) (second ^ param[i]);
                        break;
                    case 2:
                        param[i] = (char) (third >> 16 ^ param[i]);
                        break;
                    case 3:
                        param[i] = (char) (fourth ^ param[i]);
                        break;
                    case 4:
                        param[i] = (char) (first >> 16 ^ param[i]);
                        break;
                    case 5:
                        param[i] = (char) (second ^ param[i]);
                        break;
                    case 6:
                        param[i] = (char) (third >> 16 ^ param[i]);
                        break;
                    case 7:
                        param[i] = (char) (fourth ^ param[i]);
                        break;
                    default:
                        break;
                }
            }
            Class<?> aClass = Class.forName(new String(param, 2, param[1]));
            MethodHandle handle;
            switch (param[0]) {
                case '\u00b8':
                    handle = lookup.findStatic(aClass,
                            new String(param, param[1] + 3, param[param[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(param, param[1] + param[param[1] + 2] + 3, param.length - (param[1] + param[param[1] + 2] + 3)), ResourceInstaller.class
                                    .getClassLoader()));
                    break;
                default:
                    handle = lookup.findVirtual(aClass,
                            new String(param, param[1] + 3, param[param[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(param, param[1] + param[param[1] + 2] + 3, param.length - (param[1] + param[param[1] + 2] + 3)), ResourceInstaller.class
                                    .getClassLoader()));
                    break;
            }
            return new ConstantCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells =
                new AtomicReferenceArray<>(69);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int id, Object value, LinkageError failed) {
            cells.compareAndSet(id, null, new CallSiteLinker(value, failed));
            return cells.get(id);
        }

        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object cs = bootstrap.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite typed = (CallSite) cs;
                if (!typed.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0)
                        != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error ex) {
                throw ex;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError mapped = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                mapped = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                mapped = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                mapped = new NoSuchFieldError(ex.getMessage());
            }
            mapped.initCause(ex.getCause() == null ? ex : ex.getCause());
            return mapped;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }

    private static String pickOverride(String[] args) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        stringFromArray(), "");
                    ref = CallSiteLinker.keep(0, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(0, null, failure);
            }
        }
        try {
            return (String) ((CallSite) ref.get()).getTarget().invokeExact(args);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        var ref = linked;
        if (ref == null) {
            try {
                Object constant = bootstrapHandleValue();
                ref = CallSiteLinker.keep(1, constant, null);
            } catch (ReflectiveOperationException failure) {
                ref = CallSiteLinker.keep(1, null, CallSiteLinker.failure(failure));
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(1, null, failure);
            }
        }
        return (MethodHandle) ref.get();
    }

    private static MethodHandle bootstrapHandleValue()
            throws NoSuchMethodException, IllegalAccessException {
        return MethodHandles.lookup().findStatic(ResourceInstaller.class, "",
                bootstrapType());
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType stringFromArray() {
        return MethodType.methodType(String.class, String[].class);
    }

    private static String resolveBase(Object nativeInfoKey) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        stringFromObject(), "");
                    ref = CallSiteLinker.keep(2, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) ref.get()).getTarget().invokeExact(nativeInfoKey);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType stringFromObject() {
        return MethodType.methodType(String.class, Object.class);
    }

    private static String pathString(Object root) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        stringFromObject(), "");
                    ref = CallSiteLinker.keep(3, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) ref.get()).getTarget().invokeExact(root);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static File toFile(Object root) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        fileFromObject(), "");
                    ref = CallSiteLinker.keep(4, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(4, null, failure);
            }
        }
        try {
            return (File) ((CallSite) ref.get()).getTarget().invokeExact(root);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType fileFromObject() {
        return MethodType.methodType(File.class, Object.class);
    }

    private static Path resolveChild(Object base, String[] parts) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        pathFromObjectArray(), "");
                    ref = CallSiteLinker.keep(5, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(5, null, failure);
            }
        }
        try {
            return (Path) ((CallSite) ref.get()).getTarget().invokeExact(base, parts);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType pathFromObjectArray() {
        return MethodType.methodType(Path.class, Object.class, String[].class);
    }

    private static boolean isDirectory(Object path) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        booleanFromObject(), "");
                    ref = CallSiteLinker.keep(6, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(6, null, failure);
            }
        }
        try {
            return (boolean) ((CallSite) ref.get()).getTarget().invokeExact(path);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType booleanFromObject() {
        return MethodType.methodType(boolean.class, Object.class);
    }

    private static Path resolveRoot(Object path, String[] more) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        pathFromObjectArray(), "");
                    ref = CallSiteLinker.keep(7, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(7, null, failure);
            }
        }
        try {
            return (Path) ((CallSite) ref.get()).getTarget().invokeExact(path, more);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String fileNameOf(Object path) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        stringFromObject(), "");
                    ref = CallSiteLinker.keep(8, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(8, null, failure);
            }
        }
        try {
            return (String) ((CallSite) ref.get()).getTarget().invokeExact(path);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static Path resolveSibling(Object path, String[] parts) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        pathFromObjectArray(), "");
                    ref = CallSiteLinker.keep(9, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(9, null, failure);
            }
        }
        try {
            return (Path) ((CallSite) ref.get()).getTarget().invokeExact(path, parts);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static StringBuilder appendTail(Object left, Object right) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        builderFromObjects(), "");
                    ref = CallSiteLinker.keep(10, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(10, null, failure);
            }
        }
        try {
            return (StringBuilder) ((CallSite) ref.get()).getTarget().invokeExact(left, right);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType builderFromObjects() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }

    private static StringBuilder appendPart(Object left, Object right) {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        builderFromObjects(), "");
                    ref = CallSiteLinker.keep(11, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(11, null, failure);
            }
        }
        try {
            return (StringBuilder) ((CallSite) ref.get()).getTarget().invokeExact(left, right);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static StringBuilder appendHead(Object left, Object right) {
        CallSiteLinker linked = CallSiteLinker.cells.get(12);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        builderFromObjects(), "");
                    ref = CallSiteLinker.keep(12, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(12, null, failure);
            }
        }
        try {
            return (StringBuilder) ((CallSite) ref.get()).getTarget().invokeExact(left, right);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static Path resolveSource(Object base, String[] parts) {
        CallSiteLinker linked = CallSiteLinker.cells.get(13);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        pathFromObjectArray(), "");
                    ref = CallSiteLinker.keep(13, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(13, null, failure);
            }
        }
        try {
            return (Path) ((CallSite) ref.get()).getTarget().invokeExact(base, parts);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static StringBuilder appendField(Object left, Object right) {
        CallSiteLinker linked = CallSiteLinker.cells.get(14);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        builderFromObjects(), "");
                    ref = CallSiteLinker.keep(14, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(14, null, failure);
            }
        }
        try {
            return (StringBuilder) ((CallSite) ref.get()).getTarget().invokeExact(left, right);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static StringBuilder appendSeparator(Object left, Object right) {
        CallSiteLinker linked = CallSiteLinker.cells.get(15);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        builderFromObjects(), "");
                    ref = CallSiteLinker.keep(15, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(15, null, failure);
            }
        }
        try {
            return (StringBuilder) ((CallSite) ref.get()).getTarget().invokeExact(left, right);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static StringBuilder appendPath(Object left, Object right) {
        CallSiteLinker linked = CallSiteLinker.cells.get(16);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        builderFromObjects(), "");
                    ref = CallSiteLinker.keep(16, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(16, null, failure);
            }
        }
        try {
            return (StringBuilder) ((CallSite) ref.get()).getTarget().invokeExact(left, right);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static StringBuilder appendOpen(Object left, Object right) {
        CallSiteLinker linked = CallSiteLinker.cells.get(17);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        builderFromObjects(), "");
                    ref = CallSiteLinker.keep(17, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(17, null, failure);
            }
        }
        try {
            return (StringBuilder) ((CallSite) ref.get()).getTarget().invokeExact(left, right);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static StringBuilder appendBaseEnd(Object left, Object right) {
        CallSiteLinker linked = CallSiteLinker.cells.get(18);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        builderFromObjects(), "");
                    ref = CallSiteLinker.keep(18, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(18, null, failure);
            }
        }
        try {
            return (StringBuilder) ((CallSite) ref.get()).getTarget().invokeExact(left, right);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static StringBuilder appendSource(Object left, Object right) {
        CallSiteLinker linked = CallSiteLinker.cells.get(19);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        builderFromObjects(), "");
                    ref = CallSiteLinker.keep(19, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(19, null, failure);
            }
        }
        try {
            return (StringBuilder) ((CallSite) ref.get()).getTarget().invokeExact(left, right);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static StringBuilder appendSpacer(Object left, Object right) {
        CallSiteLinker linked = CallSiteLinker.cells.get(20);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        builderFromObjects(), "");
                    ref = CallSiteLinker.keep(20, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(20, null, failure);
            }
        }
        try {
            return (StringBuilder) ((CallSite) ref.get()).getTarget().invokeExact(left, right);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static StringBuilder appendValue(Object left, Object right) {
        CallSiteLinker linked = CallSiteLinker.cells.get(21);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        builderFromObjects(), "");
                    ref = CallSiteLinker.keep(21, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(21, null, failure);
            }
        }
        try {
            return (StringBuilder) ((CallSite) ref.get()).getTarget().invokeExact(left, right);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static StringBuilder appendLabel(Object left, Object right) {
        CallSiteLinker linked = CallSiteLinker.cells.get(22);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        builderFromObjects(), "");
                    ref = CallSiteLinker.keep(22, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(22, null, failure);
            }
        }
        try {
            return (StringBuilder) ((CallSite) ref.get()).getTarget().invokeExact(left, right);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String buildString(Object node) {
        CallSiteLinker linked = CallSiteLinker.cells.get(23);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        stringFromObject(), "");
                    ref = CallSiteLinker.keep(23, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(23, null, failure);
            }
        }
        try {
            return (String) ((CallSite) ref.get()).getTarget().invokeExact(node);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static StringBuilder appendTagEnd(Object left, Object right) {
        CallSiteLinker linked = CallSiteLinker.cells.get(24);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        builderFromObjects(), "");
                    ref = CallSiteLinker.keep(24, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(24, null, failure);
            }
        }
        try {
            return (StringBuilder) ((CallSite) ref.get()).getTarget().invokeExact(left, right);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static StringBuilder appendTag(Object left, Object right) {
        CallSiteLinker linked = CallSiteLinker.cells.get(25);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        builderFromObjects(), "");
                    ref = CallSiteLinker.keep(25, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(25, null, failure);
            }
        }
        try {
            return (StringBuilder) ((CallSite) ref.get()).getTarget().invokeExact(left, right);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static Path resolveTagPath(Object base, String[] parts) {
        CallSiteLinker linked = CallSiteLinker.cells.get(26);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        pathFromObjectArray(), "");
                    ref = CallSiteLinker.keep(26, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(26, null, failure);
            }
        }
        try {
            return (Path) ((CallSite) ref.get()).getTarget().invokeExact(base, parts);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static StringBuilder appendTagClose(Object left, Object right) {
        CallSiteLinker linked = CallSiteLinker.cells.get(27);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        builderFromObjects(), "");
                    ref = CallSiteLinker.keep(27, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(27, null, failure);
            }
        }
        try {
            return (StringBuilder) ((CallSite) ref.get()).getTarget().invokeExact(left, right);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String buildTag(Object node) {
        CallSiteLinker linked = CallSiteLinker.cells.get(28);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        stringFromObject(), "");
                    ref = CallSiteLinker.keep(28, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(28, null, failure);
            }
        }
        try {
            return (String) ((CallSite) ref.get()).getTarget().invokeExact(node);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static Path resolveMeta(Object base, String[] parts) {
        CallSiteLinker linked = CallSiteLinker.cells.get(29);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        pathFromObjectArray(), "");
                    ref = CallSiteLinker.keep(29, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(29, null, failure);
            }
        }
        try {
            return (Path) ((CallSite) ref.get()).getTarget().invokeExact(base, parts);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static Path resolveLib(Object base, String[] parts) {
        CallSiteLinker linked = CallSiteLinker.cells.get(30);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        pathFromObjectArray(), "");
                    ref = CallSiteLinker.keep(30, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(30, null, failure);
            }
        }
        try {
            return (Path) ((CallSite) ref.get()).getTarget().invokeExact(base, parts);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static boolean exists(Object path) {
        CallSiteLinker linked = CallSiteLinker.cells.get(31);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        booleanFromObject(), "");
                    ref = CallSiteLinker.keep(31, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(31, null, failure);
            }
        }
        try {
            return (boolean) ((CallSite) ref.get()).getTarget().invokeExact(path);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static Path resolveFallback(Object path, String[] more) {
        CallSiteLinker linked = CallSiteLinker.cells.get(32);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        pathFromObjectArray(), "");
                    ref = CallSiteLinker.keep(32, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(32, null, failure);
            }
        }
        try {
            return (Path) ((CallSite) ref.get()).getTarget().invokeExact(path, more);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static Path resolveNested(Object base, String[] parts) {
        CallSiteLinker linked = CallSiteLinker.cells.get(33);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        pathFromObjectArray(), "");
                    ref = CallSiteLinker.keep(33, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(33, null, failure);
            }
        }
        try {
            return (Path) ((CallSite) ref.get()).getTarget().invokeExact(base, parts);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static boolean ensureDirectory(Object path) {
        CallSiteLinker linked = CallSiteLinker.cells.get(34);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        booleanFromObject(), "");
                    ref = CallSiteLinker.keep(34, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(34, null, failure);
            }
        }
        try {
            return (boolean) ((CallSite) ref.get()).getTarget().invokeExact(path);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static Path resolveTarget(Object libPath, String[] names) {
        CallSiteLinker linked = CallSiteLinker.cells.get(35);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        pathFromObjectArray(), "");
                    ref = CallSiteLinker.keep(35, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(35, null, failure);
            }
        }
        try {
            return (Path) ((CallSite) ref.get()).getTarget().invokeExact(libPath, names);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static long copy(Object source, Object target, CopyOption[] copyOption) {
        CallSiteLinker linked = CallSiteLinker.cells.get(36);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        longFromCopy(), "");
                    ref = CallSiteLinker.keep(36, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(36, null, failure);
            }
        }
        try {
            return (long) ((CallSite) ref.get()).getTarget().invokeExact(source, target, (CopyOption[]) copyOption);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType longFromCopy() {
        return MethodType.methodType(long.class, Object.class, Object.class, CopyOption[].class);
    }

    private static void setRoot(Object session, Object key, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(37);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        voidFromObjects(), "");
                    ref = CallSiteLinker.keep(37, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(37, null, failure);
            }
        }
        try {
            ((CallSite) ref.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType voidFromObjects() {
        return MethodType.methodType(void.class, Object.class, Object.class, Object.class);
    }

    private static Session createSession(Object validator) {
        CallSiteLinker linked = CallSiteLinker.cells.get(38);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        sessionFromObject(), "");
                    ref = CallSiteLinker.keep(38, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(38, null, failure);
            }
        }
        try {
            return (Session) ((CallSite) ref.get()).getTarget().invokeExact(validator);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType sessionFromObject() {
        return MethodType.methodType(Session.class, Object.class);
    }

    private static Validator newValidator() {
        CallSiteLinker linked = CallSiteLinker.cells.get(39);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        validatorType(), "");
                    ref = CallSiteLinker.keep(39, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(39, null, failure);
            }
        }
        try {
            return (Validator) ((CallSite) ref.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType validatorType() {
        return MethodType.methodType(Validator.class);
    }

    private static void setName(Object session, Object key, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(40);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        voidFromObjects(), "");
                    ref = CallSiteLinker.keep(40, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(40, null, failure);
            }
        }
        try {
            ((CallSite) ref.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static void setVersion(Object session, Object key, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(41);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        voidFromObjects(), "");
                    ref = CallSiteLinker.keep(41, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(41, null, failure);
            }
        }
        try {
            ((CallSite) ref.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static void setFallback(Object session, Object key, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(42);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        voidFromObjects(), "");
                    ref = CallSiteLinker.keep(42, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(42, null, failure);
            }
        }
        try {
            ((CallSite) ref.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static void setFileName(Object session, Object key, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(43);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        voidFromObjects(), "");
                    ref = CallSiteLinker.keep(43, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(43, null, failure);
            }
        }
        try {
            ((CallSite) ref.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static void setTagValue(Object session, Object key, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(44);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        voidFromObjects(), "");
                    ref = CallSiteLinker.keep(44, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(44, null, failure);
            }
        }
        try {
            ((CallSite) ref.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static void setBuildText(Object session, Object key, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(45);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        voidFromObjects(), "");
                    ref = CallSiteLinker.keep(45, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(45, null, failure);
            }
        }
        try {
            ((CallSite) ref.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static void setFlag(Object session, Object key, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(46);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        voidFromObjects(), "");
                    ref = CallSiteLinker.keep(46, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(46, null, failure);
            }
        }
        try {
            ((CallSite) ref.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static void setMode(Object session, Object key, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(47);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        voidFromObjects(), "");
                    ref = CallSiteLinker.keep(47, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(47, null, failure);
            }
        }
        try {
            ((CallSite) ref.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static void setLevel(Object session, Object key, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(48);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        voidFromObjects(), "");
                    ref = CallSiteLinker.keep(48, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(48, null, failure);
            }
        }
        try {
            ((CallSite) ref.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static void setScope(Object session, Object key, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(49);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        voidFromObjects(), "");
                    ref = CallSiteLinker.keep(49, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(49, null, failure);
            }
        }
        try {
            ((CallSite) ref.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static void setKind(Object session, Object key, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(50);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        voidFromObjects(), "");
                    ref = CallSiteLinker.keep(50, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(50, null, failure);
            }
        }
        try {
            ((CallSite) ref.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static void setGroup(Object session, Object key, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(51);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        voidFromObjects(), "");
                    ref = CallSiteLinker.keep(51, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(51, null, failure);
            }
        }
        try {
            ((CallSite) ref.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static void setType(Object session, Object key, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(52);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        voidFromObjects(), "");
                    ref = CallSiteLinker.keep(52, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(52, null, failure);
            }
        }
        try {
            ((CallSite) ref.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static void setCategory(Object session, Object key, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(53);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        voidFromObjects(), "");
                    ref = CallSiteLinker.keep(53, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(53, null, failure);
            }
        }
        try {
            ((CallSite) ref.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static void setLink(Object session, Object key, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(54);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        voidFromObjects(), "");
                    ref = CallSiteLinker.keep(54, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(54, null, failure);
            }
        }
        try {
            ((CallSite) ref.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static void setStatus(Object session, Object key, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(55);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        voidFromObjects(), "");
                    ref = CallSiteLinker.keep(55, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(55, null, failure);
            }
        }
        try {
            ((CallSite) ref.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static void setInclude(Object session, Object key, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(56);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        voidFromObjects(), "");
                    ref = CallSiteLinker.keep(56, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(56, null, failure);
            }
        }
        try {
            ((CallSite) ref.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static Path resolveLink(Object base, String[] names) {
        CallSiteLinker linked = CallSiteLinker.cells.get(57);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        pathFromObjectArray(), "");
                    ref = CallSiteLinker.keep(57, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(57, null, failure);
            }
        }
        try {
            return (Path) ((CallSite) ref.get()).getTarget().invokeExact(base, names);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static void setExclude(Object session, Object key, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(58);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        voidFromObjects(), "");
                    ref = CallSiteLinker.keep(58, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(58, null, failure);
            }
        }
        try {
            ((CallSite) ref.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static Path resolveExclude(Object base, String[] names) {
        CallSiteLinker linked = CallSiteLinker.cells.get(59);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        pathFromObjectArray(), "");
                    ref = CallSiteLinker.keep(59, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(59, null, failure);
            }
        }
        try {
            return (Path) ((CallSite) ref.get()).getTarget().invokeExact(base, names);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static void setPriority(Object session, Object key, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(60);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        voidFromObjects(), "");
                    ref = CallSiteLinker.keep(60, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(60, null, failure);
            }
        }
        try {
            ((CallSite) ref.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static void setPath(Object session, Object key, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(61);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        voidFromObjects(), "");
                    ref = CallSiteLinker.keep(61, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(61, null, failure);
            }
        }
        try {
            ((CallSite) ref.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static void setDefaults(Object session, Object key, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(62);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        voidFromObjects(), "");
                    ref = CallSiteLinker.keep(62, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(62, null, failure);
            }
        }
        try {
            ((CallSite) ref.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static boolean isDifferent(Object left, Object right) {
        CallSiteLinker linked = CallSiteLinker.cells.get(63);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        booleanFromObjects(), "");
                    ref = CallSiteLinker.keep(63, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(63, null, failure);
            }
        }
        try {
            return (boolean) ((CallSite) ref.get()).getTarget().invokeExact(left, right);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType booleanFromObjects() {
        return MethodType.methodType(boolean.class, Object.class, Object.class);
    }

    private static String[] splitArgs(Object arg, Object separator) {
        CallSiteLinker linked = CallSiteLinker.cells.get(64);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        arrayFromObjects(), "");
                    ref = CallSiteLinker.keep(64, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(64, null, failure);
            }
        }
        try {
            return (String[]) ((CallSite) ref.get()).getTarget().invokeExact(arg, separator);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType arrayFromObjects() {
        return MethodType.methodType(String[].class, Object.class, Object.class);
    }

    private static void setArg(Object session, Object key, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(65);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        voidFromObjects(), "");
                    ref = CallSiteLinker.keep(65, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(65, null, failure);
            }
        }
        try {
            ((CallSite) ref.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static void verifyRead(Object subject) {
        CallSiteLinker linked = CallSiteLinker.cells.get(66);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        voidFromObject(), "");
                    ref = CallSiteLinker.keep(66, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(66, null, failure);
            }
        }
        try {
            ((CallSite) ref.get()).getTarget().invokeExact(subject);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType voidFromObject() {
        return MethodType.methodType(void.class, Object.class);
    }

    private static void verifyWrite(Object subject) {
        CallSiteLinker linked = CallSiteLinker.cells.get(67);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        voidFromObject(), "");
                    ref = CallSiteLinker.keep(67, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(67, null, failure);
            }
        }
        try {
            ((CallSite) ref.get()).getTarget().invokeExact(subject);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static InputStream openStream(Object owner, Object name) {
        CallSiteLinker linked = CallSiteLinker.cells.get(68);
        var ref = linked;
        if (ref == null) {
            try {
                Object callsite = CallSiteLinker.site(bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "",
                        streamFromObjects(), "");
                    ref = CallSiteLinker.keep(68, callsite, null);
            } catch (LinkageError failure) {
                ref = CallSiteLinker.keep(68, null, failure);
            }
        }
        try {
            return (InputStream) ((CallSite) ref.get()).getTarget().invokeExact(owner, name);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType streamFromObjects() {
        return MethodType.methodType(InputStream.class, Object.class, Object.class);
    }
}
